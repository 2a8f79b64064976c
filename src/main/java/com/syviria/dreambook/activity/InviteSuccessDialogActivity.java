package com.syviria.dreambook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.InviteStateNotifier;
import com.syviria.dreambook.model.InviteState;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;

/**
 * Shown after an invite. userType 1 shows the inviter layout and 2 the invited-user layout; any
 * other value closes at once.
 */
public class InviteSuccessDialogActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout inviteLayout;
    private LinearLayout waitLayout;
    private Button getCoinButton;
    private Button waitGetCoinButton;
    private TextView invitedText;
    private TextView inviteCoinText;
    private TextView waitCoinText;
    private FrameLayout parentLayout;

    private int userType;
    private int awardType;
    private int awardPrice;
    private String inviterName;
    private long lastClickTime;

    private void readIntentExtras() {
        Intent intent = getIntent();
        userType = intent.getIntExtra("userType", -1);
        awardType = intent.getIntExtra("awardType", -1);
        awardPrice = intent.getIntExtra("awardPrice", 0);
        inviterName = intent.getStringExtra("inviterName");
    }

    private void findViews() {
        inviteLayout = (LinearLayout) findViewById(R.id.ll_invite_friend);
        getCoinButton = (Button) findViewById(R.id.btn_invite_get_coin);
        waitLayout = (LinearLayout) findViewById(R.id.ll_wait_for);
        invitedText = (TextView) findViewById(R.id.tv_invited);
        waitGetCoinButton = (Button) findViewById(R.id.btn_wait_for_get_coin);
        inviteCoinText = (TextView) findViewById(R.id.tv_invite_coin);
        waitCoinText = (TextView) findViewById(R.id.tv_wait_for_coin);
        parentLayout = (FrameLayout) findViewById(R.id.fl_parent);
    }

    private void bindListeners() {
        getCoinButton.setOnClickListener(this);
        waitGetCoinButton.setOnClickListener(this);
    }

    private void updateViews() {

        if (userType == 1) {
            inviteLayout.setVisibility(View.VISIBLE);
            waitLayout.setVisibility(View.GONE);
            // The coin amount is filled in only when awardType is 1; otherwise the layout text is
            // left as is.
            if (awardType == 1) {
                inviteCoinText.setText(getString(R.string.mxb_count, awardPrice));
            }
            return;
        }

        if (userType == 2) {
            inviteLayout.setVisibility(View.GONE);
            waitLayout.setVisibility(View.VISIBLE);
            if (awardType == 1) {
                waitCoinText.setText(getString(R.string.mxb_count, awardPrice));
            }
            invitedText.setText(getString(R.string.you_are_invited, inviterName));
            return;
        }

        inviteLayout.setVisibility(View.GONE);
        waitLayout.setVisibility(View.GONE);
        finish();

    }

    /**
     * 领取奖励
     */
    private void claimReward() {

        // RESULT_OK is set on both paths before finishing.
        setResult(RESULT_OK);

        // Invited users finish at once. Others see GatherGoldDialog for 2 s, then the invite state
        // is sent and the activity finishes.
        if (userType == 2) {
            InviteStateNotifier.getInstance().notifyInviteState(new InviteState(1));
            finish();
            return;
        }

        inviteLayout.setVisibility(View.GONE);
        waitLayout.setVisibility(View.GONE);
        parentLayout.setBackgroundDrawable(null);
        GatherGoldDialog dialog = new GatherGoldDialog(this, getString(R.string.acquire_coins, awardPrice));

        dialog.show();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InviteStateNotifier.getInstance().notifyInviteState(new InviteState(1));
                finish();
            }
        }, 2000);
    }

    @Override
    public void finish() {
        // No exit animation on any finish path.
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back also sends InviteState(1), so listeners hear of it whether or not the reward was
        // claimed.
        InviteStateNotifier.getInstance().notifyInviteState(new InviteState(1));
    }

    @Override
    public void onClick(View v) {
        // Clicks within 800 ms of the last accepted one are ignored.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.btn_invite_get_coin:
            case R.id.btn_wait_for_get_coin:
                claimReward();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_success_layout);

        readIntentExtras();
        findViews();
        bindListeners();
        updateViews();
    }
}
