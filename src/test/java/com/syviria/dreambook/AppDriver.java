package com.syviria.dreambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.LaunchActivity;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.react.UserInfoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Drives the program as a user does under Robolectric: its start, taps, waits and screenshots. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the manifest's launcher, shows its splash and follows it to the screen it opens. */
    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launcher);
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        shot(splash, "start-1-splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        return next(splash);
    }

    /** A later run of the program: from the launcher straight to its main screen. */
    public static Activity launchLaterRun() throws Exception {
        AppUtils2.getInstance().setFirstIn(RuntimeEnvironment.getApplication(), false);
        return launch();
    }

    /**
     * Starts a later run and logs in as phone the way a user does: on the login screen (openLogin)
     * the register link registers the phone with the code that the SMS stand-in "sent" to it;
     * when the server already knows the phone, the register screen's "already registered" dialog
     * leads to the login screen, where the password logs in. Returns the main screen that the
     * program opens afterwards (the started one, when phone is logged in already).
     */
    public static Activity signIn(String phone, String password) throws Exception {
        if (phone.equals(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getLoginUserAccount())) {
            return launchLaterRun();
        }
        Activity login = openLogin();
        login.findViewById(R.id.tv_regist).performClick();
        final Activity regist = next(login);
        type(regist.findViewById(R.id.et_phone), phone);
        type(regist.findViewById(R.id.et_password), password);
        type(regist.findViewById(R.id.et_password_repeat), password);
        type(regist.findViewById(R.id.et_nickname), "Kid " + phone.substring(phone.length() - 4));
        // The user allows the program to read the SMS code when Android asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        final Dialog before = ShadowDialog.getLatestDialog();
        regist.findViewById(R.id.btn_regist_next).performClick();
        boolean answered = waitFor(() -> registerAnswer(before) != null);
        assertTrue("register answered; last dialog " + ShadowDialog.getLatestDialog() + ", last toast "
                + ShadowToast.getTextOfLatestToast(), answered);
        Dialog dialog = registerAnswer(before);
        if (dialog instanceof CheckCodeDialog) {
            type(dialog.findViewById(R.id.et_checkcode), SMSSDK.getSentCode("86", phone));
            dialog.findViewById(R.id.btn_finish).performClick();
            assertTrue("registered", waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null));
            return next(regist);
        }
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        final Activity again = next(regist);
        type(again.findViewById(R.id.et_password), password);
        again.findViewById(R.id.btn_login).performClick();
        assertTrue("logged in", waitFor(again::isFinishing));
        return next(again);
    }

    /**
     * The register screen's answer shown after before: the code dialog or the "already
     * registered" one. The main screen behind may show its advert over it meanwhile.
     */
    private static Dialog registerAnswer(Dialog before) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0 && shown.get(i) != before; i--) {
            if (shown.get(i) instanceof CheckCodeDialog || shown.get(i) instanceof MaterialDialog) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * Downloads a catalogue book onto the shelf (see download) and checks that it finished: its
     * files are then unzipped under AppUtils.getInstance().getAppPath(guid).
     */
    public static void downloadBook(Activity main, String guid) throws Exception {
        assertTrue("downloaded " + guid, download(main, guid).getDownloadPercent() >= 100);
    }

    /**
     * Downloads a catalogue book (one with a "barcode") as a user does: the main screen's scan
     * button, the chooser's scan icon, then downloadByScan. A book that the shelf holds downloaded
     * already is not fetched again.
     */
    public static Book download(Activity main, String guid) throws Exception {
        Book shelved = DatabaseHelper.getInstance(main).getBookByGuid(guid);
        if (shelved != null && shelved.getDownloadPercent() >= 100
                && new File(AppUtils.getInstance().getAppPath(guid)).isDirectory()) {
            return shelved;
        }
        main.findViewById(R.id.tab_scan).performClick();
        idle();
        DialogFragment chooser = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("ScanAndArDialog");
        chooser.getDialog().findViewById(R.id.iv_scan).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return downloadByScan(main, guid);
    }

    /**
     * On the scan screen that from has just started: a gallery picture of the book's barcode, then
     * "download now" in each dialog that follows. Returns the shelf row once the download has
     * ended: at 100 percent, or stopped by a failure, whose message shows.
     */
    public static Book downloadByScan(Activity from, final String guid) throws Exception {
        String barcode = null;
        String name = null;
        JSONArray books = StandInServer.get().catalogue.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            if (guid.equals(books.getJSONObject(i).getString("guid"))) {
                barcode = books.getJSONObject(i).getString("barcode");
                name = books.getJSONObject(i).getString("name");
            }
        }
        final String failed = from.getString(R.string.book_download_fail, name);
        // The scan screen's beep sound plays as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<ScanActivity> screen = Robolectric.buildActivity(ScanActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        ScanActivity scan = screen.get();
        scan.findViewById(R.id.btn_photos).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        File picture = codePicture(barcode, BarcodeFormat.EAN_13, 400, 200);
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        final Dialog[] tapped = {null};
        assertTrue("download ended " + guid, waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != tapped[0] && dialog instanceof MaterialDialog && dialog.isShowing()) {
                tapped[0] = dialog;
                ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
            }
            Book book = DatabaseHelper.getInstance(from).getBookByGuid(guid);
            return book != null && book.getDownloadPercent() >= 100 || failed.equals(ShadowToast.getTextOfLatestToast());
        }));
        // Leaving the scan screen ends its ticker thread.
        screen.pause().stop().destroy();
        return DatabaseHelper.getInstance(from).getBookByGuid(guid);
    }

    /**
     * Starts a later run and opens the login screen: the "me" tab's login, or, when a user is
     * logged in, the user centre's (the store's "me" button) log-out, as its page's button asks
     * through MXRNInterface.
     */
    public static Activity openLogin() throws Exception {
        Activity main = launchLaterRun();
        if (!AppUtils2.getInstance().isLoggedIn(main)) {
            main.findViewById(R.id.tab_me).performClick();
            idle();
            main.findViewById(R.id.tv_user_login).performClick();
            return next(main);
        }
        main.findViewById(R.id.iv_me).performClick();
        UserInfoActivity centre = (UserInfoActivity) next(main);
        centre.confirmLogout();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        return next(centre);
    }

    /** A PNG picture of a code holding text, as a gallery holds it. */
    public static File codePicture(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File picture = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** Types text into the field, as the keyboard would. */
    public static void type(View field, String text) {
        ((EditText) field).setText(text);
        idle();
    }

    /** Opens the settings from the main screen's "me" tab, past the screens' 800 ms double-tap guards. */
    public static Activity openSettings(Activity main) throws Exception {
        main.findViewById(R.id.tab_me).performClick();
        idle();
        Thread.sleep(850);
        main.findViewById(R.id.fl_setting).performClick();
        Activity settings = next(main);
        Thread.sleep(850);
        return settings;
    }

    /** Builds, starts and shows the activity that from last started, or null if it started none. */
    public static Activity next(Activity from) throws Exception {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Whether a shown text view under view shows text. */
    public static boolean showsText(View view, String text) {
        return findText(view, text) != null;
    }

    /** The first shown text view under view whose text contains text, or null. */
    public static TextView findText(View view, String text) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the main looper run, so that posted work and delayed messages due by now happen. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to thirty seconds for condition, letting the server's replies (on other threads) reach the main thread. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
            idle();
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        return true;
    }

    /** A finger drag from right to left across view. */
    public static void swipeLeft(View view) {
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() - 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = view.getWidth() - 20 - i * (view.getWidth() - 40) / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 20, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the shelf tile of the book and shows the reader it opens. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> openFromShelf(Activity main, String guid) throws Exception {
        tapTile(main, guid);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup();
    }

    public static void tapTile(Activity main, String guid) throws Exception {
        main.findViewById(R.id.tab_shelf).performClick();
        final String name = DatabaseHelper.getInstance(main).getBookByGuid(guid).getBookName();
        final View shelf = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("ShelfPageFragment").getView();
        assertTrue(waitFor(() -> findText(shelf, name) != null));
        View tile = findText(shelf, name);
        while (!(tile.getTag() instanceof Book)) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
    }

    /** Waits for the reader to load the book and add its fragment of the type, and returns it. */
    public static <T extends Fragment> T shownReader(final BaseARActivity reader, final Class<T> type) throws Exception {
        assertTrue("the reader shows the book", waitFor(() -> {
            idleFor(200);
            return shown(reader, type) != null;
        }));
        idleFor(1000);
        return shown(reader, type);
    }

    public static <T extends Fragment> T shown(BaseARActivity reader, Class<T> type) {
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isHidden()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Writes what activity's window shows to target/name.png. */
    public static void shot(Activity activity, String name) throws Exception {
        shot(activity.getWindow().getDecorView(), name);
    }

    /** Writes what a window's view (a dialog's, say) shows to target/name.png. */
    public static void shot(View v, String name) throws Exception {
        idle();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
