package com.syviria.dreambook.service;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.syviria.dreambook.MainApplication;

/**
 * Start-up work that MainApplication.onCreate hands off the main thread (job id 10999): the
 * channel id sent as "deviceUnique" in the request headers, and the connectivity receiver.
 */
public class StartUpApplicationService extends JobIntentService {

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		MainApplication application = (MainApplication) getApplication();
		application.loadChannelId(this);
		application.registerConnectionReceiver();
	}
}
