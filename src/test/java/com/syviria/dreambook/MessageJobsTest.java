/*
 * Exercises the message screens from sign-in onward: letters, pushed notifications, comments and
 * praise, and a comment written while offline. otherUser and call set up the other side of each
 * exchange, reaching the server over HTTP as another user's device would. call also reads counts
 * and lists back, as the signed-in user or as the other one. Started activities, results and
 * broadcasts are taken from Robolectric's shadows and passed on by hand, since it records them
 * without delivering them. Each test signs in with its own phone number and creates its own other
 * users.
 */
package com.syviria.dreambook;

import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.signIn;
import static com.syviria.dreambook.AppDriver.type;
import static com.syviria.dreambook.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.syviria.dreambook.activity.CommentActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.activity.PraiseActivity;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreammoments.activity.DynamicDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kobjects.base64.Base64;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The message centre, push, letters, comments and offline uploads, driven from the program's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageJobsTest {

    /**
     * Runs once before any test in this class; otherUser, call and the signed-in screens all
     * depend on it.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** A user on another device, known to the server. */
    static int otherUser(String phone, String name) throws Exception {
        JSONObject account = StandInServer.get().accounts.get(phone);
        // A phone already held returns its first account's userId unchanged, and the name is used
        // only for a new account. A new userId is 9000 plus the number of accounts already held,
        // e.g. 9005 when five exist.
        if (account == null) {
            account = new JSONObject().put("userId", 9000 + StandInServer.get().accounts.size()).put("userNickName", name)
                    .put("userIcon", "").put("password", "other1");
            StandInServer.get().accounts.put(phone, account);
        }
        return account.getInt("userId");
    }

    /** Calls the server as the user uid's own device does, and returns the reply's Body, or null on an error code. */
    static String call(int uid, String method, String url, JSONObject body) throws Exception {
        // The key names the caller: its userId, a DEVICE- id made from it and osType 2, so the
        // server takes the call as coming from that user's own device.
        String key = new JSONObject().put("userId", uid).put("deviceId", "DEVICE-" + uid).put("osType", 2).toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(URLS.route(url)).openConnection();
        connection.setRequestMethod(method);
        // Encoded by ResponseDecoder.encode and Base64, with CR and LF removed so the header value
        // is one line.
        connection.setRequestProperty("mxr-key", Base64.encode(ResponseDecoder.encode(key, true)).replaceAll("[\r\n]", ""));
        // Only a non-null body makes the call send output, encoded with encodeParam, so a GET
        // passes null.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(ResponseDecoder.encodeParam(body.toString(), true).getBytes("UTF-8"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws for an HTTP error status, so only a reply read in full reaches the
        // parsing below. read returns -1 at the end, which ends the loop.
        try (InputStream in = connection.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        JSONObject reply = new JSONObject(out.toString("UTF-8"));
        // The reply is a JSON envelope. A nonzero Header.ErrCode gives null; otherwise Body is
        // decoded by ResponseDecoder.decode and returned as text that callers parse as an object
        // or an array.
        return reply.getJSONObject("Header").getInt("ErrCode") != 0 ? null : ResponseDecoder.decode(reply.getString("Body"));
    }

    /**
     * C1, C2: a picture that another user shares reaches the logged-in user's letters, through the
     * "me" tab's letters row; the chat shows it, marks it read, and a text reply reaches the other
     * user, unread for him; of two letters sent, the one deleted from its menu is the one gone.
     */
    @Test
    public void aLetterReachesItsReceiverAndIsMarkedRead() throws Exception {
        Activity main = signIn("13800001301", "secret1");
        int me = StandInServer.get().accounts.get("13800001301").getInt("userId");
        int bea = otherUser("13800001391", "Bea");
        // Bea's image letter is on the server before any screen opens, so this user's unread count
        // is 1.
        call(bea, "POST", URLS.SHARE_IMAGE_TO_LETTER, new JSONObject().put("senderId", bea).put("receiverId", me)
                .put("contentType", "image").put("content", URLS.LETTER_IMAGE_URL + "bea-1.png"));
        assertEquals(1, new JSONObject(call(me, "GET", URLS.NOTIFICATION_COUNT + "?userId="
                + ResponseDecoder.encodeParam(me + "", true), null)).getInt("msgCount"));

        // The me tab's letters row opens the message centre, which shows Bea's name once her
        // conversation has loaded.
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.fl_msg_remind).performClick();
        final NewMessageCenterActivity centre = (NewMessageCenterActivity) next(main);
        assertTrue(waitFor(() -> showsText(centre.getWindow().getDecorView(), "Bea")));
        shot(centre, "message-centre-letters");
        RecyclerView letters = (RecyclerView) centre.findViewById(R.id.slv_msg_collection_list);
        // Opening the first conversation opens the chat. Once the chat holds the one image letter,
        // the server's unread count must be 0, so opening it marked the letter read.
        letters.getChildAt(0).findViewById(R.id.front_view).performClick();
        final Activity chat = next(centre);
        final RecyclerView contents = (RecyclerView) chat.findViewById(R.id.listview);
        assertTrue(waitFor(() -> contents.getAdapter() != null && contents.getAdapter().getItemCount() == 1));
        assertEquals(0, new JSONObject(call(me, "GET", URLS.NOTIFICATION_COUNT + "?userId="
                + ResponseDecoder.encodeParam(me + "", true), null)).getInt("msgCount"));

        type(chat.findViewById(R.id.et_sendmessage), "Thank you Bea");
        chat.findViewById(R.id.btn_private_letter_reply).performClick();
        // A reply shows as the second item only after its send completes.
        assertTrue(waitFor(() -> contents.getAdapter().getItemCount() == 2));
        shot(chat, "letter-chat");
        // The long-press menu on the sent letter copies it, then deletes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The long press registers the context menu. Each choice is then handed straight to
        // onContextItemSelected as a RoboMenuItem with the item's id.
        contents.getLayoutManager().findViewByPosition(1).findViewById(R.id.tv_chatcontent).performLongClick();
        chat.onContextItemSelected(new RoboMenuItem(R.id.action_copy));
        assertEquals("Thank you Bea", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        chat.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the confirmed delete, the chat holds only the image letter again. Bea's list shows
        // [image] as latest, so the reply is gone on the server too.
        assertTrue(waitFor(() -> contents.getAdapter().getItemCount() == 1));
        assertEquals("[image]", new JSONArray(call(bea, "GET", URLS.PRIVATE_LETTER_LIST + "/1", null))
                .getJSONObject(0).getString("lastestContent"));
        // Two more replies follow: the first is deleted later, and the second must stay as both
        // the shown letter and the server's latest.
        type(chat.findViewById(R.id.et_sendmessage), "Thank you Bea");
        chat.findViewById(R.id.btn_private_letter_reply).performClick();
        assertTrue(waitFor(() -> contents.getAdapter().getItemCount() == 2));
        // A second letter follows; deleting the first deletes the first on the server, not the last sent.
        Thread.sleep(900); // the send button takes one tap each 800 ms
        type(chat.findViewById(R.id.et_sendmessage), "See you soon");
        chat.findViewById(R.id.btn_private_letter_reply).performClick();
        assertTrue(waitFor(() -> contents.getAdapter().getItemCount() == 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Position 0 is the image letter, so position 1 is now the first of the two replies;
        // deleting it leaves the image and See you soon.
        contents.getLayoutManager().findViewByPosition(1).findViewById(R.id.tv_chatcontent).performLongClick();
        chat.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> contents.getAdapter().getItemCount() == 2
                && showsText(chat.getWindow().getDecorView(), "See you soon")));
        assertEquals("See you soon", new JSONArray(call(bea, "GET", URLS.PRIVATE_LETTER_LIST + "/1", null))
                .getJSONObject(0).getString("lastestContent"));
        // The chat hands its letters back to the list in its result, as a parcel would carry them.
        chat.onBackPressed();
        // Writing the result intent to a Parcel and reading it back checks that the letters it
        // carries survive parcelling.
        Parcel parcel = Parcel.obtain();
        shadowOf(chat).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        shadowOf(centre).receiveResult(shadowOf(centre).getNextStartedActivityForResult().intent,
                shadowOf(chat).getResultCode(), Intent.CREATOR.createFromParcel(parcel));
        // The centre shows See you soon from the returned letters. For Bea it is her latest letter
        // and her one unread letter, the only reply left of the three sent.
        assertTrue(waitFor(() -> showsText(centre.getWindow().getDecorView(), "See you soon")));
        JSONArray beasLetters = new JSONArray(call(bea, "GET", URLS.PRIVATE_LETTER_LIST + "/1", null));
        assertEquals("See you soon", beasLetters.getJSONObject(0).getString("lastestContent"));
        assertEquals(1, new JSONObject(call(bea, "GET", URLS.NOTIFICATION_COUNT + "?userId="
                + ResponseDecoder.encodeParam(bea + "", true), null)).getInt("msgCount"));
    }

    /** C1: opening a pushed notification opens the message centre on the tab of its messageType. */
    @Test
    public void eachPushedMessageTypeOpensItsTab() throws Exception {
        // The tab expected for each type is its index here: 0, 1 and 2 in this order.
        String[] types = {"private-message", "comment-message", "notice-message"};
        for (int tab = 0; tab < types.length; tab++) {
            // The SDK's broadcast when the user opens a notification.
            Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("messageType", types[tab]).toString());
            // The app's receiver handles the broadcast; the activity it starts is only recorded
            // and is read from the application's shadow.
            RuntimeEnvironment.getApplication().sendBroadcast(opened);
            AppDriver.idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(NewMessageCenterActivity.class.getName(), started.getComponent().getClassName());
            // The recorded intent is built into a real activity, so its extras decide the
            // ViewPager's current item.
            Activity centre = org.robolectric.Robolectric.buildActivity(NewMessageCenterActivity.class, started).setup().get();
            assertEquals(tab, ((ViewPager) centre.findViewById(R.id.viewpager_content)).getCurrentItem());
            shot(centre, "message-centre-tab-" + tab);
        }
    }

    /**
     * C5: a comment written with no network is kept, and sent once when the network comes back,
     * however often the change is told.
     */
    @Test
    public void anOfflineCommentIsSentOnceWhenTheNetworkReturns() throws Exception {
        int dan = otherUser("13800001393", "Dan");
        // Dan posts first, so the feed has a post to comment on; its dynamicId keys the comment
        // queries below.
        final long id = new JSONObject(call(dan, "POST", URLS.PUBLISH_DYNAMIC_URL,
                new JSONObject().put("contentWord", "Dan flies a kite"))).getLong("dynamicId");
        final Activity main = signIn("13800001303", "secret1");
        final int me = StandInServer.get().accounts.get("13800001303").getInt("userId");
        main.findViewById(R.id.tab_dream).performClick();
        assertTrue(waitFor(() -> showsText(main.getWindow().getDecorView(), "Dan flies a kite")));
        View row = AppDriver.findText(main.getWindow().getDecorView(), "Dan flies a kite");
        // Climbs from the post's text to the list row, the view whose parent is the RecyclerView,
        // so the comment button found in it belongs to this post.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.ll_comment).performClick();
        // Built with an ActivityController, so the screen can be destroyed later while its comment
        // waits for the network.
        ActivityController<DynamicDetailActivity> screen = org.robolectric.Robolectric.buildActivity(
                DynamicDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        final Activity detail = screen.get();
        assertTrue(waitFor(() -> showsText(detail.getWindow().getDecorView(), "Dan flies a kite")));

        // Robolectric keeps the network state per context: the screen's goes off, and comes back
        // with the application's, which the receivers read.
        ConnectivityManager connectivity = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The networks reported now are kept in online. Each is set to disconnected in place, and
        // the kept infos are put back later.
        NetworkInfo[] online = connectivity.getAllNetworkInfo();
        for (NetworkInfo info : online) {
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        detail.findViewById(R.id.rl_dynamic_comment).performClick();
        AppDriver.idle();
        MessageComment dialog = (MessageComment) ((FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("comment");
        type(dialog.inputEditText, "Kept for later");
        dialog.getDialog().findViewById(R.id.tv_send).performClick();
        // The comment shows on screen at once, yet the server's total for the post stays 0 while
        // offline.
        assertTrue(waitFor(() -> showsText(detail.getWindow().getDecorView(), "Kept for later")));
        final String comments = URLS.GET_DYNAMIC_COMMENT + id + "/comments?uid=" + ResponseDecoder.encodeParam(me + "", true);
        assertEquals(0, new JSONObject(call(me, "GET", comments, null)).getJSONObject("comments").getInt("total"));

        // Leaving the screen keeps the comment for the upload receivers.
        screen.pause().stop().destroy();
        // Each original info is put back, so the connection is restored before the broadcasts
        // announce it.
        for (NetworkInfo info : online) {
            shadowOf(connectivity).setNetworkInfo(info.getType(), info);
        }
        // Announced twice, so the checks below can show the kept comment is sent once, not once
        // per broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> new JSONObject(call(me, "GET", comments, null)).getJSONObject("comments").getInt("total") > 0));
        // After the first send is seen, another second of real time and an idle give any repeated
        // send the chance to land. The total must still be exactly 1 and hold the kept text.
        Thread.sleep(1000);
        AppDriver.idle();
        JSONObject sent = new JSONObject(call(me, "GET", comments, null)).getJSONObject("comments");
        assertEquals(1, sent.getInt("total"));
        assertEquals("Kept for later", sent.getJSONArray("list").getJSONObject(0).getString("content"));
    }

    /**
     * C1: praise and a comment that another user gives my post are counted on the "me" tab's
     * notices row, whose page shows both counts and opens the comments on me, which list the
     * comment with the post it answers; the comment is listed on the message centre's replies tab.
     */
    @Test
    public void praiseAndRepliesAreCountedAndListed() throws Exception {
        int eve = otherUser("13800001394", "Eve");
        Activity main = signIn("13800001304", "secret1");
        int me = StandInServer.get().accounts.get("13800001304").getInt("userId");
        long post = FeedJobsTest.post(me, "Our new kite", "");
        // Eve praises this user's new post and comments on it through the server before the app
        // reads any counts.
        call(eve, "POST", URLS.DYNAMIC_PRAISE_URL, new JSONObject().put("dynamicId", post));
        call(eve, "POST", URLS.PUBLISH_DYNAMIC_COMMENT, new JSONObject().put("dyId", post).put("content", "Nice kite"));

        // main becomes the activity that launchLaterRun returns, and the taps below go to that
        // screen.
        main = AppDriver.launchLaterRun();
        main.findViewById(R.id.tab_me).performClick();
        final Activity shown = main;
        // The notices row shows 2: one praise plus one comment.
        assertTrue(waitFor(() -> showsText(shown.findViewById(R.id.fl_red), "2")));
        main.findViewById(R.id.fl_notification).performClick();
        final Activity counts = next(main);
        // The counts page splits the 2 into one comment and one praise.
        assertEquals("1", ((TextView) counts.findViewById(R.id.tv_comment_count)).getText().toString());
        assertEquals("1", ((TextView) counts.findViewById(R.id.tv_praise_count)).getText().toString());
        shot(counts, "message-notification-counts");
        counts.findViewById(R.id.rl_comment).performClick();
        final Activity comments = next(counts);
        assertTrue(comments instanceof CommentActivity);
        // The comments on me list Eve's comment together with the text of the post it answers.
        assertTrue(waitFor(() -> showsText(comments.getWindow().getDecorView(), "Nice kite")
                && showsText(comments.getWindow().getDecorView(), "Our new kite")));
        shot(comments, "message-comments-on-me");

        // The tab takes one tap each 800 ms.
        Thread.sleep(900);
        main.findViewById(R.id.fl_msg_remind).performClick();
        final NewMessageCenterActivity centre = (NewMessageCenterActivity) next(main);
        ((ViewPager) centre.findViewById(R.id.viewpager_content)).setCurrentItem(1);
        assertTrue(waitFor(() -> showsText(centre.getWindow().getDecorView(), "Nice kite")));
        shot(centre, "message-centre-replies");
        // After the centre lists the reply, the server's unread count for this user is 0.
        assertEquals(0, new JSONObject(call(me, "GET", URLS.NOTIFICATION_COUNT + "?userId="
                + ResponseDecoder.encodeParam(me + "", true), null)).getInt("msgCount"));
    }

    /** A page of praise that fails, by the server's error reply or by the network, is asked for again. */
    @Test
    public void aFailedPageOfPraiseIsAskedAgain() throws Exception {
        final int[] calls = {0};
        // calls[0] counts page-2 requests only, since && skips the increment for page 1. The first
        // page-2 request (0 to 1) gets a 500 reply, and the second (1 to 2) throws. The third (2
        // to 3) succeeds.
        StandInServer.get().on(URLS.GET_PRAISE, call -> {
            int page = Integer.parseInt(call.cipherParam("pageNo"));
            if (page == 2 && calls[0]++ == 0) {
                throw new StandInServer.Failure(500, "busy");
            } else if (page == 2 && calls[0] == 2) {
                throw new IllegalStateException("the network drops it");
            }
            JSONArray list = new JSONArray();
            // Page n holds items 10n-9 to 10n, capped at 11: page 1 gives Fan1 to Fan10 with
            // hasNextPage 1, and page 2 gives only Fan11 and ends the list.
            for (int i = page * 10 - 9; i <= Math.min(page * 10, 11); i++) {
                list.put(new JSONObject().put("contentId", i).put("priseUserName", "Fan" + i));
            }
            return new JSONObject().put("hasNextPage", page == 1 ? 1 : 0).put("dataList", list);
        });
        // PraiseActivity is set up on its own, without a sign-in, and loads page 1 itself.
        PraiseActivity praise = Robolectric.setupActivity(PraiseActivity.class);
        RecyclerView list = (RecyclerView) praise.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> showsText(list, "Fan1")));
        // Fan11 is only on page 2, so it shows only if page 2 is asked for again after both
        // failures.
        assertTrue(BookstoreJobsTest.loadMore(list, "Fan11"));
    }

    /**
     * C1, C3: a book-audit notice pushed to the app sets its book's state and is listed on the
     * notices tab, whose row opens the notice's page, where it is praised; a reply there to another
     * user's comment is listed in his comments on him.
     */
    @Test
    public void aPushedAuditNoticeIsListedAndItsPagePraised() throws Exception {
        Activity main = signIn("13800001305", "secret1");
        int me = StandInServer.get().accounts.get("13800001305").getInt("userId");
        String guid = "B0000000-0000-0000-0000-000000000003";
        // The book is downloaded first, so the pushed notice has a local book row whose state it
        // can set.
        AppDriver.download(main, guid);
        // The SDK's broadcast when a notification arrives; a "v1" page keeps its praise on the screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(JPushInterface.EXTRA_ALERT, "Your book was checked")
                .putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("messageType", "notice-message")
                        .put("bookGuid", guid).put("AuditResult", "2").put("messageId", "77")
                        .put("messageTitle", "Book check").put("messageContent", "Your book needs changes")
                        .put("messageUrl", URLS.BASIC_URL + "/html/notice/77_v1.html?contentid=77").toString()));
        AppDriver.idle();
        // After the received broadcast is handled, the book's load state is -4 for this notice's
        // AuditResult.
        assertEquals(-4, DatabaseHelper.getInstance(main).getBookByGuid(guid).getLoadState());

        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.fl_msg_remind).performClick();
        final NewMessageCenterActivity centre = (NewMessageCenterActivity) next(main);
        ((ViewPager) centre.findViewById(R.id.viewpager_content)).setCurrentItem(2);
        // Page 2 of the centre is the notices tab, which lists the pushed notice's content.
        assertTrue(waitFor(() -> showsText(centre.getWindow().getDecorView(), "Your book needs changes")));
        shot(centre, "message-centre-notices");
        View row = AppDriver.findText(centre.getWindow().getDecorView(), "Your book needs changes");
        // Climbs from the notice text to the row view with id front_view, whose click opens the
        // notice's page.
        while (row.getId() != R.id.front_view) {
            row = (View) row.getParent();
        }
        row.performClick();
        final Activity page = next(centre);
        final TextView praises = (TextView) page.findViewById(R.id.tv_icon_news_praise);
        // Before any praise, the count is shown with no text.
        assertTrue(waitFor(() -> praises.isShown() && praises.getText().toString().isEmpty()));
        // Waits 900 ms of real time before the praise tap, as the throttled taps elsewhere in this
        // class do.
        Thread.sleep(900);
        page.findViewById(R.id.iv_praise).performClick();
        assertTrue(waitFor(() -> praises.getText().toString().equals("1")));
        shot(page, "message-notice-page");
        // The server's reply info for notice 77 now counts that one praise.
        assertEquals(1, new JSONObject(call(me, "GET", URLS.COMMENT_REPLY_INFO + "/77", null)).getInt("praiseCount"));

        // The page's reply link (its COMMENT bridge) under Joy's comment opens the comment box; the reply reaches the notice.
        int joy = otherUser("13800001395", "Joy");
        // Joy's reply gives the notice a comment to answer; the bridge call below names Joy as the
        // one replied to.
        call(joy, "POST", URLS.REPLY_MESSAGE, new JSONObject().put("messageId", "77").put("replyContent", "Mine too"));
        // The page's JavaScript interface named COMMENT is taken from the WebView's shadow and
        // called directly, as the page's script would call it. It gets this user, notice 77, and
        // Joy's id and name.
        WebView web = (WebView) page.findViewById(R.id.wv_ack_msg_content);
        ((MessagePushContentActivity.JsComment) shadowOf(web).getJavascriptInterface("COMMENT"))
                .showCommentInputBox(me, 77, joy, "Joy");
        AppDriver.idle();
        MessageComment box = (MessageComment) ((FragmentActivity) page).getSupportFragmentManager().findFragmentByTag("comment");
        type(box.inputEditText, "Changed it");
        box.getDialog().findViewById(R.id.tv_send).performClick();
        // commentCount 2 counts Joy's reply and this one.
        assertTrue(waitFor(() -> new JSONObject(call(me, "GET", URLS.COMMENT_REPLY_INFO + "/77", null)).getInt("commentCount") == 2));
        // The first entry of Joy's comments, asked for with type 1, pairs this reply with Joy's
        // own comment as its content.
        JSONObject onJoy = new JSONObject(call(joy, "POST", URLS.GET_COMMENT, new JSONObject().put("type", 1)))
                .getJSONArray("dataList").getJSONObject(0);
        assertEquals("Changed it", onJoy.getString("replyContent"));
        assertEquals("Mine too", onJoy.getString("content"));

        // A link on the page to another site opens in the browser, away from the page's bridges.
        String shown = shadowOf(web).getLastLoadedUrl();
        // A true return means the WebView does not load the link itself. An activity is started
        // with the URL as its data, and the last loaded URL is still the notice page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/x"));
        assertEquals("https://elsewhere.example/x", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(shown, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * C4: my comments from the "me" tab list what I wrote on two posts; one opens its post, the
     * other, deleted from its menu, is gone from the list and from its post.
     */
    @Test
    public void myCommentsAreListedOpenedAndDeleted() throws Exception {
        int fay = otherUser("13800001396", "Fay");
        // Each of Fay's two posts gets one comment from this user through the server, so the list
        // has two rows with known text.
        long garden = FeedJobsTest.post(fay, "Fay's garden", "");
        long pond = FeedJobsTest.post(fay, "Fay's pond", "");
        final Activity main = signIn("13800001306", "secret1");
        final int me = StandInServer.get().accounts.get("13800001306").getInt("userId");
        call(me, "POST", URLS.PUBLISH_DYNAMIC_COMMENT, new JSONObject().put("dyId", garden).put("content", "Lovely roses"));
        call(me, "POST", URLS.PUBLISH_DYNAMIC_COMMENT, new JSONObject().put("dyId", pond).put("content", "Any frogs?"));

        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.fl_my_comment).performClick();
        final Activity mine = next(main);
        assertTrue(waitFor(() -> showsText(mine.getWindow().getDecorView(), "Lovely roses")
                && showsText(mine.getWindow().getDecorView(), "Any frogs?")));
        shot(mine, "message-my-comments");
        View row = AppDriver.findText(mine.getWindow().getDecorView(), "Lovely roses");
        while (row.getId() != R.id.front_view) {
            row = (View) row.getParent();
        }
        // A row's front view opens a popup of actions; ll_content_look opens the comment's post,
        // whose dynamicId must be the garden post's.
        row.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_content_look).performClick();
        Activity post = next(mine);
        assertTrue(post instanceof DynamicDetailActivity);
        assertEquals(garden, post.getIntent().getLongExtra("dynamicId", 0));

        row = AppDriver.findText(mine.getWindow().getDecorView(), "Any frogs?");
        while (row.getId() != R.id.front_view) {
            row = (View) row.getParent();
        }
        // The second row's popup deletes it: the row leaves the list, the pond post's total on the
        // server drops to 0, and the garden comment stays listed.
        row.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_content_delete).performClick();
        assertTrue(waitFor(() -> !showsText(mine.getWindow().getDecorView(), "Any frogs?")));
        assertEquals(0, new JSONObject(call(me, "GET", URLS.GET_DYNAMIC_COMMENT + pond + "/comments?uid="
                + ResponseDecoder.encodeParam(me + "", true), null)).getJSONObject("comments").getInt("total"));
        assertTrue(showsText(mine.getWindow().getDecorView(), "Lovely roses"));
    }

    /**
     * C4: a post deleted by its author, reached from my comment's post through its topic, leaves
     * that comment in place, on the list and on the server; my comment's own post, deleted and
     * opened, takes the comment from the list.
     */
    @Test
    public void aDeletedPostTakesOnlyTheCommentOnIt() throws Exception {
        int hugh = otherUser("13800001387", "Hugh");
        // Both of Hugh's posts carry the topic #Outdoors#, so the topic page reached from the kite
        // post also lists the sunk boat post.
        long kite = FeedJobsTest.post(hugh, "Hugh's kite #Outdoors#", "2");
        long sunk = FeedJobsTest.post(hugh, "Hugh's sunk boat #Outdoors#", "2");
        final Activity main = signIn("13800001347", "secret1");
        final int me = StandInServer.get().accounts.get("13800001347").getInt("userId");
        call(me, "POST", URLS.PUBLISH_DYNAMIC_COMMENT, new JSONObject().put("dyId", kite).put("content", "Fly high"));
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.fl_my_comment).performClick();
        final Activity mine = next(main);
        assertTrue(waitFor(() -> showsText(mine.getWindow().getDecorView(), "Fly high")));
        final RecyclerView list = (RecyclerView) mine.findViewById(R.id.lv_my_comment_list);
        // The row count is kept, to show later that coming back from a deleted post that is not
        // the comment's own removes no row.
        final int shown = list.getAdapter().getItemCount();
        View row = AppDriver.findText(mine.getWindow().getDecorView(), "Fly high");
        while (row.getId() != R.id.front_view) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_content_look).performClick();
        final Activity post = next(mine);
        assertTrue(waitFor(() -> showsText(post.getWindow().getDecorView(), "Hugh's kite")));
        // The topic in the post's words opens its page.
        TextView words = AppDriver.findText(post.getWindow().getDecorView(), "Hugh's kite");
        ((Spanned) words.getText()).getSpans(0, words.length(), ClickableSpan.class)[0].onClick(words);
        final Activity topic = next(post);
        assertTrue(waitFor(() -> showsText(topic.getWindow().getDecorView(), "Hugh's sunk boat")));
        // The sunk post is deleted on the server only after the topic page lists it, so the app
        // learns of it when it opens the post.
        call(hugh, "DELETE", String.format(URLS.DELETE_DYNAMIC, sunk), null);
        View sunkRow = AppDriver.findText(topic.getWindow().getDecorView(), "Hugh's sunk boat");
        while (!(sunkRow.getParent() instanceof RecyclerView)) {
            sunkRow = (View) sunkRow.getParent();
        }
        sunkRow.findViewById(R.id.ll_comment).performClick();
        final Activity gone = next(topic);
        // The detail screen for the deleted post shows its rl_no_dynamic view.
        assertTrue(waitFor(() -> gone.findViewById(R.id.rl_no_dynamic).getVisibility() == View.VISIBLE));
        shadowOf(gone).clickMenuItem(android.R.id.home);
        shadowOf(post).clickMenuItem(android.R.id.home);
        AppDriver.idle();
        // Back from both screens, the list keeps its row count and the kite comment, and the
        // server still counts that comment.
        assertEquals(shown, list.getAdapter().getItemCount());
        assertTrue(showsText(mine.getWindow().getDecorView(), "Fly high"));
        assertEquals(1, new JSONObject(call(me, "GET", URLS.GET_DYNAMIC_COMMENT + kite + "/comments?uid="
                + ResponseDecoder.encodeParam(me + "", true), null)).getJSONObject("comments").getInt("total"));

        // Now the comment's own post is deleted. After 900 ms, the same row is opened again
        // through its popup.
        call(hugh, "DELETE", String.format(URLS.DELETE_DYNAMIC, kite), null);
        Thread.sleep(900);
        row.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_content_look).performClick();
        final Activity kiteGone = next(mine);
        assertTrue(waitFor(() -> kiteGone.findViewById(R.id.rl_no_dynamic).getVisibility() == View.VISIBLE));
        shadowOf(kiteGone).clickMenuItem(android.R.id.home);
        // Coming back from its missing post takes the comment off the list.
        assertTrue(waitFor(() -> !showsText(mine.getWindow().getDecorView(), "Fly high")));
    }

    /**
     * C2, M5: a picture picked in the chat is uploaded and sent as a letter, which the other user
     * gets with the picture's address, served by the upload host.
     */
    @Test
    public void aPictureLetterIsUploadedAndSent() throws Exception {
        // Two pictures are put in place for the picker, whose grid must then hold three cells.
        FeedJobsTest.putPictures(2);
        Activity main = signIn("13800001307", "secret1");
        int me = StandInServer.get().accounts.get("13800001307").getInt("userId");
        int gus = otherUser("13800001397", "Gus");
        // Gus's image letter creates the conversation that the centre lists and the chat opens on.
        call(gus, "POST", URLS.SHARE_IMAGE_TO_LETTER, new JSONObject().put("senderId", gus).put("receiverId", me)
                .put("contentType", "image").put("content", URLS.LETTER_IMAGE_URL + "gus-1.png"));
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.fl_msg_remind).performClick();
        final NewMessageCenterActivity centre = (NewMessageCenterActivity) next(main);
        assertTrue(waitFor(() -> showsText(centre.getWindow().getDecorView(), "Gus")));
        ((RecyclerView) centre.findViewById(R.id.slv_msg_collection_list)).getChildAt(0).findViewById(R.id.front_view).performClick();
        final Activity chat = next(centre);
        final RecyclerView contents = (RecyclerView) chat.findViewById(R.id.listview);
        assertTrue(waitFor(() -> contents.getAdapter() != null && contents.getAdapter().getItemCount() == 1));

        // The chat opens the picker for a result. The second cell is ticked and committed, and the
        // picker's result is handed back to the chat by hand.
        chat.findViewById(R.id.btn_image_reply).performClick();
        final Activity picker = next(chat);
        final GridView grid = (GridView) picker.findViewById(R.id.mis_grid);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 3));
        grid.getChildAt(1).findViewById(R.id.checkmark).performClick();
        picker.findViewById(R.id.mis_commit).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The sent picture shows as [image] in Gus's list and as the chat's second item.
        assertTrue(waitFor(() -> call(gus, "GET", URLS.PRIVATE_LETTER_LIST + "/1", null).contains("[image]")
                && contents.getAdapter().getItemCount() == 2));
        // Page 1, size 10, of Gus's first conversation, each parameter encoded with encodeParam.
        // The first entry's replyContent is itself a JSON array whose first element's
        // messageContent is the picture's address.
        JSONObject page = new JSONObject(call(gus, "GET", URLS.PRIVATE_LETTER_CONTENT_PAGE + "?messageListId="
                + ResponseDecoder.encodeParam(new JSONArray(call(gus, "GET", URLS.PRIVATE_LETTER_LIST + "/1", null))
                .getJSONObject(0).getString("messageListID"), true) + "&pageNo=" + ResponseDecoder.encodeParam("1", true)
                + "&pageSize=" + ResponseDecoder.encodeParam("10", true), null));
        String picture = new JSONArray(page.getJSONArray("dataList").getJSONObject(0).getString("replyContent"))
                .getJSONObject(0).getString("messageContent");
        HttpURLConnection served = (HttpURLConnection) new URL(URLS.route(picture)).openConnection();
        // A 200 for the address, fetched through URLS.route, shows the upload host serves the
        // picture.
        assertEquals(200, served.getResponseCode());
        shot(chat, "letter-chat-picture");
        // The long-press menu saves the picture, and recognises it on the scan screen.
        contents.getLayoutManager().findViewByPosition(1).findViewById(R.id.iv_chatcontent).performLongClick();
        chat.onContextItemSelected(new RoboMenuItem(R.id.action_save_picture));
        // The saved file is named by the address's last path segment, e.g. a/b/c.png gives c.png.
        // It goes under LetterImages, and the scan screen gets the same name under
        // DiscriminateImages.
        final String name = picture.substring(picture.lastIndexOf('/') + 1);
        assertTrue(waitFor(() -> new File(MXRConstant.IMAGE_ROOT_PATH + "LetterImages", name).length() > 0));
        chat.onContextItemSelected(new RoboMenuItem(R.id.action_discriminate_picture));
        // Recognising the picture starts ScanActivity after looper work runs, so the started
        // intent is polled for.
        assertTrue(waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));
        Intent scan = shadowOf(chat).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(new File(MXRConstant.IMAGE_ROOT_PATH + "DiscriminateImages", name).getAbsolutePath(),
                scan.getStringExtra("private_letter_image_path"));

        // Deleting the conversation takes it from my letters only.
        Thread.sleep(900);
        // Once confirmed, deleting the conversation closes the chat. My list becomes empty, while
        // Gus keeps his one conversation.
        chat.findViewById(R.id.tv_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(chat::isFinishing));
        assertEquals("[]", call(me, "GET", URLS.PRIVATE_LETTER_LIST + "/1", null));
        assertEquals(1, new JSONArray(call(gus, "GET", URLS.PRIVATE_LETTER_LIST + "/1", null)).length());
    }

    /**
     * C2: the quiz's help button shares a picture of the question; the share panel's letters
     * entry lists the friends, and the picture goes to the one chosen as a letter.
     */
    @Test
    public void aPictureIsSharedToAFriendByLetter() throws Exception {
        // Hal is created on the server before the friends list loads.
        int hal = otherUser("13800001398", "Hal");
        Activity main = signIn("13800001308", "secret1");
        // The quiz, as its question list or a letter's quiz picture opens it.
        final Activity exam = org.robolectric.Robolectric.buildActivity(ExamActivity.class,
                new Intent(main, ExamActivity.class).putExtra("qaId", 1)).setup().get();
        // Built with qaId 1, the quiz shows the seed question first.
        assertTrue(waitFor(() -> showsText(exam.getWindow().getDecorView(), "What does a seed need to grow?")));
        exam.findViewById(R.id.help_btn).performClick();
        // The share panel appears after looper delays, so each poll advances the clock 500 ms
        // until the latest dialog is an AlertDialog.
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        }));
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.List<CharSequence> items = java.util.Arrays.asList(shadowOf(panel).getItems());
        // The letters entry is picked by its text, the message_tab_letter string, not by a fixed
        // index.
        shadowOf(panel).clickOnItem(items.indexOf(exam.getString(R.string.message_tab_letter)));
        final Activity friends = next(exam);
        assertTrue(waitFor(() -> showsText(friends.getWindow().getDecorView(), "Hal")));
        shot(friends, "letter-friends");
        View row = AppDriver.findText(friends.getWindow().getDecorView(), "Hal");
        // Climbs from Hal's name to the row's front_view, whose click asks for confirmation.
        while (row.getId() != R.id.front_view) {
            row = (View) row.getParent();
        }
        row.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The friends screen finishes and a chat to Hal opens, whose receiver_id is Hal's userId.
        assertTrue(waitFor(friends::isFinishing));
        final Activity chat = next(friends);
        assertEquals(hal, chat.getIntent().getIntExtra("receiver_id", 0));
        // Hal's list then holds the shared picture as [image].
        assertTrue(waitFor(() -> call(hal, "GET", URLS.PRIVATE_LETTER_LIST + "/1", null).contains("[image]")));
        shot(chat, "letter-chat-shared");
    }
}
