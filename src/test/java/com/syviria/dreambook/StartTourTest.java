package com.syviria.dreambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.syviria.dreambook.AppDriver.launch;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.swipeLeft;
import static com.syviria.dreambook.AppDriver.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.NavigationActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.ResponseDecoder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        // The application's onCreate made the storage folders and listens for the screen going off.
        assertTrue(new File(MXRConstant.APP_ROOT_PATH + ".nomedia").isFile());
        next.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppDriver.idle();
        assertTrue(PreferenceUtil.getBoolean(next, "click_home", false));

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

        // A user registered on an earlier run and put a book on the shelf.
        JSONObject book = catalogue.getJSONArray("books").getJSONObject(1);
        AppDriver.downloadBook(AppDriver.signIn("13900000001", "seed123"), book.getString("guid"));

        final Activity next = launch();
        assertTrue(next instanceof MainManageActivity);
        final MainManageActivity main = (MainManageActivity) next;

        // What each tab shows from the server or the database: the store its modules (one per
        // category), the shelf its book, the feed its posts, "me" the user's name; coming soon is a
        // page of its own.
        final String[] fromServer = {catalogue.getJSONArray("categories").getJSONObject(0).getString("name"),
                book.getString("name"), post, null, "Kid 0001"};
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
}
