package com.syviria.dreambook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syviria.dreambook.AppDriver.findText;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.waitFor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.aipai.recnow.RecNow;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import net.qualeren.sdk.Invoker;
import net.qualeren.sdk.shareplus.SharePlus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen-recording SDK, started by the AR reading screen: recording without its native
 * library, and the SDK's own work against the stand-in server (whitelist, logo, update check).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecorderJobsTest {

    private static final int KEY_IS_DEVICE_SUPPORTED = 0x80;
    private static final int KEY_VIDEO_PATH = 0x82;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** Each test is a new process: the SDK starts anew, and the reading screen's sounds play. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(SharePlus.class, "instance", null);
        ReflectionHelpers.setStaticField(Invoker.class, "instance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** On this ARM device the recorder starts with the AR screen, and without native support it refuses to record. */
    @Test
    public void recordingOnTheArScreenIsNotSupported() throws Exception {
        device("arm64-v8a");
        BaseARActivity reader = openArScreen("13900000701");
        shot(reader, "record-1-ar-screen");
        findText(reader.findViewById(R.id.gallery), reader.getString(R.string.video_message)).performClick();
        reader.findViewById(R.id.iv_record).performClick();
        assertTrue(waitFor(() -> reader.getString(R.string.record_video_not_support).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, SharePlus.getInstance().getVideoTimesMs());
    }

    /**
     * On an armeabi-v7a device the SDK's start fetches the whitelist, which decides whether the
     * device is supported, and checks for an update three times at most; the logo and the
     * storage paths are there when the native side asks for them.
     */
    @Test
    public void sdkWorkRunsAgainstTheServer() throws Exception {
        device("armeabi-v7a");
        String app = RuntimeEnvironment.getApplication().getPackageName();
        JSONArray thisModel = new JSONArray().put(new JSONObject().put("product_model", Build.MODEL));
        put("http://sdk-server.example/api/2/apps/" + app, new JSONObject().put("ignores", thisModel).toString().getBytes());
        byte[] small = {1, 2, 3};
        byte[] big = {4, 5, 6, 7};
        put("http://media-server.example/shareplus/logo/0-small.png", small);
        put("http://media-server.example/shareplus/logo/0-big.png", big);

        openArScreen("13900000702");
        File whitelist = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shareplus/whitelist.json");
        assertTrue(waitFor(whitelist::exists));
        assertFalse(SharePlus.getBoolean(KEY_IS_DEVICE_SUPPORTED));

        // The whitelist now lists this model; the native side asks for it again (message 86).
        put("http://sdk-server.example/api/2/apps/" + app, new JSONObject().put("device", thisModel).toString().getBytes());
        SharePlus.postEventFromNative(86, 0, 0, null);
        assertTrue(waitFor(() -> new String(Files.readAllBytes(whitelist.toPath()), StandardCharsets.UTF_8).contains("device")));
        assertTrue(SharePlus.getBoolean(KEY_IS_DEVICE_SUPPORTED));

        // The logo (message 88): this 720 px wide screen gets the big one.
        SharePlus.postEventFromNative(88, 0, 0, null);
        File logo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shareplus/logo.png");
        assertTrue(waitFor(logo::exists));
        assertArrayEquals(big, Files.readAllBytes(logo.toPath()));

        String video = SharePlus.getString(KEY_VIDEO_PATH);
        assertTrue(video, video.matches(".*/shareplus/" + app + "/video/VID_\\d{8}_\\d{6}\\.mp4"));

        // The server has no update for the game: three checks, then no more.
        assertTrue(waitFor(() -> logs("update counts exceed") == 1));
        assertEquals(3, logs("update error code: 404"));
        assertFalse(Invoker.isAvailable());
    }

    /** Before the SDK is set up, record calls do nothing: starting answers -1 and no recorder is made. */
    @Test
    public void recordCallsBeforeSetupDoNothing() {
        assertEquals(-1, RecNow.startRecord());
        RecNow.pauseRecord();
        RecNow.resumeRecord();
        RecNow.stopRecord();
        assertEquals(0, RecNow.getVideoTimesMs());
        assertFalse(SharePlus.getInstance().isEnabled());
    }

    private static void device(String abi) {
        ShadowBuild.setSupportedAbis(new String[] {abi});
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
    }

    /** Signs in, opens a downloaded book that reads in AR, and lets the engine report its scene ready. */
    private static BaseARActivity openArScreen(String phone) throws Exception {
        android.app.Activity main = AppDriver.signIn(phone, "record1");
        Book book = new Book();
        book.setGUID("REC-" + phone);
        book.setBookName("Sea");
        book.setBookType("0");
        book.setPressID("1");
        book.setDownloadPercent(100);
        // What the download unpacks: one page with its marker picture.
        String dir = AppUtils.getInstance().getAppPath(book.getGUID());
        FileUtils.makeDirs(dir + "others");
        FileUtils.makeDirs(dir + "markers");
        Bitmap page = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLUE);
        AppUtils.getInstance().saveBitmap(dir + "markers/m0.png", page, 100);
        FileUtils.createFile(dir + "others/config.xml", "<book><resources><markers><marker><id>m0</id><path>markers/m0.png</path>"
                + "</marker></markers></resources><courses><course><id>c0</id><pages><page><id>p0</id><page_index>1</page_index>"
                + "<marker_id>m0</marker_id></page></pages></course></courses><events></events></book>");
        DatabaseHelper.getInstance(main).saveBookRecord(book);

        AppUtils.getInstance().openBookWithCheck(book, main);
        final BaseARActivity reader = (BaseARActivity) next(main);
        assertTrue(waitFor(() -> {
            Fragment shown = reader.getSupportFragmentManager().findFragmentById(R.id.content);
            return shown instanceof OnLineReadFragment && shown.getView() != null;
        }));
        reader.MsgRemoveGameLoadingView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return reader;
    }

    /** Puts a file on the server at url, as the SDK's publisher does. */
    private static void put(String url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URLS.route(url)).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body);
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static long logs(String text) {
        return ShadowLog.getLogsForTag(SharePlus.class.getName()).stream().filter(l -> l.msg.contains(text)).count();
    }
}
