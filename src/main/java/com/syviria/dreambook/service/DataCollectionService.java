package com.syviria.dreambook.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.network.DataServiceFacade;

import java.io.File;
import java.util.Map;

/**
 * Sends what a reading session collected (job 10998), off the main thread: the clicks and opened
 * books that BookJsonBuilder keeps in dataCollection.json, which is emptied once the server took
 * them, and the stored reading durations.
 */
public class DataCollectionService extends JobIntentService {

	private static final int JOB_ID = 10998;
	private static final String EXTRA_TYPE = "type";

	/** A reader was closed. */
	public static void start(Context context, int type) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TYPE, type);
		enqueueWork(context.getApplicationContext(), DataCollectionService.class, JOB_ID, intent);
	}

	/** A reader moved on to another book. */
	public static void stopCollection(Context context, int type) {
		start(context, type);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		Map<String, String> data = BookJsonBuilder.getInstance().getDataCollection();
		if (data != null && DataServiceFacade.getInstance().collectData(data.get("Para1"),
				data.get("Para2"), data.get("Para3"), data.get("Para4"))) {
			String path = MXRConstant.APP_ROOT_PATH + "dataCollection.json";
			new File(path).delete();
			try {
				FileUtils.createFile(path, "{}");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		DataServiceFacade.getInstance().flushReadingDurations(this);
	}
}
