package com.syviria.dreambook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.syviria.dreambook.activity.DurationReminderActivity;
import com.syviria.dreambook.broadcase.MXRAlarmreceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The reading-time reminder: the chosen "alarm_time" sets an alarm while the app is in front,
 * going to the background cancels it, and the alarm opens the rest screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RestReminderTest {

    @Test
    public void theChosenReadingTimeLeadsToTheRestScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // SetReminderActivity's third choice: 30 minutes.
        ApiClient.beginAlarmUpdate(app);
        PreferenceUtil.putInt(app, "alarm_time", 1800);
        ApiClient.endAlarmUpdate(app);
        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 1800 * 1000L)) < 5000);

        ApiClient.onAppBackground(app);
        assertNull(alarms.peekNextScheduledAlarm());

        // "Never" (0) sets no alarm even in front.
        PreferenceUtil.putInt(app, "alarm_time", 0);
        ApiClient.onAppForeground(app);
        assertNull(alarms.peekNextScheduledAlarm());

        PreferenceUtil.putInt(app, "alarm_time", 600);
        ApiClient.onAppForeground(app);
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("mxr_alarm", fired.getAction());
        new MXRAlarmreceiver().onReceive(app, fired);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DurationReminderActivity.class.getName(), started.getComponent().getClassName());
    }
}
