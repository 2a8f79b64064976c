package com.syviria.dreambook.activity;

import android.app.Activity;
import android.os.Bundle;

import com.syviria.dreambook.util.share.ShareHelper;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Shares the app to earn coins when a pay dialog is short of them inside the AR reader:
 * shareType 1 = WeChat moments, 0 = WeChat friends.
 */
public class ShareNoEnoughActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int shareType = getIntent().getIntExtra("shareType", 0);
		ShareHelper.getInstance().shareApp(this, shareType == 1 ? WechatMoments.NAME : Wechat.NAME);
		finish();
	}
}
