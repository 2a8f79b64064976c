package com.syviria.dreambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.service.StartUpApplicationService;
import com.syviria.dreambook.util.NetworkConnectChangedReceiver;
import com.syviria.dreambook.util.PreferenceUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest's application starts as the program's own start does: onCreate runs to its end
 * (storage folders, the screen receiver, the start-up job), and the start-up job it enqueues
 * loads the channel id for the request headers and registers the connectivity receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
        // JobIntentService keeps one enqueuer per service for the whole process, bound to the
        // JobScheduler of the application that enqueued first; every test has a new application.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @Test
    public void onCreateRunsToTheStartUpJob() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());

        assertTrue(new File(MXRConstant.IMAGE_ROOT_PATH).isDirectory());
        assertTrue(new File(MXRConstant.APP_ROOT_PATH + ".nomedia").isFile());

        // The screen receiver registered in onCreate marks the app as sent to the background.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceUtil.getBoolean(app, "click_home", false));

        // The last step of onCreate: the start-up job.
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(10999);
        assertNotNull(job);
        assertEquals(StartUpApplicationService.class.getName(), job.getService().getClassName());

        // Robolectric does not run jobs, so the job's work runs here as its service would.
        assertNull(app.getChannelId());
        assertFalse(hasConnectionReceiver());
        StartUpApplicationService service = Robolectric.setupService(StartUpApplicationService.class);
        Method work = StartUpApplicationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());

        assertNotNull(app.getChannelId());
        assertTrue(hasConnectionReceiver());
    }

    private static boolean hasConnectionReceiver() {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            if (receiver instanceof NetworkConnectChangedReceiver) {
                return true;
            }
        }
        return false;
    }
}
