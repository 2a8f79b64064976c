package com.syviria.dreambook;

import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.signIn;
import static com.syviria.dreambook.AppDriver.type;
import static com.syviria.dreambook.AppDriver.waitFor;
import static com.syviria.dreambook.MessageJobsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.ResponseDecoder;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreammoments.activity.BindPublishDynamicActivity;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.util.TextFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import me.nereo.multi_image_selector.view.PreviewDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The dream moments feed, its posts, topics and the picture picker, driven from the program's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedJobsTest {

    private static final String BOOK = "B0000000-0000-0000-0000-000000000001";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** The feed as the server lists it for uid. */
    private static JSONArray feed(int uid) throws Exception {
        String body = call(uid, "GET", URLS.GET_DYNAMIC_LIST + ResponseDecoder.encodeParam(uid + "", true), null);
        return body == null ? new JSONArray() : new JSONObject(body).getJSONArray("list");
    }

    /** Publishes a post as the user uid's own device does; returns its id. */
    static long post(int uid, String words, String topicIds) throws Exception {
        return new JSONObject(call(uid, "POST", URLS.PUBLISH_DYNAMIC_URL, new JSONObject().put("contentWord", words)
                .put("topicIds", topicIds).put("bookContentType", 1).put("contentBookId", BOOK))).getLong("dynamicId");
    }

    /** The feed's row (a child of the list) that shows text. */
    private static View row(Activity main, String text) {
        View view = AppDriver.findText(main.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * M1, M2: a post about a book on the shelf, written from the feed's edit button, is sent and
     * shows at the top of the feed; one without words is refused with its message.
     */
    @Test
    public void aPublishedPostShowsAtTheTopOfTheFeed() throws Exception {
        Activity main = signIn("13800001401", "secret1");
        int me = StandInServer.get().accounts.get("13800001401").getInt("userId");
        AppDriver.download(main, BOOK);
        main.findViewById(R.id.tab_dream).performClick();
        main.findViewById(R.id.iv_edit).performClick();
        Activity publish = next(main);
        publish.findViewById(R.id.tv_publish).performClick();
        assertEquals(publish.getString(R.string.str_error_input_empty), ShadowToast.getTextOfLatestToast());

        type(publish.findViewById(R.id.et_dynamic_input), "Our seed has grown");
        // The screen takes one tap each 800 ms.
        Thread.sleep(900);
        publish.findViewById(R.id.rl_no_book).performClick();
        Activity books = next(publish);
        RecyclerView list = (RecyclerView) books.findViewById(R.id.rv_books);
        AppDriver.idle();
        shot(books, "feed-book-search");
        list.getChildAt(0).performClick();
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent,
                shadowOf(books).getResultCode(), shadowOf(books).getResultIntent());
        shot(publish, "feed-publish");
        Thread.sleep(900);
        publish.findViewById(R.id.tv_publish).performClick();
        assertTrue(publish.isFinishing());
        assertTrue(waitFor(() -> feed(me).length() > 0));
        assertEquals("Our seed has grown", feed(me).getJSONObject(0).getString("contentWord"));
        boolean shown = waitFor(() -> showsText(main.getWindow().getDecorView(), "Our seed has grown"));
        shot(main, "feed-after-publish");
        assertTrue(shown);
    }

    /**
     * M3: another user's post opens from the feed; a comment written there reaches the server and
     * shows; praise toggles, once per user.
     */
    @Test
    public void aPostIsCommentedAndPraisedOncePerUser() throws Exception {
        int cal = MessageJobsTest.otherUser("13800001492", "Cal");
        long id = post(cal, "Cal reads by the lake", "");
        final Activity main = signIn("13800001402", "secret1");
        int me = StandInServer.get().accounts.get("13800001402").getInt("userId");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> row(main, "Cal reads by the lake") != null));
        row(main, "Cal reads by the lake").findViewById(R.id.ll_comment).performClick();
        final Activity detail = next(main);
        assertTrue(waitFor(() -> showsText(detail.getWindow().getDecorView(), "Cal reads by the lake")));

        detail.findViewById(R.id.rl_dynamic_comment).performClick();
        AppDriver.idle();
        MessageComment dialog = (MessageComment) ((FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("comment");
        type(dialog.inputEditText, "What a lake");
        dialog.getDialog().findViewById(R.id.tv_send).performClick();
        assertTrue(waitFor(() -> showsText(detail.getWindow().getDecorView(), "What a lake")));
        JSONObject shown = new JSONObject(call(me, "GET", URLS.GET_DYNAMIC_COMMENT + id + "/comments?uid="
                + ResponseDecoder.encodeParam(me + "", true), null));
        assertEquals("What a lake", shown.getJSONObject("comments").getJSONArray("list").getJSONObject(0).getString("content"));

        Thread.sleep(900);
        detail.findViewById(R.id.rl_dynamic_zan).performClick();
        assertTrue(waitFor(() -> feed(me).getJSONObject(0).getInt("praiseNum") == 1));
        shot(detail, "feed-detail");
        // A second praise by the same user is refused; the screen's next tap takes it back.
        assertEquals(null, call(me, "POST", URLS.DYNAMIC_PRAISE_URL, new JSONObject().put("dynamicId", id)));
        Thread.sleep(900);
        detail.findViewById(R.id.rl_dynamic_zan).performClick();
        assertTrue(waitFor(() -> feed(me).getJSONObject(0).getInt("praiseNum") == 0));
    }

    /** M3: a post praised by seven opens, from its detail page's praise strip, the list of all who praised it. */
    @Test
    public void thePraiseListShowsEveryonePraising() throws Exception {
        int dot = MessageJobsTest.otherUser("13800001493", "Dot");
        long id = post(dot, "Dot's seven praises", "");
        for (int i = 1; i <= 7; i++) {
            call(MessageJobsTest.otherUser("1380000148" + i, "Fan" + i), "POST", URLS.DYNAMIC_PRAISE_URL,
                    new JSONObject().put("dynamicId", id));
        }
        final Activity main = signIn("13800001409", "secret1");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> row(main, "Dot's seven praises") != null));
        row(main, "Dot's seven praises").findViewById(R.id.ll_comment).performClick();
        final Activity detail = next(main);
        assertTrue(waitFor(() -> showsText(detail.getWindow().getDecorView(), "Dot's seven praises")));
        shot(detail, "feed-detail-praised");
        detail.findViewById(R.id.ll_zan).performClick();
        final Activity praises = next(detail);
        assertTrue(waitFor(() -> showsText(praises.getWindow().getDecorView(), "Fan1")
                && showsText(praises.getWindow().getDecorView(), "Fan7")));
        shot(praises, "feed-praise-list");
        // The post leaves the feed, where its praises would pin it above the other tests' posts.
        call(dot, "DELETE", String.format(URLS.DELETE_DYNAMIC, id), null);
    }

    /** The words of the posts the server lists as uid's own. */
    private static String myPosts(int uid) throws Exception {
        return new JSONObject(call(uid, "GET", URLS.GET_MT_DYNAMIC_LIST + ResponseDecoder.encodeParam(uid + "", true), null))
                .getJSONArray("list").toString();
    }

    /**
     * M4, M3: my posts list from the "me" tab; my own post, deleted from the feed's menu, is gone
     * from the feed and from my posts.
     */
    @Test
    public void aDeletedPostIsGoneFromTheFeedAndMyPosts() throws Exception {
        final Activity main = signIn("13800001403", "secret1");
        final int me = StandInServer.get().accounts.get("13800001403").getInt("userId");
        post(me, "My first kite", "");
        post(me, "My second kite", "");
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.fl_my_dynamic).performClick();
        final Activity mine = next(main);
        assertTrue(waitFor(() -> showsText(mine.getWindow().getDecorView(), "My first kite")
                && showsText(mine.getWindow().getDecorView(), "My second kite")));
        shot(mine, "feed-my-posts");

        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> row(main, "My second kite") != null));
        deleteRow(row(main, "My second kite"));
        assertTrue(waitFor(() -> !myPosts(me).contains("My second kite")));
        assertTrue(myPosts(me).contains("My first kite"));
        assertTrue(!feed(me).toString().contains("My second kite"));
        assertTrue(row(main, "My second kite") == null);
    }

    /** Deletes the feed's row from its menu, confirming the dialog. */
    private static void deleteRow(View row) throws Exception {
        row.findViewById(R.id.iv_edit_list).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Thread.sleep(900);
        menu.getContentView().findViewById(R.id.btn_del).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * M3: a delete of my post that fails, dropped by the network or refused by the server, is
     * kept to be sent later for that post, not for the one below it.
     */
    @Test
    public void aDeleteThatFailsIsKeptForThatPost() throws Exception {
        final Activity main = signIn("13800001421", "secret1");
        final int me = StandInServer.get().accounts.get("13800001421").getInt("userId");
        post(me, "Kept kite", "");
        long dropped = post(me, "Dropped kite", "");
        long refused = post(me, "Refused kite", "");
        StandInServer.get().on(String.format(URLS.DELETE_DYNAMIC, dropped), call -> {
            throw new IllegalStateException("the network drops it");
        });
        StandInServer.get().on(String.format(URLS.DELETE_DYNAMIC, refused), call -> {
            throw new StandInServer.Failure(500, "busy");
        });
        main.findViewById(R.id.tab_dream).performClick();
        for (String words : new String[] {"Dropped kite", "Refused kite"}) {
            assertTrue(waitFor(() -> row(main, words) != null));
            deleteRow(row(main, words));
            assertTrue(words, waitFor(() -> TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE).contains(words)));
        }
        assertTrue(!TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE).contains("Kept kite"));
    }

    /**
     * M3: when my post is the feed's only one in time order, and also pinned above it, deleting
     * its copy in time order leaves the feed up.
     */
    @Test
    public void deletingTheLastPostInTimeOrderKeepsTheFeed() throws Exception {
        final Activity main = signIn("13800001423", "secret1");
        final int me = StandInServer.get().accounts.get("13800001423").getInt("userId");
        // The user hides every other poster.
        for (boolean hid = true; hid; ) {
            hid = false;
            JSONArray all = feed(me);
            for (int i = 0; i < all.length(); i++) {
                int other = all.getJSONObject(i).getInt("userId");
                if (other != me) {
                    call(me, "DELETE", URLS.NOT_INTEREST_USER_DYNAMIC + ResponseDecoder.encodeParam(me + "", true)
                            + "&tuid=" + ResponseDecoder.encodeParam(other + "", true), null);
                    hid = true;
                }
            }
        }
        long id = post(me, "Lonely kite", "");
        call(MessageJobsTest.otherUser("13800001494", "Fay"), "POST", URLS.DYNAMIC_PRAISE_URL, new JSONObject().put("dynamicId", id));
        main.findViewById(R.id.tab_dream).performClick();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.xrv_dynamic);
        assertTrue(waitFor(() -> showsText(list, "Lonely kite")));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppDriver.idle();
        View last = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            last = showsText(list.getChildAt(i), "Lonely kite") ? list.getChildAt(i) : last;
        }
        deleteRow(last);
        assertTrue(waitFor(() -> !feed(me).toString().contains("Lonely kite")));
        assertTrue(!main.isFinishing());
    }

    /**
     * M4: on a topic page opened logged out, an item's menu asks for the login; after it, the
     * menu offers the delete of the user's own post.
     */
    @Test
    public void aTopicPageMenuOpensAfterLoggingInFromIt() throws Exception {
        int eve = MessageJobsTest.otherUser("13800001495", "Eve");
        post(eve, "Moon over the hill #Read with the stars#", "1");
        // Whoever an earlier job logged in logs out.
        AppDriver.openLogin();
        final Activity main = AppDriver.launchLaterRun();
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> showsText(main.getWindow().getDecorView(), "Outdoors")));
        RecyclerView bar = (RecyclerView) main.findViewById(R.id.rv_topic);
        bar.getChildAt(0).findViewById(R.id.fl_topic).performClick();
        final Activity topic = next(main);
        assertTrue(waitFor(() -> row(topic, "Moon over the hill") != null));
        row(topic, "Moon over the hill").findViewById(R.id.iv_edit_list).performClick();
        final Activity login = next(topic);
        type(login.findViewById(R.id.et_phone), "13800001495");
        type(login.findViewById(R.id.et_password), "other1");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(waitFor(login::isFinishing));
        shadowOf(topic).receiveResult(shadowOf(topic).getNextStartedActivityForResult().intent,
                shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Thread.sleep(900);
        row(topic, "Moon over the hill").findViewById(R.id.iv_edit_list).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.ll_del).getVisibility());
    }

    /**
     * M4: a post kept offline that is sent later, while the feed and a topic page list others'
     * posts, leaves both as they are.
     */
    @Test
    public void aLateUploadLeavesTheTopicPageAsItIs() throws Exception {
        int cal = MessageJobsTest.otherUser("13800001492", "Cal");
        post(cal, "Kites over the field #Outdoors#", "2");
        final Activity main = signIn("13800001424", "secret1");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> showsText(main.getWindow().getDecorView(), "Outdoors")));
        RecyclerView bar = (RecyclerView) main.findViewById(R.id.rv_topic);
        bar.getChildAt(1).findViewById(R.id.fl_topic).performClick();
        final Activity topic = next(main);
        assertTrue(waitFor(() -> row(topic, "Kites over the field") != null));
        // What UpLoadDynamicBroadcastReceiver posts once a kept post is sent.
        Dynamic sent = new Dynamic();
        sent.setClientUuid("KEPT-OFFLINE-1");
        sent.setContentWord("Sent later");
        EventBus.getInstance().post(sent);
        AppDriver.idle();
        assertTrue(row(topic, "Kites over the field") != null);
    }

    /**
     * M4: a topic of the feed's topic bar opens its page with its posts; the bar's last item opens
     * the topic search with the hot topics.
     */
    @Test
    public void theTopicBarOpensTopicPagesAndTheSearch() throws Exception {
        int cal = MessageJobsTest.otherUser("13800001492", "Cal");
        post(cal, "Stars over the roof #Read with the stars#", "1");
        post(cal, "Counting stars #Read with the stars#", "1");
        final Activity main = signIn("13800001404", "secret1");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> showsText(main.getWindow().getDecorView(), "Outdoors")));
        RecyclerView bar = (RecyclerView) main.findViewById(R.id.rv_topic);
        bar.getChildAt(0).findViewById(R.id.fl_topic).performClick();
        final Activity topic = next(main);
        assertTrue(waitFor(() -> showsText(topic.getWindow().getDecorView(), "Stars over the roof")
                && showsText(topic.getWindow().getDecorView(), "Counting stars")));
        shot(topic, "feed-topic-page");

        Thread.sleep(900);
        bar.getChildAt(bar.getChildCount() - 1).findViewById(R.id.fl_topic).performClick();
        final Activity search = next(main);
        assertTrue(waitFor(() -> showsText(search.getWindow().getDecorView(), "Outdoors")));
        shot(search, "feed-topic-search");
    }

    /**
     * M3, M4: a post its author has deleted, opened from the feed, leaves the feed when its page
     * is closed; one opened from a topic page leaves the feed's posts as they are.
     */
    @Test
    public void aDeletedPostLeavesTheFeedAndNoOtherPost() throws Exception {
        int gus = MessageJobsTest.otherUser("13800001487", "Gus");
        post(gus, "Gus's old raft", "");
        long gone = post(gus, "Gus's gone raft", "");
        final Activity main = signIn("13800001447", "secret1");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> row(main, "Gus's gone raft") != null && row(main, "Gus's old raft") != null));
        call(gus, "DELETE", String.format(URLS.DELETE_DYNAMIC, gone), null);
        row(main, "Gus's gone raft").findViewById(R.id.ll_comment).performClick();
        final Activity detail = next(main);
        assertTrue(waitFor(() -> detail.findViewById(R.id.rl_no_dynamic).getVisibility() == View.VISIBLE));
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(waitFor(() -> row(main, "Gus's gone raft") == null));
        assertTrue(row(main, "Gus's old raft") != null);

        RecyclerView list = (RecyclerView) main.findViewById(R.id.xrv_dynamic);
        int shown = list.getAdapter().getItemCount();
        long sunk = post(gus, "Gus's sunk boat #Outdoors#", "2");
        Thread.sleep(900);
        ((RecyclerView) main.findViewById(R.id.rv_topic)).getChildAt(1).findViewById(R.id.fl_topic).performClick();
        final Activity topic = next(main);
        assertTrue(waitFor(() -> row(topic, "Gus's sunk boat") != null));
        call(gus, "DELETE", String.format(URLS.DELETE_DYNAMIC, sunk), null);
        row(topic, "Gus's sunk boat").findViewById(R.id.ll_comment).performClick();
        final Activity sunkDetail = next(topic);
        assertTrue(waitFor(() -> sunkDetail.findViewById(R.id.rl_no_dynamic).getVisibility() == View.VISIBLE));
        shadowOf(sunkDetail).clickMenuItem(android.R.id.home);
        AppDriver.idle();
        assertEquals(shown, list.getAdapter().getItemCount());
        assertTrue(row(main, "Gus's old raft") != null);
    }

    /**
     * M2: joining a topic from its page opens the publish screen for the content bound to it, a
     * book or a store zone, and the post carries that content.
     */
    @Test
    public void joiningATopicPostsAboutItsBoundContent() throws Exception {
        post(MessageJobsTest.otherUser("13800001493", "Dee"), "Our walk in the woods", "2");
        final Activity main = signIn("13800001406", "secret1");
        int me = StandInServer.get().accounts.get("13800001406").getInt("userId");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> showsText(main.getWindow().getDecorView(), "Outdoors")));
        RecyclerView bar = (RecyclerView) main.findViewById(R.id.rv_topic);
        String[] bound = {"Stars and Planets", "Nature"};
        for (int i = 0; i < bound.length; i++) {
            Thread.sleep(900);
            bar.getChildAt(i).findViewById(R.id.fl_topic).performClick();
            Activity topic = next(main);
            // The join button is enabled once the topic has loaded.
            assertTrue(waitFor(() -> topic.findViewById(R.id.tv_join).isEnabled()));
            topic.findViewById(R.id.tv_join).performClick();
            Activity publish = next(topic);
            assertTrue(publish instanceof BindPublishDynamicActivity);
            assertTrue(showsText(publish.getWindow().getDecorView(), bound[i]));
            shot(publish, "feed-bound-publish-" + i);
            // The words go after the topic's name, which the field keeps at its start.
            ((EditText) publish.findViewById(R.id.bet_dynamic_input)).append(" We read it together " + i);
            publish.findViewById(R.id.tv_publish).performClick();
            final String words = "We read it together " + i;
            assertTrue(waitFor(() -> feed(me).getJSONObject(0).getString("contentWord").endsWith(words)));
            JSONObject sent = feed(me).getJSONObject(0);
            assertEquals(i + 1, sent.getInt("bookContentType"));
            assertEquals(bound[i], sent.optString(i == 0 ? "contentBookName" : "contentZoneName"));
        }
    }

    /**
     * M1: the feed pins the most praised post on top, shows twenty posts, and loads the older
     * ones when scrolled to its end.
     */
    @Test
    public void theFeedPinsThePraisedAndLoadsMore() throws Exception {
        int hal = MessageJobsTest.otherUser("13800001496", "Hal");
        int ivy = MessageJobsTest.otherUser("13800001497", "Ivy");
        long praised = 0;
        for (int i = 1; i <= 22; i++) {
            long id = post(hal, "Hal's note " + i, "");
            praised = i == 3 ? id : praised;
        }
        call(ivy, "POST", URLS.DYNAMIC_PRAISE_URL, new JSONObject().put("dynamicId", praised));
        call(hal, "POST", URLS.DYNAMIC_PRAISE_URL, new JSONObject().put("dynamicId", praised));
        final Activity main = signIn("13800001406", "secret1");
        main.findViewById(R.id.tab_dream).performClick();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.xrv_dynamic);
        assertTrue(waitFor(() -> showsText(list, "Hal's note 22")));
        // The pinned post (with the other most praised ones) comes above the newest.
        int pinned = -1;
        int newest = -1;
        for (int position = 2; position < 7; position++) {
            View row = list.getLayoutManager().findViewByPosition(position);
            pinned = pinned < 0 && showsText(row, "Hal's note 3") ? position : pinned;
            newest = newest < 0 && showsText(row, "Hal's note 22") ? position : newest;
        }
        assertTrue(pinned >= 2 && newest > pinned);
        shot(main, "feed-pinned");

        final int shown = list.getAdapter().getItemCount();
        list.smoothScrollToPosition(shown - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > shown));
        // Below the newest twenty, notes 22 to 3, come notes 2 and 1.
        list.scrollToPosition(newest + 21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(showsText(list.getLayoutManager().findViewByPosition(newest + 21), "Hal's note 1"));
    }

    /** M3: another user's post, reported from the feed's menu with a reason, is recorded and leaves the feed. */
    @Test
    public void aReportedPostLeavesTheFeed() throws Exception {
        int kim = MessageJobsTest.otherUser("13800001491", "Kim");
        long id = post(kim, "Kim's odd post", "");
        final Activity main = signIn("13800001408", "secret1");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> row(main, "Kim's odd post") != null));
        row(main, "Kim's odd post").findViewById(R.id.iv_edit_list).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Thread.sleep(900);
        menu.getContentView().findViewById(R.id.btn_inform).performClick();
        Thread.sleep(900);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_opinion_reason).performClick();
        final int me = StandInServer.get().accounts.get("13800001408").getInt("userId");
        assertTrue(waitFor(() -> StandInServer.get().clients.get("user:" + me).has("reports")));
        assertTrue(StandInServer.get().clients.get("user:" + me).getJSONArray("reports").toString().contains("\"reportId\":" + id));
        assertTrue(waitFor(() -> row(main, "Kim's odd post") == null));
    }

    /**
     * M3: a post opened without a connection shows the retry; a praise tap does nothing and a
     * comment is kept for later, and the screen stays open.
     */
    @Test
    public void aPostOpenedOfflineKeepsACommentForLater() throws Exception {
        int cal = MessageJobsTest.otherUser("13800001492", "Cal");
        post(cal, "Cal naps without a line", "");
        final Activity main = signIn("13800001425", "secret1");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> row(main, "Cal naps without a line") != null));
        row(main, "Cal naps without a line").findViewById(R.id.ll_comment).performClick();
        ActivityController<DynamicDetailActivity> screen = Robolectric.buildActivity(
                DynamicDetailActivity.class, shadowOf(main).getNextStartedActivity());
        final Activity detail = screen.get();
        ConnectivityManager connectivity = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        screen.setup();
        AppDriver.idleFor(2100);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.load_failed).getVisibility());

        detail.findViewById(R.id.rl_dynamic_zan).performClick();
        Thread.sleep(900);
        detail.findViewById(R.id.rl_dynamic_comment).performClick();
        AppDriver.idle();
        MessageComment dialog = (MessageComment) ((FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("comment");
        type(dialog.inputEditText, "Said while offline");
        dialog.getDialog().findViewById(R.id.tv_send).performClick();
        AppDriver.idle();
        assertTrue(!detail.isFinishing());
        // Leaving the screen keeps the comment for the upload receivers.
        screen.pause().stop().destroy();
        assertTrue(TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE).contains("Said while offline"));
    }

    /** M3: a post whose comments fail to load (a server fault) leaves the loading view for the retry. */
    @Test
    public void aPostWhoseCommentsFailShowsTheRetry() throws Exception {
        int cal = MessageJobsTest.otherUser("13800001492", "Cal");
        long id = post(cal, "Cal's broken thread", "");
        StandInServer.get().onRaw(new java.net.URL(URLS.GET_DYNAMIC_COMMENT + id + "/comments").getPath(), exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        final Activity main = signIn("13800001426", "secret1");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> row(main, "Cal's broken thread") != null));
        row(main, "Cal's broken thread").findViewById(R.id.ll_comment).performClick();
        final Activity detail = next(main);
        assertTrue(waitFor(() -> detail.findViewById(R.id.load_failed).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, detail.findViewById(R.id.rl_loading).getVisibility());
    }

    /** M2, M5: a post in a topic, with one picked file that is no picture, is still sent. */
    @Test
    public void aTopicPostWithAnUnreadablePictureIsSent() throws Exception {
        File broken = File.createTempFile("broken", ".png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("no picture".getBytes());
        }
        MatrixCursor pictures = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED});
        pictures.addRow(new Object[] {broken.getPath(), broken.getName(), 100});
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY).cursor = pictures;
        post(MessageJobsTest.otherUser("13800001493", "Dee"), "Dee's walk in the woods", "2");
        final Activity main = signIn("13800001427", "secret1");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> showsText(main.getWindow().getDecorView(), "Outdoors")));
        ((RecyclerView) main.findViewById(R.id.rv_topic)).getChildAt(0).findViewById(R.id.fl_topic).performClick();
        final Activity topic = next(main);
        assertTrue(waitFor(() -> topic.findViewById(R.id.tv_join).isEnabled()));
        topic.findViewById(R.id.tv_join).performClick();
        Activity publish = next(topic);
        GridView photos = (GridView) publish.findViewById(R.id.gv_photo);
        photos.getChildAt(photos.getChildCount() - 1).findViewById(R.id.iv_item).performClick();
        final Activity picker = next(publish);
        final GridView grid = (GridView) picker.findViewById(R.id.mis_grid);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 2));
        grid.getChildAt(1).findViewById(R.id.checkmark).performClick();
        picker.findViewById(R.id.mis_commit).performClick();
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) publish.findViewById(R.id.bet_dynamic_input)).append(" A lost picture");
        Thread.sleep(900);
        publish.findViewById(R.id.tv_publish).performClick();
        assertTrue(publish.isFinishing());
    }

    /** M4: a delete from my posts that the server refuses is kept for later for that post only. */
    @Test
    public void aRefusedDeleteInMyPostsIsKeptForThatPost() throws Exception {
        final Activity main = signIn("13800001428", "secret1");
        final int me = StandInServer.get().accounts.get("13800001428").getInt("userId");
        post(me, "My old boat", "");
        long newer = post(me, "My new boat", "");
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.fl_my_dynamic).performClick();
        final Activity mine = next(main);
        assertTrue(waitFor(() -> row(mine, "My new boat") != null && row(mine, "My old boat") != null));
        // Gone from the server already (another device), so the screen's delete is refused.
        call(me, "DELETE", String.format(URLS.DELETE_DYNAMIC, newer), null);
        deleteRow(row(mine, "My new boat"));
        assertTrue(waitFor(() -> TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE).contains("My new boat")));
        assertTrue(!TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE).contains("My old boat"));
        assertTrue(myPosts(me).contains("My old boat"));
    }

    /** Puts count pictures into the device's media store. */
    static void putPictures(int count) throws Exception {
        MatrixCursor pictures = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED});
        for (int i = 0; i < count; i++) {
            File picture = File.createTempFile("picture" + i, ".png");
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff000000 | (i * 0x151515));
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            pictures.addRow(new Object[] {picture.getPath(), picture.getName(), 100 - i});
        }
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY).cursor = pictures;
    }

    /**
     * M5: the post's picture picker shows the device's pictures, previews one, takes up to its
     * maximum of 9 and refuses a tenth with its message; the picked pictures come back to the post.
     */
    @Test
    public void thePickerTakesUpToNinePictures() throws Exception {
        putPictures(10);
        Activity main = signIn("13800001405", "secret1");
        AppDriver.download(main, BOOK);
        main.findViewById(R.id.tab_dream).performClick();
        main.findViewById(R.id.iv_edit).performClick();
        Activity publish = next(main);
        GridView photos = (GridView) publish.findViewById(R.id.gv_photo);
        photos.getChildAt(photos.getChildCount() - 1).findViewById(R.id.iv_item).performClick();
        final Activity picker = next(publish);
        final GridView grid = (GridView) picker.findViewById(R.id.mis_grid);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 11));
        // The first cell is the camera; each picture's checkmark picks it.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PreviewDialog);
        ShadowDialog.getLatestDialog().dismiss();
        for (int i = 1; i <= 10; i++) {
            grid.getChildAt(i).findViewById(R.id.checkmark).performClick();
        }
        assertEquals(picker.getString(R.string.mis_msg_amount_limit, 9), ShadowToast.getTextOfLatestToast());
        // With nine picked, the camera tile refuses a tenth picture before the camera opens.
        ShadowToast.reset();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(picker.getString(R.string.mis_msg_amount_limit, 9), ShadowToast.getTextOfLatestToast());
        shot(picker, "feed-picker");
        picker.findViewById(R.id.mis_commit).performClick();
        assertEquals(9, shadowOf(picker).getResultIntent().getStringArrayListExtra("select_result").size());
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppDriver.idle();
        assertEquals(9, photos.getAdapter().getCount());

        // A post with these pictures and a topic, picked with the topic button, is sent once they are uploaded,
        // leads the feed and joins the topic.
        publish.findViewById(R.id.iv_add_topic).performClick();
        final Activity topics = next(publish);
        assertTrue(waitFor(() -> showsText(topics.getWindow().getDecorView(), "#Outdoors#")));
        View topic = AppDriver.findText(topics.getWindow().getDecorView(), "#Outdoors#");
        while (topic.getId() != R.id.topic_item) {
            topic = (View) topic.getParent();
        }
        topic.performClick();
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent,
                shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
        ((EditText) publish.findViewById(R.id.et_dynamic_input)).append(" Our drawings");
        shot(publish, "feed-publish-topic");
        Thread.sleep(900);
        publish.findViewById(R.id.rl_no_book).performClick();
        Activity books = next(publish);
        AppDriver.idle();
        ((RecyclerView) books.findViewById(R.id.rv_books)).getChildAt(0).performClick();
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent,
                shadowOf(books).getResultCode(), shadowOf(books).getResultIntent());
        Thread.sleep(900);
        publish.findViewById(R.id.tv_publish).performClick();
        int me = StandInServer.get().accounts.get("13800001405").getInt("userId");
        assertTrue(waitFor(() -> feed(me).length() > 0));
        JSONObject sent = feed(me).getJSONObject(0);
        assertEquals("#Outdoors# Our drawings", sent.getString("contentWord"));
        assertEquals("2", sent.getString("topicIds"));
        assertEquals(9, sent.getString("contentPic").split("/qiniu/").length - 1);
        assertTrue(waitFor(() -> showsText(main.getWindow().getDecorView(), "Our drawings")));
    }

    /** The device's media store, holding the pictures a test puts there. */
    public static class MediaStoreImages extends ContentProvider {
        Cursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
