/*
 * Drives the app under Robolectric through its settings-area screens: settings and about, the
 * reading-time reminder and rest screen, feedback and reports, invites, share rewards, the rank
 * page and album sharing. Every test signs in its own phone number because all tests share one
 * server and its per-user JSON state. Each action is a click or a dispatched touch, followed by
 * idling the main looper and taking the next started activity through AppDriver.next. Results are
 * checked on screen, in Robolectric shadows (toasts, dialogs, alarms, clipboard, started services
 * and activities) and in the server's state read through userState.
 */
package com.syviria.dreambook;

import static com.syviria.dreambook.AppDriver.downloadBook;
import static com.syviria.dreambook.AppDriver.findText;
import static com.syviria.dreambook.AppDriver.idle;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.signIn;
import static com.syviria.dreambook.AppDriver.type;
import static com.syviria.dreambook.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.activity.AboutActivity;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.DeclareActivity;
import com.syviria.dreambook.activity.DurationReminderActivity;
import com.syviria.dreambook.activity.InviteSuccessDialogActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.SetReminderActivity;
import com.syviria.dreambook.activity.SettingActivity;
import com.syviria.dreambook.activity.ShareActivity;
import com.syviria.dreambook.activity.ShareAppActivity;
import com.syviria.dreambook.activity.ShareAppInviteActivity;
import com.syviria.dreambook.activity.SuggestionActivity;
import com.syviria.dreambook.broadcase.MXRAlarmreceiver;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.view.dialog.FaceShareDialog;
import com.syviria.dreambook.view.dialog.GatherGoldDialog;
import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.ResponseDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;

