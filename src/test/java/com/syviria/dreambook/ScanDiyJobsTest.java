package com.syviria.dreambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syviria.dreambook.AppDriver.codePicture;
import static com.syviria.dreambook.AppDriver.findText;
import static com.syviria.dreambook.AppDriver.idle;
import static com.syviria.dreambook.AppDriver.launchLaterRun;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.openFromShelf;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.signIn;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.shownReader;
import static com.syviria.dreambook.AppDriver.type;
import static com.syviria.dreambook.AppDriver.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.syviria.dreambook.activity.DIYBookActivity;
import com.syviria.dreambook.activity.DIYUploadActivity;
import com.syviria.dreambook.activity.EditBooksActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.DIYBookOffLineReadFragment;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserCoinStore;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scanning codes from the main screen: each kind of code, shown to the camera (one preview frame
 * that holds it) or picked as a picture from the gallery, goes to its own path and ends in the
 * dialog that path shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanDiyJobsTest {

    private static final String PREVIEW_QR = "http://www.mxrcorp.cn:2628/DreamBrowser.html,";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** The scan screen's beep: the host's media player plays any sound it is given. */
    @Before
    public void playSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Books' QR codes and ISBN barcodes each find their catalogue book. */
    @Test
    public void bookCodesFindTheirBooks() throws Exception {
        for (int i = 0; i < 2; i++) {
            ScanActivity scan = openScan();
            shot(scan, "scan-1-camera");
            showToCamera(scan, PREVIEW_QR + book(i).getString("guid"), BarcodeFormat.QR_CODE);
            assertTrue(dialogShows(book(i).getString("name")));
        }
        for (int i : new int[] {2, 0}) {
            ScanActivity scan = openScan();
            showToCamera(scan, book(i).getString("barcode"), BarcodeFormat.EAN_13);
            assertTrue(dialogShows(book(i).getString("name")));
        }
    }

    /** An activation code goes to the activation path, which first asks for the school. */
    @Test
    public void activationCodeGoesToTheActivationPath() throws Exception {
        String code = StandInServer.get().catalogue.getJSONArray("activationCodes").getJSONObject(1).getString("code");
        ScanActivity scan = openScan();
        showToCamera(scan, "a_c=" + code, BarcodeFormat.QR_CODE);
        assertTrue(dialogShows(scan.getString(R.string.school_info_yanzheng)));
        shot(scan, "scan-3-activation-code");
    }

    /** DIY books' QR codes, picked as pictures from the gallery, find their DIY books. */
    @Test
    public void galleryPicturesOfDiyQrsFindTheDiyBooks() throws Exception {
        JSONArray diyBooks = StandInServer.get().catalogue.getJSONArray("diyBooks");
        for (int i = 0; i < diyBooks.length(); i++) {
            ScanActivity scan = openScan();
            scan.findViewById(R.id.btn_photos).performClick();
            Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            String guid = diyBooks.getJSONObject(i).getString("guid");
            String code = new JSONObject().put("type", "diybook").put("bookguid", guid).toString();
            File picture = codePicture(code, BarcodeFormat.QR_CODE, 400, 400);
            shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            assertTrue(dialogShows(diyBooks.getJSONObject(i).getString("name")));
        }
    }

    /**
     * Codes that name nothing get their code's message: plain text, a preview link without its book,
     * a JSON code of another type than a DIY book, an unknown ISBN, an unknown activation code.
     */
    @Test
    public void unknownCodesGetTheirMessages() throws Exception {
        for (String code : new String[] {"hello", PREVIEW_QR, new JSONObject().put("type", "book").toString()}) {
            ScanActivity scan = openScan();
            showToCamera(scan, code, BarcodeFormat.QR_CODE);
            assertTrue(code, dialogShows(scan.getString(R.string.qr_not_recoginze)));
        }

        ScanActivity scan = openScan();
        showToCamera(scan, "9780000000040", BarcodeFormat.EAN_13);
        assertTrue(dialogShows(scan.getString(R.string.isbn_not_recoginze)));

        scan = openScan();
        showToCamera(scan, "a_c=NO-SUCH-CODE", BarcodeFormat.QR_CODE);
        assertTrue(dialogShows(scan.getString(R.string.activate_code_in_correct)));
    }

    /**
     * From the shelf menu a DIY book gets its name (a character it does not allow is refused with
     * its message), its author and a gallery photo as its cover; it is saved on the shelf with its
     * page markers and opens from its tile in the reader, though no user has signed in.
     */
    @Test
    public void makesDiyBooksFromTheShelfMenu() throws Exception {
        MainManageActivity main = (MainManageActivity) launchLaterRun();
        main.findViewById(R.id.tab_shelf).performClick();
        idle();
        String[][] books = {{"OurCat", "Ann"}, {"BeachDay", "Tom"}};
        String guid = null;
        for (String[] made : books) {
            guid = makeDiyBook(main, made[0], made[1]);
            Book book = DatabaseHelper.getInstance(main).getBook(guid);
            assertEquals(made[0], book.getBookName());
            assertEquals(made[1], book.getBookAuthor());
            assertEquals("200", book.getBookType());
            assertEquals(2, BookJsonBuilder.getInstance().readPageMarkers(
                    AppUtils.getInstance().getAppPath(guid) + MXRConstant.MARKER_CONFIG_PATH).size());
            View shelf = main.getSupportFragmentManager().findFragmentByTag("ShelfPageFragment").getView();
            assertTrue(waitFor(() -> tile(shelf, made[0]) != null));
            ImageView cover = tile(shelf, made[0]).findViewById(R.id.iv_content);
            assertNotNull("the shelf tile shows the book's own cover", ((BitmapDrawable) cover.getDrawable()).getBitmap());
        }
        shot(main, "diy-0-shelf");
        MXRARActivity reader = (MXRARActivity) openFromShelf(main, guid).get();
        shownReader(reader, DIYBookOffLineReadFragment.class);
    }

    /**
     * From the cloud shelf of the Me tab a DIY book made on this device opens the upload screen,
     * which asks the server for its price and tags and picks the preview page. With fewer coins than the price, and then with
     * no tag chosen, publishing is refused with its message; with both, the price is charged and
     * the book's files go up to the server.
     */
    @Test
    public void publishesADiyBookForItsPrice() throws Exception {
        MainManageActivity main = (MainManageActivity) signIn("13800000521", "secret521");
        main.findViewById(R.id.tab_shelf).performClick();
        idle();
        String guid = makeDiyBook(main, "MyDog", "Sam");
        main.findViewById(R.id.tab_me).performClick();
        idle();
        main.findViewById(R.id.fl_my_book).performClick();
        Activity cloud = next(main);
        assertTrue(cloud instanceof EditBooksActivity);
        idle();
        shot(cloud, "diy-2-cloud-shelf");
        row(cloud, "MyDog").findViewById(R.id.ll_unload).performClick();
        Activity upload = next(cloud);
        assertTrue(upload instanceof DIYUploadActivity);
        assertTrue(waitFor(() -> ((GridView) upload.findViewById(R.id.gv_book_tag)).getCount() > 0));
        shot(upload, "diy-3-upload");
        assertTrue(showsText(upload.findViewById(R.id.tv_need_coin), "not enough"));
        // The preview page is picked from the book's pages after its cover.
        upload.findViewById(R.id.btn_try_cover).performClick();
        Activity pages = next(upload);
        idle();
        shot(pages, "diy-4-preview-page");
        GridView grid = pages.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(upload).receiveResult(pages.getIntent(), shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
        assertTrue(showsText(upload.getWindow().getDecorView(), upload.getString(R.string.page_index, "1")));
        // The screen takes no second tap within 800 ms.
        Thread.sleep(900);
        upload.findViewById(R.id.btn_upload).performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt);
        assertEquals(upload.getString(R.string.money_no_enough), toast.getText().toString());
        upload.onBackPressed();

        JSONObject user = signInForCoins(main);
        row(cloud, "MyDog").findViewById(R.id.ll_unload).performClick();
        Activity paid = next(cloud);
        assertTrue(waitFor(() -> ((GridView) paid.findViewById(R.id.gv_book_tag)).getCount() > 0));
        // The upload screen takes the balance from the server, and this device keeps it.
        assertTrue(waitFor(() -> UserCoinStore.getInstance().getLoginHotPointCount(paid) == 10));
        assertTrue(showsText(paid.findViewById(R.id.tv_need_coin), "this costs"));
        type(paid.findViewById(R.id.et_book_brief), "Our dog Sam");
        tapUpload(paid);
        assertTrue(dialogShows(paid.getString(R.string.tag_no_empty)));
        paid.onBackPressed();
        publish(cloud, "MyDog");
        assertEquals(9, user.getInt("coins"));
        assertTrue(user.getJSONObject("diyBooks").has(guid));
        // The book's files go up to the stand-in's Qiniu; the book then waits for its audit (-4).
        assertTrue(waitFor(() -> DatabaseHelper.getInstance(main).getBook(guid).getLoadState() == -4));
    }

    /**
     * A running paid upload shows on its cloud-shelf row, where a tap pauses it and asks whether to
     * cancel; left paused, its shelf tile resumes it up to the audit. Cancelling gives back the
     * coins that the upload took.
     */
    @Test
    public void pausesResumesAndCancelsPaidUploads() throws Exception {
        MainManageActivity main = (MainManageActivity) signIn("13800000522", "secret522");
        main.findViewById(R.id.tab_shelf).performClick();
        idle();
        String hen = makeDiyBook(main, "OurHen", "Ann");
        String cow = makeDiyBook(main, "OurCow", "Tom");
        JSONObject user = signInForCoins(main);
        main.findViewById(R.id.fl_my_book).performClick();
        Activity cloud = next(main);

        publishUntilUploading(cloud, "OurHen", hen);
        row(cloud, "OurHen").findViewById(R.id.book_icon).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(showsText(asked.getWindow().getDecorView(), cloud.getString(R.string.upload_content_cancel)));
        asked.cancel();
        assertEquals(1, DatabaseHelper.getInstance(main).getBook(hen).getLoadState());
        main.findViewById(R.id.tab_shelf).performClick();
        View shelf = main.getSupportFragmentManager().findFragmentByTag("ShelfPageFragment").getView();
        assertTrue(waitFor(() -> tile(shelf, "OurHen") != null && ((Book) tile(shelf, "OurHen").getTag()).getLoadState() == 1));
        tile(shelf, "OurHen").performClick();
        // Over a mobile network the retry asks first.
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> DatabaseHelper.getInstance(main).getBook(hen).getLoadState() == -4));
        assertTrue(showsText(row(cloud, "OurHen"), cloud.getString(R.string.state_audit)));

        main.findViewById(R.id.tab_me).performClick();
        idle();
        publishUntilUploading(cloud, "OurCow", cow);
        row(cloud, "OurCow").findViewById(R.id.book_icon).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> user.getInt("coins") == 9));
        assertFalse(user.getJSONObject("diyBooks").has(cow));
        assertEquals(-3, DatabaseHelper.getInstance(main).getBook(cow).getLoadState());
    }

    /**
     * A paused upload resumed from its shelf tile while another book is uploading goes first; the
     * upload it interrupted then goes on, so both books reach the audit.
     */
    @Test
    public void resumingAnUploadKeepsTheRunningOneGoing() throws Exception {
        MainManageActivity main = (MainManageActivity) signIn("13800000524", "secret524");
        main.findViewById(R.id.tab_shelf).performClick();
        idle();
        String duck = makeDiyBook(main, "OurDuck", "Ann");
        String goat = makeDiyBook(main, "OurGoat", "Tom");
        signInForCoins(main);
        main.findViewById(R.id.fl_my_book).performClick();
        Activity cloud = next(main);

        publishUntilUploading(cloud, "OurDuck", duck);
        row(cloud, "OurDuck").findViewById(R.id.book_icon).performClick();
        ShadowDialog.getLatestDialog().cancel();
        main.findViewById(R.id.tab_shelf).performClick();
        View shelf = main.getSupportFragmentManager().findFragmentByTag("ShelfPageFragment").getView();
        assertTrue(waitFor(() -> tile(shelf, "OurDuck") != null && ((Book) tile(shelf, "OurDuck").getTag()).getLoadState() == 1));
        publishUntilUploading(cloud, "OurGoat", goat);
        tile(shelf, "OurDuck").performClick();
        // Over a mobile network the retry asks first.
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue("both uploads reach the audit", waitFor(() -> DatabaseHelper.getInstance(main).getBook(duck).getLoadState() == -4
                && DatabaseHelper.getInstance(main).getBook(goat).getLoadState() == -4));
    }

    /**
     * In the DIY reader the title opens the book's info, whose new name comes back to the title
     * and the shelf; the share button opens its publishing: left without publishing, the reader
     * stays on the book with the name typed there; published, the reader closes.
     */
    @Test
    public void editsAndPublishesADiyBookFromItsReader() throws Exception {
        MainManageActivity main = (MainManageActivity) signIn("13800000523", "secret523");
        JSONObject user = signInForCoins(main);
        main.findViewById(R.id.tab_shelf).performClick();
        idle();
        String guid = makeDiyBook(main, "OurPig", "Ann");
        MXRARActivity reader = (MXRARActivity) openFromShelf(main, guid).get();
        View pages = shownReader(reader, DIYBookOffLineReadFragment.class).getView();
        shot(reader, "diy-5-reader");
        pages.findViewById(R.id.tv_book_name).performClick();
        Activity info = next(reader);
        assertTrue(info instanceof DIYBookActivity);
        type(info.findViewById(R.id.et_mybook_name), "PigPen");
        shot(info, "diy-6-book-info");
        info.onBackPressed();
        shadowOf(reader).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals("PigPen", ((TextView) pages.findViewById(R.id.tv_book_name)).getText().toString());
        assertEquals("PigPen", DatabaseHelper.getInstance(main).getBook(guid).getBookName());
        assertTrue("the shelf shows the new name", waitFor(() -> showsText(main.getWindow().getDecorView(), "PigPen")));

        pages.findViewById(R.id.iv_share).performClick();
        Activity left = next(reader);
        assertTrue(left instanceof DIYUploadActivity);
        type(left.findViewById(R.id.et_myBook_name), "PigSty");
        left.onBackPressed();
        shadowOf(reader).receiveResult(left.getIntent(), shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
        assertFalse(reader.isFinishing());
        assertEquals("PigSty", ((TextView) pages.findViewById(R.id.tv_book_name)).getText().toString());

        Thread.sleep(900);
        pages.findViewById(R.id.iv_share).performClick();
        Activity paid = next(reader);
        GridView tags = paid.findViewById(R.id.gv_book_tag);
        assertTrue(waitFor(() -> tags.getCount() > 0));
        type(paid.findViewById(R.id.et_book_brief), "Our pig");
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> UserCoinStore.getInstance().getLoginHotPointCount(paid) > 0));
        tapUpload(paid);
        assertTrue(waitFor(paid::isFinishing));
        shadowOf(reader).receiveResult(paid.getIntent(), shadowOf(paid).getResultCode(), shadowOf(paid).getResultIntent());
        assertTrue(reader.isFinishing());
        assertTrue(user.getJSONObject("diyBooks").has(guid));
    }

    /** In the DIY book's info, a gallery picture whose file is not found leaves the book's cover as it was. */
    @Test
    public void aGalleryPictureNotFoundKeepsTheDiyCover() throws Exception {
        MainManageActivity main = (MainManageActivity) launchLaterRun();
        main.findViewById(R.id.tab_shelf).performClick();
        idle();
        String guid = makeDiyBook(main, "OurOwl", "Ann");
        String cover = DatabaseHelper.getInstance(main).getBook(guid).getCoverImagePath();
        MXRARActivity reader = (MXRARActivity) openFromShelf(main, guid).get();
        shownReader(reader, DIYBookOffLineReadFragment.class).getView().findViewById(R.id.tv_book_name).performClick();
        Activity info = next(reader);
        info.findViewById(R.id.iv_book_mask).performClick();
        Thread.sleep(900);
        info.findViewById(R.id.btn_gallery_get).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(info.getString(R.string.resource_path_not_found), ShadowToast.getTextOfLatestToast());
        info.onBackPressed();
        assertEquals(cover, DatabaseHelper.getInstance(main).getBook(guid).getCoverImagePath());
        assertTrue(new File(cover).isFile());
    }

    /**
     * From the cloud shelf, the upload screen of the book named name with a brief and its first tag, published;
     * returns as soon as the screen closes, with its result back on the cloud shelf. Till then the main
     * thread runs one due task at a time, so none of the upload's answers runs after the screen closes.
     */
    private static void publish(Activity cloud, String name) throws Exception {
        row(cloud, name).findViewById(R.id.ll_unload).performClick();
        Activity paid = next(cloud);
        GridView tags = paid.findViewById(R.id.gv_book_tag);
        assertTrue(waitFor(() -> tags.getCount() > 0));
        type(paid.findViewById(R.id.et_book_brief), "Our " + name);
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> UserCoinStore.getInstance().getLoginHotPointCount(paid) > 0));
        tapUpload(paid);
        for (long end = System.currentTimeMillis() + 10000; !paid.isFinishing(); ) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        shadowOf(cloud).receiveResult(paid.getIntent(), shadowOf(paid).getResultCode(), shadowOf(paid).getResultIntent());
    }

    /**
     * Publishes the book from the cloud shelf and returns once its row shows it uploading. Each
     * file's answer reaches the upload through the main thread, so the upload waits while the test
     * runs nothing there; once the book's state is 2, the main thread runs one task at a time until
     * the row shows it.
     */
    private static void publishUntilUploading(Activity cloud, String name, String guid) throws Exception {
        publish(cloud, name);
        for (long end = System.currentTimeMillis() + 10000; !showsText(row(cloud, name), cloud.getString(R.string.state_uploading)); ) {
            assertTrue(System.currentTimeMillis() < end);
            if (DatabaseHelper.getInstance(cloud).getBook(guid).getLoadState() == 2) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** The Me tab's daily sign-in, which earns the user 10 coins on the server: the user's record there. */
    private static JSONObject signInForCoins(MainManageActivity main) throws Exception {
        main.findViewById(R.id.tab_me).performClick();
        idle();
        main.findViewById(R.id.tv_continue_sign_now).performClick();
        JSONObject user = StandInServer.get().clients.computeIfAbsent(
                "user:" + DatabaseHelper.getInstance(main).getLoginUserId(), k -> new JSONObject());
        assertTrue(waitFor(() -> user.optInt("coins") == 10));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // What the tab started before; the tab takes no second tap within 800 ms.
        }
        Thread.sleep(850);
        return user;
    }

    /** The cloud shelf's row that shows name. */
    private static View row(Activity cloud, String name) {
        RecyclerView list = cloud.findViewById(R.id.rv_diy_books);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The shelf tile that shows name, or null. */
    private static View tile(View shelf, String name) {
        View view = findText(shelf, name);
        while (view != null && !(view.getTag() instanceof Book)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the upload screen's publish button (it takes no second tap within 800 ms) and goes on over a mobile network. */
    private static void tapUpload(Activity upload) throws Exception {
        Thread.sleep(900);
        Dialog before = ShadowDialog.getLatestDialog();
        upload.findViewById(R.id.btn_upload).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != before && dialog instanceof MaterialDialog && showsText(dialog.getWindow().getDecorView(), upload.getString(R.string.current_3g))) {
            ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        }
    }

    /** From the shelf menu, a DIY book with a name, an author and a gallery photo as cover; returns its GUID. */
    private static String makeDiyBook(MainManageActivity main, String name, String author) throws Exception {
        main.findViewById(R.id.shelf_menu).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_menu_diy).performClick();
        Activity diy = next(main);
        assertTrue(diy instanceof DIYBookActivity);
        type(diy.findViewById(R.id.et_mybook_name), "Our cat");
        assertEquals(diy.getString(R.string.not_special_character), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) diy.findViewById(R.id.et_mybook_name)).getText().toString());
        type(diy.findViewById(R.id.et_mybook_name), name);
        type(diy.findViewById(R.id.et_author_name), author);
        shot(diy, "diy-1-new-book");
        diy.findViewById(R.id.btn_create_new_book).performClick();
        // The screen takes no second tap within 800 ms.
        Thread.sleep(900);
        diy.findViewById(R.id.btn_gallery_get).performClick();
        Intent pick = shadowOf(diy).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction())) {
            pick = shadowOf(diy).getNextStartedActivityForResult().intent;
        }
        File cover = codePicture("cover", BarcodeFormat.QR_CODE, 400, 400);
        shadowOf(diy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        assertTrue(diy.isFinishing());

        Intent reader = shadowOf(diy).getNextStartedActivity();
        assertEquals("com.syviria.dreambook.activity.MXRARActivity", reader.getComponent().getClassName());
        return reader.getStringExtra("guid");
    }

    private static JSONObject book(int index) throws Exception {
        return StandInServer.get().catalogue.getJSONArray("books").getJSONObject(index);
    }

    /** From the launcher to the main screen, its scan button, then the scan icon of the dialog it opens. */
    private static ScanActivity openScan() throws Exception {
        MainManageActivity main = (MainManageActivity) launchLaterRun();
        main.findViewById(R.id.tab_scan).performClick();
        idle();
        DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ScanAndArDialog");
        assertNotNull(chooser);
        chooser.getDialog().findViewById(R.id.iv_scan).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ScanActivity scan = (ScanActivity) next(main);
        // The camera opens after 300 ms and its preview starts 500 ms after the screen resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return scan;
    }

    /** Holds a code in front of the camera: one preview frame whose grey plane shows it. */
    private static void showToCamera(ScanActivity scan, String text, BarcodeFormat format) throws Exception {
        Camera camera = ReflectionHelpers.getField(scan, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.width / 2, size.height / 2);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static boolean dialogShows(final String text) throws Exception {
        return waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && showsText(dialog.getWindow().getDecorView(), text);
        });
    }
}
