/*
 * Hosts the login screen: on first creation it launches LoginNewActivity for request code 0. It
 * then broadcasts the result on EventBus and finishes: BusLogin with the stored user id and device
 * id on RESULT_OK, or BusLoginFail on RESULT_CANCELED.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.model.BusLogin;
import com.syviria.dreambook.model.BusLoginFail;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;

/**
 * 登录中间页
 */
public class LoginMiddleActivity extends Activity{

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, or any request code other than 0, posts nothing and leaves this
		// activity open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				DatabaseHelper helper = DatabaseHelper.getInstance(this);
				int userID = helper.getLoginUserId();
				String deviceId = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userID));
				EventBus.getInstance().post(new BusLogin(userID, deviceId));
				finish();
				break;

			default:
				break;
			}

		}else if(resultCode == RESULT_CANCELED){
			switch (requestCode) {
			case 0:
				EventBus.getInstance().post(new BusLoginFail());
				finish();
				break;
			default:
				break;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped when the activity is recreated from saved state, so login is not launched a
		// second time.
		if (savedInstanceState == null) {
			Intent intent = new Intent(this, LoginNewActivity.class);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.anim_login_up,0);//过渡动画
		}
	}
}
