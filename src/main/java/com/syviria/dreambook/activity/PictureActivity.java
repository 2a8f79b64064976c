package com.syviria.dreambook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.syviria.dreambook.R;

/**
 * A full-screen picture from the coming-soon tab; a tap closes it.
 */
public class PictureActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        findViewById(R.id.iv_picture).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
