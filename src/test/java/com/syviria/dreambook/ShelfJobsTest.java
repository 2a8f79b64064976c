/*
 * Robolectric tests that drive the app's screens by clicks against StandInServer, which the class
 * starts once before any test, and check the outcome in the app's database, in the files under
 * each book's app path, in toasts and in the server's per-client state. Each test launches the
 * app, moves between tabs by clicking them, and polls with waitFor until the UI or the database
 * catches up. Small helpers find fragments by tag, locate a shelf tile by climbing from its text
 * to the ancestor tagged with a Book, and confirm whatever MaterialDialog is showing. Two tests
 * change data that the server serves and put it back in a finally block so later tests see it
 * unchanged.
 */
package com.syviria.dreambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syviria.dreambook.AppDriver.download;
import static com.syviria.dreambook.AppDriver.downloadBook;
import static com.syviria.dreambook.AppDriver.downloadByScan;
import static com.syviria.dreambook.AppDriver.findText;
import static com.syviria.dreambook.AppDriver.idle;
import static com.syviria.dreambook.AppDriver.launchLaterRun;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloads, the shelf and the "me" tab as a user meets them. Another test gets a downloaded book
 * through AppDriver.downloadBook(main, guid), which drives the same download path as here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShelfJobsTest {

    @BeforeClass
    public static void startServer() {
        // Starting once per class lets every test read the same catalogue and client state through
        // StandInServer.get().
        StandInServer.start();
    }

    /**
     * One book from its store page's download button, another from the scan button: each ends on
     * the shelf with its files unzipped, newest first, and the store page's download is reported.
     */
    @Test
    public void downloadedBooksEndOnTheShelfUnzipped() throws Exception {
        // The store page is reached through the bookstore tab; the book is then found by its name
        // in the list, and a tap near that text opens the detail screen.
        final Activity main = launchLaterRun();
        final JSONObject first = book(4);
        main.findViewById(R.id.tab_bookstore).performClick();
        final Fragment store = fragment(main, "BookStoreNewFragment");
        assertTrue(waitFor(() -> showsText(store.getView(), first.getString("name"))));
        // The name's TextView may not take taps itself, so tapAround climbs to the nearest view
        // that does.
        tapAround(findText(store.getView(), first.getString("name")));
        final Activity detail = next(main);
        assertTrue(waitFor(() -> showsText(detail.getWindow().getDecorView(), first.getString("desc"))));
        shot(detail, "shelf-1-book-detail");
        detail.findViewById(R.id.pb_download).performClick();
        // The detail screen's download button is tapped first; downloadByScan then carries the
        // same book through and must end at 100 percent.
        assertEquals(100f, downloadByScan(detail, first.getString("guid")).getDownloadPercent(), 0);
        // Book 6 is downloaded after book 4, so it is the newer of the two on the shelf.
        downloadBook(main, book(6).getString("guid"));

        // Both books, whichever way they were fetched, must leave the same unpacked layout.
        for (JSONObject book : new JSONObject[] {first, book(6)}) {
            String page = "page1-" + book.getString("guid");
            File dir = new File(AppUtils.getInstance().getAppPath(book.getString("guid")));
            // For guid g, the page folder is "page1-g", so the checks are others/config.xml,
            // markers/config.json, markers/page1-g.png and page1-g/page1.png.
            for (String name : new String[] {"others/config.xml", "markers/config.json", "markers/" + page + ".png", page + "/page1.png"}) {
                assertTrue(name, new File(dir, name).isFile());
            }
            // The downloaded zip must be gone once it has been unpacked.
            assertFalse(new File(dir, page + ".zip").exists());
        }
        // The server records the store-page download in some client's downloadLog; waitFor polls
        // because the report may arrive later.
        assertTrue(waitFor(() -> serverLog(first.getString("guid"))));
        final View shelf = openShelf(main);
        shot(main, "shelf-2-downloaded");
        // Newest first means book 6's tile sits to the left, with a smaller x than book 4's tile.
        assertTrue(tile(shelf, book(6).getString("name")).getX() < tile(shelf, first.getString("name")).getX());
    }

    /**
     * A file that the server holds damaged fails its MD5 check on each try: the download stops with
     * its message, keeping how far the file came. Once the file is whole again, a tap on the shelf
     * tile resumes from there and finishes the book.
     */
    @Test
    public void aDamagedFileFailsItsCheckAndResumesFromItsOffset() throws Exception {
        JSONObject book = book(3);
        String guid = book.getString("guid");
        // Only the digits of createDate are kept, so "2018-02-03 09:00:00" becomes
        // "20180203090000"; it is the query part of the key the download progress is saved under.
        String version = book.getString("createDate").replaceAll("[^0-9]", "");
        String url = System.getProperty("dreambook.server") + "/bookfiles/" + guid + "/page1-" + guid + ".zip";
        byte[] whole;
        try (InputStream in = new URL(url).openStream()) {
            whole = in.readAllBytes();
        }
        // The server keeps each file under target/stand-in-books/, named by its MD5.
        File stored = new File("target/stand-in-books/"
                + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(whole))));
        // Keeping only the first half makes the served file fail its MD5 check; for a 1001-byte
        // file, 500 bytes remain.
        Files.write(stored.toPath(), Arrays.copyOf(whole, whole.length / 2));
        try {
            final Activity main = launchLaterRun();
            Book failed = download(main, guid);
            // The failed row is expected to carry load state 1 and less than 100 percent.
            assertEquals(1, failed.getLoadState());
            assertTrue(failed.getDownloadPercent() < 100);
            assertEquals(main.getString(R.string.book_download_fail, book.getString("name")),
                    ShadowToast.getTextOfLatestToast());
            // The progress is keyed by url plus "?" plus the digit-only version; integer division
            // gives the same count that copyOf kept, so 1001 bytes give 500.
            assertEquals(whole.length / 2, DatabaseHelper.getInstance(main).getCacheProgressValue(url + "?" + version));

            // With the whole file back, the resumed download can pass its check.
            Files.write(stored.toPath(), whole);
            View shelf = openShelf(main);
            tile(shelf, book.getString("name")).performClick();
            // tapPositive runs on every poll, so a confirmation dialog that appears only after the
            // tap is still accepted.
            assertTrue(waitFor(() -> {
                tapPositive();
                return DatabaseHelper.getInstance(main).getBookByGuid(guid).getDownloadPercent() >= 100;
            }));
            assertTrue(new File(AppUtils.getInstance().getAppPath(guid), "page1-" + guid + "/page1.png").isFile());
            // The resumed download was recorded (ADD_DOWNLOAD_RECORD_NEW).
            assertTrue(StandInServer.get().clients.values().stream().anyMatch(state -> state.optInt("downloadRecords") > 0));
        } finally {
            // Restoring the file here keeps it whole for other tests even when an assertion above
            // fails.
            Files.write(stored.toPath(), whole);
        }
    }

    /**
     * A finished book opens in its reading screen; a long press starts edit mode, whose finish
     * button shows; a selected book is deleted from the shelf and the device; finish ends edit
     * mode. The shelf menu's items open their screens.
     */
    @Test
    public void theShelfOpensEditsAndDeletesBooks() throws Exception {
        final Activity main = launchLaterRun();
        final JSONObject kept = book(2);
        final JSONObject deleted = book(9);
        downloadBook(main, kept.getString("guid"));
        downloadBook(main, deleted.getString("guid"));
        final View shelf = openShelf(main);
        tile(shelf, kept.getString("name")).performClick();
        // Tapping a finished book's tile starts an activity that carries the book's guid as the
        // "guid" extra.
        assertEquals(kept.getString("guid"), shadowOf(main).getNextStartedActivity().getStringExtra("guid"));

        tile(shelf, deleted.getString("name")).performLongClick();
        idle();
        // Edit mode shows the finish button and hides the shelf menu; idle lets the long press
        // take effect first.
        assertTrue(shelf.findViewById(R.id.tv_finish).isShown());
        assertFalse(shelf.findViewById(R.id.shelf_menu).isShown());
        shot(main, "shelf-3-edit");
        shelf.findViewById(R.id.tv_delete).performClick();
        // Deleting asks for confirmation, which tapPositive accepts.
        tapPositive();
        assertTrue(waitFor(() -> findText(shelf, deleted.getString("name")) == null));
        assertNull(DatabaseHelper.getInstance(main).getBookByGuid(deleted.getString("guid")));
        // The book's files are removed asynchronously, so the check polls until the directory is
        // gone.
        assertTrue(waitFor(() -> !new File(AppUtils.getInstance().getAppPath(deleted.getString("guid"))).exists()));
        assertTrue(showsText(shelf, kept.getString("name")));
        shelf.findViewById(R.id.tv_finish).performClick();
        idle();
        // Finishing edit mode brings the shelf menu back.
        assertTrue(shelf.findViewById(R.id.shelf_menu).isShown());

        // Each pair holds a view id name inside the menu popup and the simple class name of the
        // activity it must start.
        String[][] items = {{"tv_menu_purchase", "PurchaseHistoryActivity"}, {"tv_menu_diy", "DIYBookActivity"}};
        for (String[] item : items) {
            Thread.sleep(850);
            shelf.findViewById(R.id.shelf_menu).performClick();
            // The menu opens as a PopupWindow, read back as the application's latest popup.
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            // getIdentifier turns the id name from the table into the resource id at run time.
            menu.getContentView().findViewById(main.getResources().getIdentifier(item[0], "id", main.getPackageName()))
                    .performClick();
            assertEquals("com.syviria.dreambook.activity." + item[1],
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // "Update all" with no book to update says so.
        Thread.sleep(850);
        shelf.findViewById(R.id.shelf_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_menu_update).performClick();
        // Neither book that is left is flagged for update, so "update all" only shows the
        // no-update toast.
        assertEquals(main.getString(R.string.no_book_update), ShadowToast.getTextOfLatestToast());
    }

    /**
     * When the server publishes a new version of a downloaded book, the next start flags it on the
     * shelf (CHECK_BOOK_STATUS); a tap on it updates the book, which clears the flag.
     */
    @Test
    public void aNewVersionFlagsTheBookUntilItIsUpdated() throws Exception {
        final JSONObject book = book(7);
        final String guid = book.getString("guid");
        // The original date is kept so the finally block can restore it.
        String version = book.getString("createDate");
        Activity first = launchLaterRun();
        downloadBook(first, guid);
        // book() returns the catalogue object itself, so this edit changes what the server serves;
        // the next start sees a newer version.
        book.put("createDate", "2018-02-03 09:00:00");
        try {
            final Activity main = launchLaterRun();
            // Only a fresh launch runs the check, which must mark the stored row as needing an
            // update.
            assertTrue(waitFor(() -> DatabaseHelper.getInstance(main).getBookByGuid(guid).isNeedUpdate()));
            View shelf = openShelf(main);
            assertTrue(waitFor(() -> shelf.findViewById(R.id.point_update).isShown()));
            shot(main, "shelf-4-update");
            tile(shelf, book.getString("name")).performClick();
            File config = new File(AppUtils.getInstance().getAppPath(guid), "others/config.xml");
            // The update is done when the row is unflagged, complete, and its config.xml holds the
            // new date.
            assertTrue(waitFor(() -> {
                tapPositive();
                Book row = DatabaseHelper.getInstance(main).getBookByGuid(guid);
                return !row.isNeedUpdate() && row.getDownloadPercent() >= 100
                        && new String(Files.readAllBytes(config.toPath()), "UTF-8").contains("2018-02-03");
            }));
        } finally {
            // Restores the catalogue's date so other tests see the original version.
            book.put("createDate", version);
        }
    }

    /**
     * The "me" tab of a logged-in user: sign-in credits the reward that the server names, once a
     * day; the coins show; each row opens its screen.
     */
    @Test
    public void theMeTabSignsInOnceADayAndOpensItsRows() throws Exception {
        Activity main = AppDriver.signIn("13800000901", "secret9");
        main.findViewById(R.id.tab_me).performClick();
        final Fragment me = fragment(main, "BookMyFragment");
        final View sign = me.getView().findViewById(R.id.tv_continue_sign_now);
        final TextView coins = (TextView) me.getView().findViewById(R.id.tv_user_coin);
        // Waiting until the coin text is all digits keeps the parseInt below from failing.
        assertTrue(waitFor(() -> sign.isClickable() && coins.getText().toString().matches("\\d+")));
        final int before = Integer.parseInt(coins.getText().toString());
        sign.performClick();
        // The server names the first day's reward: 10 coins.
        assertTrue(waitFor(() -> main.getString(R.string.acquire_coins, 10).equals(ShadowToast.getTextOfLatestToast())));
        // After signing in, the sign button stops taking taps.
        assertTrue(waitFor(() -> !sign.isClickable()));
        main.findViewById(R.id.tab_shelf).performClick();
        // Leaving the tab and coming back makes it show the coin count again, now raised by 10.
        main.findViewById(R.id.tab_me).performClick();
        assertTrue(waitFor(() -> String.valueOf(before + 10).equals(coins.getText().toString())));
        shot(main, "shelf-5-me");

        // The same day, a later start finds the day signed.
        final Activity later = launchLaterRun();
        later.findViewById(R.id.tab_me).performClick();
        final View signLater = fragment(later, "BookMyFragment").getView().findViewById(R.id.tv_continue_sign_now);
        assertTrue(waitFor(() -> !signLater.isClickable()));

        // Each pair maps a row's view id name to the simple class name of the activity it must
        // start.
        String[][] rows = {{"fl_setting", "SettingActivity"}, {"fl_my_comment", "MyCommentActivity"},
                {"fl_coupon", "ExchangeCouponsActivity"}, {"fl_my_task", "DreamMoneyActivity"},
                {"fl_my_dream_diamond", "RechargeActivity"}, {"fl_my_dream_money", "BooksActivity"},
                {"fl_duration_reminder", "SetReminderActivity"}, {"fl_msg_remind", "NewMessageCenterActivity"},
                {"fl_notification", "NotificationActivity"}, {"fl_my_book", "EditBooksActivity"},
                {"fl_invite_friends", "AppInviteActivity"}, {"fl_qrcode", "ShareAppActivity"}};
        View page = fragment(later, "BookMyFragment").getView();
        for (String[] row : rows) {
            Thread.sleep(850);
            page.findViewById(later.getResources().getIdentifier(row[0], "id", later.getPackageName())).performClick();
            Intent started = shadowOf(later).getNextStartedActivity();
            // The row's id name is the assertion message, so a failure names the row that started
            // nothing or the wrong screen.
            assertNotNull(row[0], started);
            assertTrue(row[0], started.getComponent().getClassName().endsWith("." + row[1]));
        }
    }

    private static JSONObject book(int index) throws Exception {
        // Index into the server catalogue's "books" array; the returned object is live, so edits
        // to it reach the server.
        return StandInServer.get().catalogue.getJSONArray("books").getJSONObject(index);
    }

    private static Fragment fragment(Activity main, String tag) {
        // The activity must be a FragmentActivity; the result is null if no fragment has that tag.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The shelf tab, shown; returns its view. */
    private static View openShelf(Activity main) throws Exception {
        main.findViewById(R.id.tab_shelf).performClick();
        final Fragment shelf = fragment(main, "ShelfPageFragment");
        // The result of waitFor is not checked, so the view is returned even if the fragment is
        // still hidden.
        waitFor(() -> shelf.isVisible());
        return shelf.getView();
    }

    /** The shelf tile that shows name. */
    private static View tile(View shelf, String name) throws Exception {
        assertTrue(waitFor(() -> findText(shelf, name) != null));
        View view = findText(shelf, name);
        // The tile is the first ancestor whose tag is a Book; the text view itself is usually a
        // child of it.
        while (!(view.getTag() instanceof Book)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A tap on the view nearest to the text that answers taps. */
    private static void tapAround(View text) {
        // At each level up, the whole subtree is searched; if the text has no click listener but
        // its parent row does, the parent is the one clicked.
        for (View view = text; ; view = (View) view.getParent()) {
            View tappable = tappable(view);
            if (tappable != null) {
                tappable.performClick();
                return;
            }
        }
    }

    private static View tappable(View view) {
        // A view with a click listener wins before any of its children are searched.
        if (view.hasOnClickListeners()) {
            return view;
        }
        // The instanceof test in the condition means views that are not groups end the search here
        // with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = tappable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Confirms the dialog that is showing, if any. */
    private static void tapPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, a dismissed one, or a dialog that is not a MaterialDialog, nothing is
        // clicked, so repeated calls inside a poll do no harm.
        if (dialog instanceof MaterialDialog && dialog.isShowing()) {
            ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        }
    }

    /** Whether the server has a download log of the book. */
    private static boolean serverLog(String guid) {
        // Every client's state is searched, since the test does not know which client made the
        // download.
        for (JSONObject state : StandInServer.get().clients.values()) {
            JSONArray log = state.optJSONArray("downloadLog");
            // Clients without a downloadLog array are skipped by the null check in the loop
            // condition.
            for (int i = 0; log != null && i < log.length(); i++) {
                if (guid.equals(log.optJSONObject(i).optString("bookGuid"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
