package com.syviria.dreambook.activity;

import android.os.Bundle;

import com.syviria.dreambook.R;

/**
 * The older attention editor, whose tag grids TagGridAdapter and TagAdapter2 draw into its views
 * (tv_no_attention, tv_choose_other_tag). Nothing opens it: interest labels are edited in
 * EditMyLabelActivity.
 */
public class EditMyAttentionActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_my_attention_layout);
    }
}
