package com.syviria.dreambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.activity.LaunchActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.NavigationActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.ResponseDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start as a user sees it: the launcher's splash, the first-run guide up to its age
 * page, and on a later start the main screen with each of its tabs. Each screen it shows is
 * written to target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTourTest {

    private static final String[] TAB_TAGS = {"BookStoreNewFragment", "ShelfPageFragment", "DreamGroupFragment",
            "ComingSoonFragment", "BookMyFragment"};

    private static final int[] TAB_IDS = {R.id.tab_bookstore, R.id.tab_shelf, R.id.tab_dream, R.id.tab_coming_soon,
            R.id.tab_me};

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /**
     * The first start shows the splash, then the guide, whose pages a swipe moves on until the
     * age page, where swiping stops until an age is chosen.
     */
    @Test
    public void firstRunOpensTheGuideUpToTheAgePage() throws Exception {
        Activity next = launch();
        assertTrue(next instanceof NavigationActivity);

        ViewPager pager = (ViewPager) next.findViewById(R.id.viewpager);
        shot(next, "start-2-guide-1");
        for (int page = 1; page <= 3; page++) {
            swipeLeft(pager);
            assertEquals(page, pager.getCurrentItem());
            shot(next, "start-" + (2 + page) + "-guide-" + (page + 1));
        }
        // The age page: no age is chosen (its list is hidden text), so the guide stays here.
        swipeLeft(pager);
        assertEquals(3, pager.getCurrentItem());
    }

    /**
     * A later start goes straight to the main screen; each tab, when its button is tapped, shows
     * its own page with what the server sent, and hides the others.
     */
    @Test
    public void laterRunOpensTheMainScreenWithItsTabs() throws Exception {
        JSONObject catalogue = StandInServer.get().catalogue;
        // Another user has posted to the dream moments feed under the first topic.
        String post = publishPost(catalogue.getJSONArray("topics").getJSONObject(0).getString("id"));

        AppUtils2.getInstance().setFirstIn(RuntimeEnvironment.getApplication(), false);
        final Activity next = launch();
        assertTrue(next instanceof MainManageActivity);
        final MainManageActivity main = (MainManageActivity) next;

        // What each tab shows from the server, when it asks it for something first: the store its
        // modules (one per category), the dream moments feed its posts.
        final String[] fromServer = {catalogue.getJSONArray("categories").getJSONObject(0).getString("name"), null,
                post, null, null};
        final String[] names = {"store", "shelf", "dream", "coming-soon", "me"};
        for (int tab = 0; tab < TAB_IDS.length; tab++) {
            main.findViewById(TAB_IDS[tab]).performClick();
            final Fragment shown = fragment(main, TAB_TAGS[tab]);
            assertNotNull(TAB_TAGS[tab], shown);
            final String text = fromServer[tab];
            boolean loaded = waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shown.isVisible() && (text == null || showsText(shown.getView(), text));
                }
            });
            for (String tag : TAB_TAGS) {
                Fragment other = fragment(main, tag);
                if (other != null) {
                    assertEquals(tag, other != shown, other.isHidden());
                }
            }
            shot(main, "start-" + (6 + tab) + "-tab-" + names[tab]);
            assertTrue(TAB_TAGS[tab], loaded);
            assertTrue(main.findViewById(TAB_IDS[tab]).isSelected());
        }
    }

    /** Starts the manifest's launcher, shows its splash and follows it to the screen it opens. */
    private static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launcher);
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        shot(splash, "start-1-splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertNotNull(started);
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Publishes a post as another client of the server does, and returns its words. */
    private static String publishPost(String topicId) throws Exception {
        String words = "Reading the little seed with my son";
        String key = "{\"userId\":7,\"deviceId\":\"OTHER-DEVICE\",\"osType\":2}";
        String body = new JSONObject().put("userId", 7).put("userName", "Ann").put("contentWord", words)
                .put("topicIds", topicId).toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(URLS.route(URLS.PUBLISH_DYNAMIC_URL)).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("mxr-key", Base64.encode(ResponseDecoder.encode(key, true)).replaceAll("[\r\n]", ""));
        connection.setDoOutput(true);
        connection.getOutputStream().write(Base64.encode(ResponseDecoder.encrypt(body, true)).replaceAll("[\r\n]", "")
                .getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
        return words;
    }

    /** Whether a shown text view under view shows text. */
    private static boolean showsText(View view, String text) {
        if (view == null || !view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the server's replies (answered on Volley's threads) reach the main thread. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** A finger drag from right to left across the pager. */
    private static void swipeLeft(View view) {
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

    private static void shot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