import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings jobs: settings and about, reminders and the rest break, feedback, invites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest {

    /**
     * Book GUID that the photo-share test downloads and later expects back as the bookGuid of the
     * share statistic the server records.
     */
    private static final String SEED = "B0000000-0000-0000-0000-000000000001";

    /**
     * Runs once before any test, so every test reads and changes the same server instance; that
     * shared state is why each test uses a distinct account.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /**
     * O1: the "me" tab's settings say the app is current, and offer a newer version once the
     * server has one; about shows the version, the user protocol page from the server, copies the
     * group number and starts the share card; the disclaimer shows its page; switch account opens
     * the login screen.
     */
    @Test
    public void settingsAboutDisclaimerAndSwitchAccount() throws Exception {
        // While the catalogue still holds its own app entry, settings reports the app as current,
        // and tapping the update row toasts the is_new_version string.
        Activity main = signIn("13800000201", "secret201");
        Activity current = openFromMe(main, R.id.fl_setting);
        assertTrue(current instanceof SettingActivity);
        assertTrue(showsText(root(current), current.getString(R.string.is_latest_version)));
        tap(current, R.id.fl_update_version);
        // The version check answers asynchronously, so the toast is polled for rather than read
        // right after the tap.
        assertTrue(waitFor(() -> current.getString(R.string.is_new_version).equals(ShadowToast.getTextOfLatestToast())));
        // Finishing this screen makes the next tap from main open a fresh settings screen, which
        // checks the version again against the changed catalogue.
        current.finish();

        // The catalogue is shared by all tests, so the original entry is kept here and put back in
        // finally; otherwise later tests would be offered version 2.0.
        JSONObject app = StandInServer.get().catalogue.getJSONObject("app");
        final Activity settings;
        try {
            // The server publishes version 2.0.
            StandInServer.get().catalogue.put("app", new JSONObject().put("version", "2.0")
                    .put("path", "/files/app/dreambook-2.0.apk").put("desc", "Reading reminders and new quizzes"));
            // The update dialog is awaited inside try, so the app has already read the 2.0 entry
            // before the original entry is restored.
            settings = tap(main, R.id.fl_setting);
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        } finally {
            StandInServer.get().catalogue.put("app", app);
        }
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reading reminders and new quizzes"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting the offer starts a download service whose "url" extra is BASIC_URL with the
        // published path appended, for example BASIC_URL + "/files/app/dreambook-2.0.apk".
        assertEquals(URLS.BASIC_URL + "/files/app/dreambook-2.0.apk", shadowOf(settings).getNextStartedService().getStringExtra("url"));
        assertTrue(showsText(root(settings), settings.getString(R.string.has_new_version)));
        shot(settings, "settings");

        Activity about = tap(settings, R.id.fl_about_dream_book);
        assertTrue(about instanceof AboutActivity);
        // The about screen's version line is current_version formatted with "1.3".
        assertTrue(showsText(root(about), about.getString(R.string.current_version, "1.3")));
        shot(about, "settings-about");
        // onScreen needs each row to be shown and to have a visible rectangle in its window, not
        // only a VISIBLE flag.
        for (int row : new int[] {R.id.fl_user_protocol, R.id.fl_share_4d_book, R.id.fl_service_hotline, R.id.tv_qq_group}) {
            assertTrue(onScreen(about.findViewById(row)));
        }
        // A long press on the group row opens a list dialog; the first item copies the group
        // number shown in tv_qq_group.
        about.findViewById(R.id.fl_qq_group).performLongClick();
        MaterialDialog items = (MaterialDialog) ShadowDialog.getLatestDialog();
        View list = items.getRecyclerView();
        // Under Robolectric the dialog's RecyclerView is not laid out by itself, so it is measured
        // and laid out at 600 by 400 pixels; without this, findViewHolderForAdapterPosition(0) has
        // no holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 400);
        items.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        String group = ((TextView) about.findViewById(R.id.tv_qq_group)).getText().toString();
        assertEquals(group, ((ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString());
        about.findViewById(R.id.fl_user_protocol).performClick();
        // The user protocol opens in a dialog; webView searches that dialog's decor view
        // depth-first for the WebView and checks the URL it last loaded.
        assertEquals(URLS.AGREEMENT_WEBSITE, shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
                .getLastLoadedUrl());
        // Dismissing the protocol dialog lets the next touch reach the about screen instead of the
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // tapOnScreen sends a real down/up touch at the row's visible centre, so the row has to be
        // reachable by hit-testing, not only clickable.
        final Activity words = tapOnScreen(about, R.id.fl_share_4d_book);
        assertTrue(waitFor(() -> showsText(root(words), "Scan to read with me")));
        shot(words, "settings-share-words");
        // The card of a user with no avatar.
        Activity card = tap(words, R.id.btn_share_words_next);
        assertTrue(card instanceof ShareAppInviteActivity);
        assertTrue(showsText(root(card), "Scan to read with me"));
        shot(card, "settings-share-card");

        // The settings screen is still running under the screens opened from it, so its rows can
        // be tapped again.
        Activity declare = tap(settings, R.id.fl_responsibility_declare);
        assertTrue(declare instanceof DeclareActivity);
        assertEquals(URLS.DECLARE_WEBSITE, shadowOf(webView(root(declare))).getLastLoadedUrl());
        shot(declare, "settings-declare");

        // Logout asks for confirmation; the positive button switches account, and the login screen
        // it starts carries "fromswitch" set to "hasLogin".
        tap(settings, R.id.tv_logout);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Activity login = next(settings);
        assertTrue(login instanceof LoginNewActivity);
        assertEquals("hasLogin", login.getIntent().getStringExtra("fromswitch"));
    }

    /**
     * O2: the reading time chosen (20 minutes) is the alarm that is set, its broadcast opens the
     * rest screen, and ending the rest after a coin claims that coin from the server.
     */
    @Test
    public void chosenReminderFiresAndTheRestEarnsCoins() throws Exception {
        // Reaches the reminder screen from the "me" tab of a freshly signed-in account.
        Activity reminder = openFromMe(signIn("13800000202", "secret202"), R.id.fl_duration_reminder);
        assertTrue(reminder instanceof SetReminderActivity);
        shot(reminder, "settings-reminder");
        View seek = reminder.findViewById(R.id.setCustomSeekBar);
        // Taps the seek bar in 5-pixel steps from the left edge until the stored alarm_time reads
        // 1200 seconds (20 minutes) or the bar's width is used up, so the test does not rely on
        // the bar's pixel-to-value mapping; 600 is read when nothing is stored yet.
        for (int x = 0; x < seek.getWidth() && PreferenceUtil.getInt(reminder, "alarm_time", 600) != 1200; x += 5) {
            touch(seek, MotionEvent.ACTION_DOWN, x);
            touch(seek, MotionEvent.ACTION_UP, x);
        }
        assertEquals(1200, PreferenceUtil.getInt(reminder, "alarm_time", 600));
        AlarmManager alarms = (AlarmManager) reminder.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The next alarm must fall 1200 × 1000 = 1,200,000 ms after now, within a 5-second
        // tolerance.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 1200 * 1000L) < 5000);

        // Robolectric does not fire alarms, so the intent saved in the alarm's PendingIntent is
        // handed to the receiver directly.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new MXRAlarmreceiver().onReceive(reminder.getApplication(), fired);
        // The receiver starts the rest screen from the application context; that started intent is
        // used to build and set up DurationReminderActivity.
        final Activity rest = Robolectric.buildActivity(DurationReminderActivity.class,
                shadowOf(reminder.getApplication()).getNextStartedActivity()).setup().get();
        // After firing, no alarm stays scheduled until the rest ends.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        final TextView coins = (TextView) rest.findViewById(R.id.mxb_num);
        // The rest screen's coin count comes from the server asynchronously and must reach "1".
        assertTrue(waitFor(() -> "1".equals(coins.getText().toString())));
        shot(rest, "settings-rest");
        // The next-reminder line opens the reminder dialog, which closes again.
        rest.findViewById(R.id.next_notice_text).performClick();
        idle();
        // The next-reminder line adds a dialog fragment tagged "RestMindDialog"; idle() above lets
        // that transaction run before the lookup.
        DialogFragment later = (DialogFragment) ((FragmentActivity) rest).getSupportFragmentManager().findFragmentByTag("RestMindDialog");
        assertTrue(later.getDialog().isShowing());
        later.getView().findViewById(R.id.btn_close).performClick();
        idle();
        // After close and an idle, the fragment must be removed from its activity.
        assertFalse(later.isAdded());
        // Tapping the lock opens an AlertDialog whose negative button ends the rest; the server
        // must then hold one coin for the user, and a new alarm must be scheduled.
        rest.findViewById(R.id.lock_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> userState("13800000202").optInt("coins") == 1));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /**
     * O3: a feedback under three characters is refused with the code's message; a written one,
     * and a report with a reason from the server's list, are kept by the server.
     */
    @Test
    public void feedbackNeedsWordsAndReachesTheServer() throws Exception {
        // The feedback screen is reached from settings, which is reached from the "me" tab.
        final Activity settings = openFromMe(signIn("13800000203", "secret203"), R.id.fl_setting);
        final Activity suggestion = tap(settings, R.id.fl_message_feedback);
        assertTrue(suggestion instanceof SuggestionActivity);
        shot(suggestion, "settings-feedback");
        // "ok" has two characters, below the three the screen requires, so committing shows the
        // min_size_length_message dialog.
        type(suggestion.findViewById(R.id.et_idea), "ok");
        suggestion.findViewById(R.id.iv_commit).performClick();
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                suggestion.getString(R.string.min_size_length_message)));
        ShadowDialog.getLatestDialog().dismiss();

        type(suggestion.findViewById(R.id.et_idea), "The owl page has no sound");
        type(suggestion.findViewById(R.id.et_contact_way), "mum@example.org");
        // Waits past the 800 ms double-tap guard, because the commit button was tapped moments
        // ago.
        Thread.sleep(850);
        suggestion.findViewById(R.id.iv_commit).performClick();
        // The server appends each feedback to a "feedback" array in the user's state; the first
        // entry must carry the text typed.
        assertTrue(waitFor(() -> userState("13800000203").has("feedback")));
        assertEquals("The owl page has no sound", userState("13800000203").getJSONArray("feedback").getJSONObject(0)
                .getString("feedBackContent"));

        // Reporting a page: the server's reasons are listed, the one chosen is sent.
        Thread.sleep(850);
        suggestion.findViewById(R.id.tv_inform).performClick();
        idle();
        final View inform = ((FragmentActivity) suggestion).getSupportFragmentManager().findFragmentByTag("editInformDialog").getView();
        final ListView reasons = (ListView) inform.findViewById(R.id.lv_inform);
        // The report dialog lists the server's reasons once they arrive; the test waits for all
        // three.
        assertTrue(waitFor(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() == 3));
        // Position 1 picks the second reason, which the server records as "Pages do not show".
        reasons.performItemClick(null, 1, 1);
        inform.findViewById(R.id.btn_commit).performClick();
        assertTrue(waitFor(() -> userState("13800000203").has("reports")));
        assertEquals("Pages do not show", userState("13800000203").getJSONArray("reports").getJSONObject(0)
                .getString("reportContent"));
    }

    /** A report whose dialog is closed before the server answers is kept there, and its thanks show over the feedback screen. */
    @Test
    public void aReportClosedBeforeItsAnswerIsStillThanked() throws Exception {
        final Activity suggestion = tap(openFromMe(signIn("13800000213", "secret213"), R.id.fl_setting), R.id.fl_message_feedback);
        // The server answers the report once the dialog is closed.
        final CountDownLatch closed = new CountDownLatch(1);
        // Takes the registered report endpoint from the server's private endpoint map, keyed by
        // the URL's path, so the replacement handler below can pass calls on to it.
        final StandInServer.Endpoint report = ReflectionHelpers.<Map<String, StandInServer.Endpoint>>getField(StandInServer.get(), "endpoints")
                .get(new URL(URLS.INFORM_BOOK).getPath());
        // The replacement blocks each report call on the latch, for up to 30 seconds, before the
        // original endpoint handles it; this makes the answer arrive only after the dialog has
        // closed.
        StandInServer.get().on(URLS.INFORM_BOOK, call -> {
            closed.await(30, TimeUnit.SECONDS);
            return report.handle(call);
        });
        Thread.sleep(850);
        suggestion.findViewById(R.id.tv_inform).performClick();
        idle();
        final DialogFragment inform = (DialogFragment) ((FragmentActivity) suggestion).getSupportFragmentManager().findFragmentByTag("editInformDialog");
        final ListView reasons = (ListView) inform.getView().findViewById(R.id.lv_inform);
        assertTrue(waitFor(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() == 3));
        reasons.performItemClick(null, 1, 1);
        inform.getView().findViewById(R.id.btn_commit).performClick();
        // Back closes the report dialog after commit and before the server answers.
        inform.getDialog().onBackPressed();
        idle();
        assertFalse(inform.isAdded());
        // Releasing the latch lets the held report reach the original endpoint.
        closed.countDown();
        // The thanks dialog must then show over the feedback screen, which is still running, and
        // the server must have stored the report.
        assertTrue(waitFor(() -> userState("13800000213").has("reports") && ShadowDialog.getLatestDialog().isShowing()
                && showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), suggestion.getString(R.string.thanks_commit_message))));
        // Advances the main looper by two seconds; the feedback screen must not start finishing in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(suggestion.isFinishing());
    }

    /**
     * O4: the invite screen shows the server's award and the page a friend accepts on; the friend
     * who accepted is shown the award pop-up on logging in, once, and then counts as an invitee.
     */
    @Test
    public void inviteAwardIsShownOnceWhenTheServerHasOne() throws Exception {
        // The invite screen shows the server's award text, "50 coins".
        Activity invite = openFromMe(signIn("13800000204", "secret204"), R.id.fl_invite_friends);
        assertTrue(waitFor(() -> showsText(root(invite), "50 coins")));
        shot(invite, "settings-invite");
        // The inviter's id from the server's account record; it is part of the accept page URL and
        // the invitee list URL.
        int inviterId = StandInServer.get().accounts.get("13800000204").getInt("userId");
        for (int row : new int[] {R.id.ll_show_moments, R.id.ll_show_wechat, R.id.ll_show_qzone, R.id.rl_invite_enter}) {
            assertTrue(onScreen(invite.findViewById(row)));
        }
        // QZone shares the link of the card it has just uploaded; the upload's spinner goes away.
        final Platform.ShareParams before = Platform.lastShared;
        tapOnScreen(invite, R.id.ll_show_qzone);
        assertTrue(waitFor(() -> Platform.lastShared != before && !invite.findViewById(R.id.rl_upload_loading).isShown()));
        // The shared link must serve the uploaded card: status 200 and a body that decodes to a
        // bitmap.
        HttpURLConnection card = (HttpURLConnection) new URL(Platform.lastShared.getUrl()).openConnection();
        assertEquals(200, card.getResponseCode());
        assertNotNull(BitmapFactory.decodeStream(card.getInputStream()));
        Activity face = tapOnScreen(invite, R.id.ll_show_face_share);
        assertTrue(face instanceof FaceShareDialog);
        // For example, with inviter id 7 the face-share URL is BASIC_URL +
        // "/html/invite/accept?inviterId=7".
        assertEquals(URLS.BASIC_URL + "/html/invite/accept?inviterId=" + inviterId, face.getIntent().getStringExtra("share_url"));
        shot(face, "settings-invite-face");

        // A friend accepts on the invitation page (another client of the server), then joins.
        acceptInvitation(inviterId, "13800000206");
        final Activity invited = signIn("13800000206", "secret206");
        // The award pop-up starts from the invitee's main screen; startedPopup peeks and does not
        // consume, so next() below still gets it.
        assertTrue(waitFor(() -> startedPopup(invited)));
        Activity popup = next(invited);
        assertTrue(showsText(root(popup), "50"));
        shot(popup, "settings-invite-award");
        // The award is also credited on the server: 50 coins.
        assertEquals(50, userState("13800000206").optInt("coins"));

        // A second sign-in of the same friend must not start the pop-up again before waitFor gives
        // up.
        final Activity again = signIn("13800000206", "secret206");
        assertFalse(waitFor(() -> startedPopup(again)));
        final Activity inviter = openFromMe(signIn("13800000204", "secret204"), R.id.fl_invite_friends);
        // The inviter's screen then counts one invitee, invited_success_people formatted with "1".
        assertTrue(waitFor(() -> showsText(root(inviter), inviter.getString(R.string.invited_success_people, "1"))));
        Activity invitees = tap(inviter, R.id.rl_invite_enter);
        // The invitee list opens with INVITE_LIST followed by the inviter's id.
        assertEquals(URLS.INVITE_LIST + inviterId, invitees.getIntent().getStringExtra("url"));
    }

    /**
     * O5: the "me" tab's share-app page shares to WeChat; the server grants that share's coins
     * once a day, so a second share only says it is shared.
     */
    @Test
    public void shareRewardIsClaimedOnceADay() throws Exception {
        final Activity share = openFromMe(signIn("13800000207", "secret207"), R.id.fl_qrcode);
        assertTrue(share instanceof ShareAppActivity);
        shot(share, "settings-share-app");
        // Coins before sharing, so the reward is measured as a difference.
        final int before = userState("13800000207").optInt("coins");
        share.findViewById(R.id.ll_wechat).performClick();
        assertTrue(waitFor(() -> userState("13800000207").optInt("coins") > before));
        final int coins = userState("13800000207").optInt("coins");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof GatherGoldDialog));
        // The toast reports the difference, share_acquire_coins formatted with coins - before.
        assertTrue(ShadowToast.showedToast(share.getString(R.string.share_acquire_coins, coins - before)));
        // What the dream money page lists for a share with friends (wayNo 9).
        assertEquals(30, coins - before);

        // A second share the same day, after the 800 ms tap guard: only share_completed is
        // toasted, and the coin total stays the same.
        Thread.sleep(850);
        share.findViewById(R.id.ll_wechat).performClick();
        assertTrue(waitFor(() -> share.getString(R.string.ssdk_oks_share_completed).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(coins, userState("13800000207").optInt("coins"));
    }

    /**
     * O6: the "me" tab's rank opens the rank page of the server in the web dialog; the page's JS
     * reload loads it again.
     */
    @Test
    public void rankPageOpensInTheWebDialog() throws Exception {
        final Activity main = signIn("13800000208", "secret208");
        // Opens the "me" tab, whose rank entry shows only once the tab has loaded.
        main.findViewById(R.id.tab_me).performClick();
        idle();
        int userId = StandInServer.get().accounts.get("13800000208").getInt("userId");
        assertTrue(waitFor(() -> main.findViewById(R.id.ll_rank_login).isShown()));
        // Waits past the double-tap guard before tapping the rank entry.
        Thread.sleep(850);
        main.findViewById(R.id.ll_rank_login).performClick();
        idle();
        // The rank page is a fragment tagged "rank"; its WebView is found by searching the
        // fragment's view.
        final WebView page = webView(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("rank").getView());
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL begins with RANK_URL + "&user_id=" + userId; anything after that is not checked.
        assertTrue(url, url.startsWith(URLS.RANK_URL + "&user_id=" + userId));
        shot(main, "settings-rank");
        // Loading about:blank first means the last loaded URL can only return to the rank URL if
        // reload really loads it again.
        page.loadUrl("about:blank");
        // The page's JavaScript object is registered as "LOAD"; its reload method is called by
        // reflection, as a script on the page would call it.
        Object load = shadowOf(page).getJavascriptInterface("LOAD");
        load.getClass().getMethod("reload").invoke(load);
        idle();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    /**
     * O5: a photo of the reading screen's album is shared from its viewer: the share screen opens
     * the platform panel, and the share picked reaches the server's share statistic. A video there
     * is uploaded first, and the link shared serves it.
     */
    @Test
    public void shareAPhotoFromTheReadingScreen() throws Exception {
        final Activity main = signIn("13800000210", "secret210");
        downloadBook(main, SEED);
        // A photo the AR camera took earlier, and a video the recorder made, lie in the book's album.
        File album = new File(MXRConstant.SCREEN_SHOT_PATH + "The Little Seed");
        album.mkdirs();
        File photo = new File(album, "20261216_120000.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 40 by 40 bitmap saved as JPEG at quality 80 is enough for the viewer to list
            // and share.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        File video = new File(album, "20261216_115500.mp4");
        // These bytes are later compared, byte for byte, with what the shared video link serves.
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        Files.write(video.toPath(), clip);
        final BaseARActivity reader = openFromShelf(main);
        // What Unity calls once its scene has loaded; the reader shows a moment later.
        assertTrue(waitFor(() -> reader.findViewById(R.id.iv_has_album) != null));
        // Called by hand here so the reading screen removes its loading view.
        reader.MsgRemoveGameLoadingView();
        // Each poll advances the main looper by 200 ms, so the delayed showing of the album button
        // can happen.
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return reader.findViewById(R.id.iv_has_album).isShown();
        }));
        reader.findViewById(R.id.iv_has_album).performClick();
        idle();
        android.app.DialogFragment photos = (android.app.DialogFragment) reader.getFragmentManager().findFragmentByTag("imageDialog");
        ViewPager pager = photos.getView().findViewById(R.id.iv_viewPager);
        // The pager is moved to the photo's index in the list getFilePaths returns for the album
        // directory.
        List<String> shown = AppContextHolder.getFilePaths(MXRConstant.SCREEN_SHOT_PATH + "The Little Seed");
        pager.setCurrentItem(shown.indexOf(photo.getAbsolutePath()));
        photos.getView().findViewById(R.id.iv_dialog_share_main).performClick();
        Activity share = next(reader);
        assertTrue(share instanceof ShareActivity);
        // The share screen opens a platform list as an AlertDialog; its first entry is picked
        // below.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));
        ListView platforms = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shot(share, "settings-share-photo");
        platforms.performItemClick(platforms.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> userState("13800000210").has("shares")));
        JSONObject statistic = userState("13800000210").getJSONArray("shares").getJSONObject(0);
        // The server records the share statistic with shareContent "pic" and the book's GUID.
        assertEquals("pic", statistic.getString("shareContent"));
        assertEquals(SEED, statistic.getString("bookGuid"));

        // Waits past the tap guard before sharing again from the same viewer.
        Thread.sleep(850);
        pager.setCurrentItem(shown.indexOf(video.getAbsolutePath()));
        // The current dialog is remembered, so a different latest dialog shows the video's
        // platform panel has opened.
        final android.app.Dialog photoPanel = ShadowDialog.getLatestDialog();
        photos.getView().findViewById(R.id.iv_dialog_share_main).performClick();
        // The video goes up first, its progress on the screen.
        shot(next(reader), "settings-share-video");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != photoPanel));
        platforms = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        platforms.performItemClick(platforms.getChildAt(0), 0, 0);
        // The video share is the second statistic, so the wait is for the array to reach two
        // entries.
        assertTrue(waitFor(() -> userState("13800000210").getJSONArray("shares").length() == 2));
        assertEquals("video", userState("13800000210").getJSONArray("shares").getJSONObject(1).getString("shareContent"));
        HttpURLConnection link = (HttpURLConnection) new URL(Platform.lastShared.getUrl()).openConnection();
        assertEquals(200, link.getResponseCode());
        // The shared link must serve exactly the bytes written to the video file.
        assertArrayEquals(clip, link.getInputStream().readAllBytes());
    }

    /**
     * Checks the next started activity without removing it from the shadow's queue; a component
     * whose class is InviteSuccessDialogActivity counts as the pop-up.
     */
    private static boolean startedPopup(Activity main) {
        Intent started = shadowOf(main).peekNextStartedActivity();
        return started != null && InviteSuccessDialogActivity.class.getName().equals(started.getComponent().getClassName());
    }

    /**
     * Sends the acceptance directly: an "mxr-key" header made from a Base64-encoded, encoded
     * client JSON with userId 0, and a body that is the Base64 of the encrypted JSON of inviterId
     * and phone; line breaks in the Base64 output are stripped from both. The server must answer
     * 200.
     */
    private static void acceptInvitation(int inviterId, String phone) throws Exception {
        // The page posts as any client of the server does.
        HttpURLConnection connection = (HttpURLConnection) new URL(URLS.BASIC_URL + "/html/invite/accept").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("mxr-key", Base64.encode(ResponseDecoder
                .encode("{\"userId\":0,\"deviceId\":\"FRIEND-PHONE\",\"osType\":2}", true)).replaceAll("[\r\n]", ""));
        connection.setDoOutput(true);
        connection.getOutputStream().write(Base64.encode(ResponseDecoder.encrypt(new JSONObject().put("inviterId", inviterId).put("phone", phone).toString(), true))
                .replaceAll("[\r\n]", "").getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** Taps the shelf tile of the downloaded book and returns the reading screen it opens. */
    private static BaseARActivity openFromShelf(Activity main) throws Exception {
        // Shows the shelf tab, waits for the book's title, then climbs from the title view to the
        // first ancestor whose tag is a Book and clicks that tile.
        main.findViewById(R.id.tab_shelf).performClick();
        final View shelf = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("ShelfPageFragment").getView();
        assertTrue(waitFor(() -> findText(shelf, "The Little Seed") != null));
        View tile = findText(shelf, "The Little Seed");
        while (!(tile.getTag() instanceof Book)) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        return (BaseARActivity) next(main);
    }

    private static JSONObject userState(String phone) throws Exception {
        // The server keeps each client's state under "user:" plus the user id; when nothing is
        // stored yet an empty object is returned, so has() is false and optInt() gives 0.
        int userId = StandInServer.get().accounts.get(phone).getInt("userId");
        JSONObject state = StandInServer.get().clients.get("user:" + userId);
        return state == null ? new JSONObject() : state;
    }

    /** Taps the "me" tab, then its row, and returns the screen the row opens. */
    private static Activity openFromMe(Activity main, int row) throws Exception {
        // Taps the "me" tab and idles so its rows exist before tap looks one up.
        main.findViewById(R.id.tab_me).performClick();
        idle();
        return tap(main, row);
    }

    /** Taps a view as a user does, after the screens' 800 ms double-tap guard, and returns the screen it opens. */
    private static Activity tap(Activity activity, int id) throws Exception {
        // 850 ms clears the screens' 800 ms double-tap guard, so a click made soon after another
        // one is not ignored.
        Thread.sleep(850);
        activity.findViewById(id).performClick();
        idle();
        return next(activity);
    }

    /** Whether a part of view shows in its window. */
    private static boolean onScreen(View view) {
        // isShown checks the view and all its ancestors; getGlobalVisibleRect is false when no
        // part of the view lies inside the window.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Taps the window where the view shows, as a finger does, and returns the screen it opens. */
    private static Activity tapOnScreen(Activity activity, int id) throws Exception {
        Thread.sleep(850);
        Rect shown = new Rect();
        // The view must be visible and fill some rectangle; its centre is where the finger lands.
        assertTrue(activity.findViewById(id).isShown() && activity.findViewById(id).getGlobalVisibleRect(shown));
        long now = SystemClock.uptimeMillis();
        // Down and up, 50 ms apart, are dispatched at that centre on the decor view, so normal
        // touch dispatch chooses the receiving view.
        root(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
        root(activity).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
        idle();
        return next(activity);
    }

    /**
     * Sends one touch event at horizontal position x, vertically centred on the view.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private static View root(Activity activity) {
        // The decor view holds the activity's whole window, dialogs aside.
        return activity.getWindow().getDecorView();
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree has none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
