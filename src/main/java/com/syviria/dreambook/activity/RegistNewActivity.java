/*
 * Inflates the same registration layout used by RegistActivity, binds its phone, password, repeat
 * and nickname fields, register button and declaration text, and sends clicks on the button and
 * the text to onClick. Clicks within 800 ms of the last accepted one are dropped. Accepted clicks
 * on either view take no action, and the input fields are bound but never read.
 */
package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * 新用户注册
 */
public class RegistNewActivity extends ToolbarActivity implements View.OnClickListener{
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText passwordRepeatEdit;
    private EditText nicknameEdit;

    private Button registButton;
    private TextView declareView;
    private long lastClickTime;

    private void bindViews(){
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordRepeatEdit = (EditText) findViewById(R.id.et_password_repeat);
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);

        registButton = (Button) findViewById(R.id.btn_regist_next);

        declareView = (TextView) findViewById(R.id.tv_declare);
    }

    private void bindListeners(){
        registButton.setOnClickListener(this);

        declareView.setOnClickListener(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_new);
        bindViews();
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        // lastClickTime moves only on accepted clicks. With clicks at 1000, 1500 and 1900 ms, the
        // second is ignored and the third accepted.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.btn_regist_next:

                break;
            case R.id.tv_declare:

                break;
            default:
                break;
        }
    }
}
