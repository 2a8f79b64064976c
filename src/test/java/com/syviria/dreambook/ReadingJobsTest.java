package com.syviria.dreambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syviria.dreambook.AppDriver.downloadBook;
import static com.syviria.dreambook.AppDriver.idle;
import static com.syviria.dreambook.AppDriver.launchLaterRun;
import static com.syviria.dreambook.AppDriver.idleFor;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.openFromShelf;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.shownReader;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.swipeLeft;
import static com.syviria.dreambook.AppDriver.tapTile;
import static com.syviria.dreambook.AppDriver.type;
import static com.syviria.dreambook.AppDriver.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.PanoramaSafetyActivity;
import com.syviria.dreambook.activity.ShenDengActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.CardOffLineReadFragment;
import com.syviria.dreambook.fragment.CardOnLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.view.dialog.PanoLoadingDialog;
import com.syviria.dreambook.view.dialog.WebsiteRotateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Reading a downloaded book: the AR reader, its 2D pages and the Unity host's calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingJobsTest {

    /** A free catalogue book with a barcode, read in AR first (press 1). */
    private static final String BOOK = "B0000000-0000-0000-0000-000000000001";

    /** A free catalogue book with a barcode whose page-1 hotspot opens its web page. */
    private static final String WEBSITE = "B0000000-0000-0000-0000-000000000010";

    /** The page that WEBSITE's files hold (others/boat.html), whole. */
    private static final String BOAT_PAGE = "<html><body><h1>Grandpa's Magic Boat</h1></body></html>";

    /** A flash-card book (type 5) with a barcode. */
    private static final String CARDS = "B0000000-0000-0000-0000-000000000030";

    /** A rocket-card book (type 103) with a barcode. */
    private static final String ROCKET = "B0000000-0000-0000-0000-000000000031";

    /** A magic-glasses book (type 105) with a barcode. */
    private static final String GLASSES = "B0000000-0000-0000-0000-000000000023";

    /** A hand-drawn book (type 1) with a barcode. */
    private static final String SEA = "B0000000-0000-0000-0000-000000000003";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** Each test is a new run: the download manager keeps the Application of the run that made it. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(DownloadManager2.class, "instance", null);
    }

    /**
     * A downloaded book opens from its shelf tile in the AR reader: the camera with Unity's
     * player. Unity turns to the page the camera sees, then asks for the 2D pages, which open on
     * that page; the catalogue goes to the first chapter, whose hotspot plays the page's sound,
     * and a swipe turns to the next page, whose feedback, refused once by the server, is sent
     * again as it was. A book whose files are gone is not opened.
     */
    @Test
    public void readsADownloadedBookInArAndPageByPage() throws Exception {
        Activity main = AppDriver.signIn("13900000501", "reading1");
        downloadBook(main, BOOK);
        final MXRARActivity reader = (MXRARActivity) openFromShelf(main, BOOK).get();
        final OnLineReadFragment ar = shownReader(reader, OnLineReadFragment.class);
        assertEquals(MXRConstant.READ_TYPE.ONLINE, reader.getReadType());
        // What Unity calls once its scene has loaded.
        reader.MsgRemoveGameLoadingView();
        idleFor(500);
        assertTrue(ar.isVisible());
        assertTrue(ar.getUnityPlayer().getView().isShown());
        shot(reader, "reading-1-ar");

        // What Unity calls when the camera sees page 3, then when its back button asks for pages.
        reader.MsgSetCurMarkerIndex(2);
        reader.MsgUnityBackStartBack();
        final NormalBookOffLineReadFragment pages = shownReader(reader, NormalBookOffLineReadFragment.class);
        assertEquals(MXRConstant.READ_TYPE.OFFLINE, reader.getReadType());
        assertEquals(3, reader.getPhotos().size());
        assertEquals(2, pages.getPageIndex());
        shot(reader, "reading-2-page-3");

        pages.getView().findViewById(R.id.tv_book_name).performClick();
        PopupWindow catalogue = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(catalogue.isShowing());
        ListView chapters = (ListView) catalogue.getContentView().findViewById(R.id.lv_catalog);
        assertEquals(3, chapters.getCount());
        chapters.performItemClick(null, 0, 0);
        idleFor(1000);
        assertEquals(0, pages.getPageIndex());

        View hotspot = buttons(pages.getView(), false).get(0);
        hotspot.performClick();
        assertSame(hotspot, reader.getCurrentAudioView());
        shot(reader, "reading-3-page-1-sound");

        swipeLeft(reader.getWindow().getDecorView());
        assertEquals(1, pages.getPageIndex());

        // The page's feedback: a send that the server refuses goes again as it was, with the book's name once.
        final List<String> sent = new CopyOnWriteArrayList<>();
        StandInServer.get().on(URLS.FEEDBACK, call -> {
            sent.add(call.body.getString("feedBackContent"));
            if (sent.size() == 1) {
                throw new StandInServer.Failure(500, "busy");
            }
            return "1";
        });
        while (shadowOf(reader).getNextStartedActivity() != null) {
            // What the reader started before.
        }
        Thread.sleep(850);
        pages.getView().findViewById(R.id.iv_read_feedback).performClick();
        final Activity feedback = next(reader);
        type(feedback.findViewById(R.id.et_idea), "No sound here");
        feedback.findViewById(R.id.iv_commit).performClick();
        assertTrue(waitFor(() -> sent.size() == 1 && feedback.findViewById(R.id.iv_commit).isClickable()));
        Thread.sleep(850);
        feedback.findViewById(R.id.iv_commit).performClick();
        assertTrue(waitFor(() -> sent.size() == 2));
        assertEquals(sent.get(0), sent.get(1));

        // Once the book's files are gone from the device (its storage was cleared), its tile
        // opens nothing and says so.
        FileUtils.deleteFile(AppUtils.getInstance().getAppPath(BOOK));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // What the screens before started.
        }
        tapTile(main, BOOK);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.resource_path_not_found),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString());
    }

    /** Unity's panorama loading view shows over the AR reader until Unity reports its scene loaded. */
    @Test
    public void theArReaderShowsUnitysPanoramaLoading() throws Exception {
        Activity main = AppDriver.signIn("13900000539", "reading39");
        downloadBook(main, BOOK);
        MXRARActivity reader = (MXRARActivity) openFromShelf(main, BOOK).get();
        shownReader(reader, OnLineReadFragment.class);
        reader.MsgRemoveGameLoadingView();
        idleFor(500);
        reader.MsgShowPanoLoadingView();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof PanoLoadingDialog && loading.isShowing());
        reader.MsgRemoveGameLoadingView();
        assertFalse(loading.isShowing());
    }

    /**
     * The main screen's scan button offers the magic lamp: each time Unity reports the lamp put
     * down, the server names a book, whose cover Unity then asks to show; its button opens the
     * book's page in the store. Leaving, once Unity has said it may, closes the lamp.
     */
    @Test
    public void theMagicLampRecommendsABookEachTime() throws Exception {
        Activity main = launchLaterRun();
        main.findViewById(R.id.tab_scan).performClick();
        idle();
        DialogFragment chooser = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("ScanAndArDialog");
        chooser.getDialog().findViewById(R.id.iv_ar).performClick();
        idleFor(600);
        final ShenDengActivity lamp = (ShenDengActivity) next(main);
        lamp.MsgRemoveGameLoadingView();
        // No lamp was put down yet: Unity's request for the cover shows none.
        lamp.MsgShowBookCover();
        assertFalse(lamp.findViewById(R.id.fl_show_cover).isShown());

        for (String name : new String[] {"Dinosaurs Alive", "The Little Seed"}) {
            lamp.MsgPutMagicLamp();
            assertTrue(name, waitFor(() -> ((TextView) lamp.findViewById(R.id.tv_bookname)).getText().toString().equals(name)));
            lamp.MsgShowBookCover();
            idle();
            assertTrue(lamp.findViewById(R.id.fl_show_cover).isShown());
        }
        shot(lamp, "reading-4-magic-lamp");
        lamp.findViewById(R.id.btn_show_book).performClick();
        Intent detail = shadowOf(lamp).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("B0000000-0000-0000-0000-000000000001", detail.getStringExtra("bookGUID"));

        lamp.MsgUnityBackStartBack();
        idle();
        lamp.MsgUnityBackOk();
        idle();
        assertTrue(lamp.isFinishing());
    }

    /**
     * The reader's own media: a photo of the AR view is saved to the device's photos; on a page of
     * the book he adds a picture, a video and a sound of his own, which are kept with the book, show as
     * buttons on that page, and show there again when the book is opened again. A file that is
     * no picture is refused with a message.
     */
    @Test
    public void theReadersOwnMediaIsKeptOnItsPage() throws Exception {
        Activity main = AppDriver.signIn("13900000503", "reading3");
        downloadBook(main, BOOK);
        ActivityController<MXRARActivity> screen = openFromShelf(main, BOOK);
        MXRARActivity reader = screen.get();
        Fragment ar = shownReader(reader, OnLineReadFragment.class);
        reader.MsgRemoveGameLoadingView();
        idleFor(500);

        // A photo of the AR view: the shutter asks Unity for the picture, which Unity writes and
        // reports; the reader saves it, with its watermark, to the device's photos.
        ar.getView().findViewById(R.id.iv_record).performClick();
        // Unity takes a moment to take its picture.
        Thread.sleep(500);
        Bitmap seen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        seen.eraseColor(Color.CYAN);
        AppUtils.getInstance().saveBitmap(MXRConstant.SHARED_PICTURE, seen, 100);
        reader.MsgOnFinishCapture();
        final File photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        assertTrue("the AR photo is saved", waitFor(() -> photos.list() != null && photos.list().length == 1));

        reader.MsgUnityBackStartBack();
        NormalBookOffLineReadFragment pages = shownReader(reader, NormalBookOffLineReadFragment.class);

        File text = File.createTempFile("note", ".txt");
        pick(reader, pages, text);
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                reader.getString(R.string.choose_picture)));
        ShadowDialog.getLatestDialog().dismiss();

        File picture = File.createTempFile("drawing", ".png");
        Bitmap drawing = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        drawing.eraseColor(Color.YELLOW);
        AppUtils.getInstance().saveBitmap(picture.getPath(), drawing, 100);
        pick(reader, pages, picture);
        File[] stored = new File(reader.getMarkerPathByIndex(0)).listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, stored.length);
        assertEquals(1, buttons(pages.getView(), true).size());

        // A video of his own, from the reader's local-video button and the device's gallery.
        Thread.sleep(800);
        reader.findViewById(R.id.btn_video_local).performClick();
        ShadowActivity.IntentForResult gallery;
        do {
            gallery = shadowOf(reader).getNextStartedActivityForResult();
        } while (!Intent.ACTION_GET_CONTENT.equals(gallery.intent.getAction()));
        shadowOf(reader).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(File.createTempFile("clip", ".mp4"))));
        assertEquals(2, buttons(pages.getView(), true).size());

        // A sound of his own: the recorder starts by itself, and its button stops it.
        Thread.sleep(800);
        pages.getView().findViewById(R.id.btn_add_record).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        idleFor(2000);
        recorder.findViewById(R.id.btn_start_stop).performClick();
        assertFalse(recorder.isShowing());
        assertEquals(3, buttons(pages.getView(), true).size());
        shot(reader, "reading-5-own-picture-and-sound");

        screen.pause().stop().destroy();
        reader = (MXRARActivity) openFromShelf(main, BOOK).get();
        shownReader(reader, OnLineReadFragment.class);
        reader.MsgRemoveGameLoadingView();
        reader.MsgUnityBackStartBack();
        pages = shownReader(reader, NormalBookOffLineReadFragment.class);
        assertEquals(0, pages.getPageIndex());
        assertEquals(3, buttons(pages.getView(), true).size());
    }

    /** Chooses file in the picker that the page's "choose a picture" button opens. */
    private static void pick(BaseARActivity reader, Fragment pages, File file) throws Exception {
        // The buttons take one tap in 800 ms.
        Thread.sleep(800);
        pages.getView().findViewById(R.id.btn_add_picture).performClick();
        ShadowActivity.IntentForResult picker;
        do {
            picker = shadowOf(reader).getNextStartedActivityForResult();
        } while (!picker.intent.getComponent().getClassName().endsWith("MultiImageSelectorActivity"));
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(file.getPath());
        shadowOf(reader).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", chosen));
        idleFor(1000);
    }

    /**
     * A flash-card book (type 5) opens from its shelf tile in the card reader, on its menu of the
     * four card kinds, each leading back to it. The look-and-learn card's hotspot plays its sound,
     * which the card's first sound icon shows. On the listen and the look card a right answer is
     * shown on the card and earns a star when its sound ends; a wrong one (a harmless mistake)
     * shows no answer and earns none. The encyclopedia card's hotspot opens its 3D model in the
     * AR view, whose back button returns to the card.
     */
    @Test
    public void aCardBookRunsItsFourKindsOfCard() throws Exception {
        Activity main = AppDriver.signIn("13900000531", "reading31");
        downloadBook(main, CARDS);
        final FlashCardsActivity cards = (FlashCardsActivity) openFromShelf(main, CARDS).get();
        assertTrue(waitFor(() -> cards.findViewById(R.id.iv_baike).isShown()));
        shot(cards, "reading-7-card-kinds");
        for (int kind : new int[] {R.id.iv_cognition, R.id.iv_listen, R.id.iv_look, R.id.iv_baike}) {
            cards.findViewById(kind).performClick();
            CardOffLineReadFragment card = shownReader(cards, CardOffLineReadFragment.class);
            String name = "reading-8-card-" + cards.getCardType().name().toLowerCase(Locale.ROOT);
            for (View hotspot : buttons(card.getView(), false)) {
                int stars = AppUtils.getInstance().getStarCount(cards);
                boolean right = ((Button3D) hotspot.getTag()).isAnswer();
                // The hotspots take one tap in 800 ms.
                Thread.sleep(800);
                tap(hotspot);
                idleFor(100);
                shot(cards, name + (right ? "-right" : ""));
                if (kind == R.id.iv_cognition) {
                    assertSame(hotspot, cards.getCurrentAudioView());
                    assertEquals(R.drawable.animation_card_audio, shadowOf(card.getView().findViewById(R.id.iv_card_audio_1)
                            .getBackground()).getCreatedFromResId());
                } else if (kind == R.id.iv_baike) {
                    CardOnLineReadFragment ar = shownReader(cards, CardOnLineReadFragment.class);
                    assertEquals(MXRConstant.READ_TYPE.ONLINE, cards.getReadType());
                    // What Unity calls once the model's scene has loaded.
                    cards.MsgRemoveGameLoadingView();
                    idleFor(500);
                    assertTrue(ar.getView().isShown());
                    shot(cards, name + "-model");
                    Thread.sleep(800);
                    ar.getView().findViewById(R.id.iv_back).performClick();
                    assertSame(card, shownReader(cards, CardOffLineReadFragment.class));
                } else {
                    assertTrue(card.getView().findViewById(R.id.card_answer_bg).isShown());
                    assertEquals(right, card.getView().findViewById(R.id.iv_card_answer).isShown());
                    idleFor(2000);
                    assertFalse(card.getView().findViewById(R.id.card_answer_bg).isShown());
                    assertEquals(stars + (right ? 1 : 0), AppUtils.getInstance().getStarCount(cards));
                }
            }
            card.getView().findViewById(R.id.iv_back).performClick();
            idleFor(1000);
            assertTrue(cards.findViewById(R.id.fl_parent).isShown());
        }
    }

    /**
     * A rocket-card book (type 103) opens from its shelf tile in the AR reader's card view. Its
     * arrow shows the strip of the book's cards; a tap on a new card selects it and clears its
     * mark, and Unity, told of the card, asks for its sound. Tapping the chosen card again (a
     * harmless mistake) changes nothing: its sound plays on. Back leaves the book.
     */
    @Test
    public void aRocketCardBookPlaysTheCardsChosen() throws Exception {
        Activity main = AppDriver.signIn("13900000532", "reading32");
        downloadBook(main, ROCKET);
        MXRARActivity reader = (MXRARActivity) openFromShelf(main, ROCKET).get();
        Card4DRocketOnlineReadFragment ar = shownReader(reader, Card4DRocketOnlineReadFragment.class);
        // What Unity calls once its scene and the cards' markers have loaded.
        reader.MsgRemoveGameLoadingView();
        reader.MsgRemoveTrainMarkerLoading();
        // The card view takes one tap a second.
        Thread.sleep(1000);
        ar.getView().findViewById(R.id.iv_thumbnail_left).performClick();
        idleFor(1000);
        assertEquals(1f, ar.getView().findViewById(R.id.ll_footer_view).getAlpha(), 0);
        ViewGroup strip = (ViewGroup) ar.getView().findViewById(R.id.ll_photos);
        assertEquals(3, strip.getChildCount());
        for (int i = 1; i <= 2; i++) {
            View card = strip.getChildAt(i);
            assertTrue(card.findViewById(R.id.iv_mark_bg).isShown());
            Thread.sleep(1000);
            card.findViewById(R.id.iv_photo_content).performClick();
            idleFor(100);
            assertTrue(card.findViewById(R.id.iv_line_frame).isShown());
            assertFalse(card.findViewById(R.id.iv_mark_bg).isShown());
            assertFalse(reader.isPlayingAudio());
            // What Unity calls when the rocket reaches the card.
            reader.MsgPlayBaiKeAudio(i);
            idleFor(100);
            assertTrue(reader.isPlayingAudio());
        }
        shot(reader, "reading-9-rocket-cards");
        Thread.sleep(1000);
        strip.getChildAt(2).findViewById(R.id.iv_photo_content).performClick();
        idleFor(100);
        assertTrue(reader.isPlayingAudio());
        Thread.sleep(1000);
        ar.getView().findViewById(R.id.iv_back).performClick();
        assertTrue(reader.isFinishing());
    }

    /** A finger's tap on view. */
    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * A magic-glasses book opens from the shelf in the panorama viewer, which the server's rest
     * times pause: after the book's reading time a rest of its length is asked for, which leaving
     * the app and coming back does not cut short; at the next rest, its exit closes the viewer.
     * Closed by its back button before the reading time is up, the viewer asks for no rest later.
     */
    @Test
    public void aMagicGlassesBookMakesTheReaderRest() throws Exception {
        Activity main = AppDriver.signIn("13900000504", "reading4");
        downloadBook(main, GLASSES);
        ActivityController<PanoramaSafetyActivity> screen = openFromShelf(main, GLASSES);
        final PanoramaSafetyActivity panorama = screen.get();
        // Unity's scene has loaded once the book times came from the server.
        waitFor(() -> true);
        panorama.MsgRemoveGameLoadingView();
        shot(panorama, "reading-6-panorama");
        String rest = panorama.getString(R.string.rest, 60);
        idleFor(599000);
        assertFalse(ShadowDialog.getLatestDialog() != null && showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rest));
        idleFor(2000);
        MaterialDialog asked = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(showsText(asked.getWindow().getDecorView(), rest));
        asked.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertNotNull(panorama.getSupportFragmentManager().findFragmentByTag("pauseUnity"));
        // Home and back during the rest: the 60 s rest still lasts 60 s, and then ends.
        screen.pause().stop().restart().start().resume();
        idleFor(35000);
        DialogFragment resting = (DialogFragment) panorama.getSupportFragmentManager().findFragmentByTag("pauseUnity");
        assertTrue("the rest still shows after 35 s", resting != null && resting.getDialog().isShowing());
        idleFor(26000);
        assertNull(panorama.getSupportFragmentManager().findFragmentByTag("pauseUnity"));

        idleFor(539000);
        asked = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(showsText(asked.getWindow().getDecorView(), rest));
        asked.getActionButton(DialogAction.NEGATIVE).performClick();
        shot(panorama, "reading-6-panorama-exit");
        assertFalse(panorama.isFinishing());
        idleFor(1500);
        assertTrue(panorama.isFinishing());

        screen = openFromShelf(main, GLASSES);
        screen.get().MsgRemoveGameLoadingView();
        screen.get().findViewById(R.id.back).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        Dialog last = ShadowDialog.getLatestDialog();
        idleFor(601000);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /**
     * A book whose hotspot is a web page opens the page that its files hold in the turnable web
     * dialog: in AR when Unity reports its button tapped, and from the 2D page's hotspot. The
     * dialog's button turns the page; Back, with no page history, leaves both the page and the
     * reader open, and the close button closes the page.
     */
    @Test
    public void aHotspotOpensTheBooksWebPage() throws Exception {
        Activity main = AppDriver.signIn("13900000505", "reading5");
        downloadBook(main, WEBSITE);
        final MXRARActivity reader = (MXRARActivity) openFromShelf(main, WEBSITE).get();
        shownReader(reader, OnLineReadFragment.class);
        reader.MsgRemoveGameLoadingView();
        // What Unity calls when the camera's page shows the hotspot's button (b1, a website) tapped.
        reader.MsgBtnClick(3, "b1", "", 0, 0);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof WebsiteRotateDialog && page.isShowing());
        assertEquals(BOAT_PAGE, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        View turned = page.findViewById(R.id.website_rotate_root);
        // The first tap lays the page out at the screen's size, the next turns it.
        page.findViewById(R.id.iv_rotation).performClick();
        page.findViewById(R.id.iv_rotation).performClick();
        assertEquals(270f, turned.getRotation(), 0f);
        page.findViewById(R.id.iv_close).performClick();
        idle();
        assertFalse(page.isShowing());

        reader.MsgSetCurMarkerIndex(0);
        reader.MsgUnityBackStartBack();
        NormalBookOffLineReadFragment pages = shownReader(reader, NormalBookOffLineReadFragment.class);
        buttons(pages.getView(), false).get(0).performClick();
        page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof WebsiteRotateDialog && page.isShowing());
        page.onBackPressed();
        assertTrue(page.isShowing());
        assertFalse(reader.isFinishing());
        page.findViewById(R.id.iv_close).performClick();
        assertFalse(page.isShowing());
    }

    /**
     * A hand-drawn book shows its hint over the AR reader with the back button hidden: a tap on
     * the hint brings the back button back, and the next tap hides it again.
     */
    @Test
    public void aHandDrawnBooksHintTogglesItsBackButton() throws Exception {
        Activity main = AppDriver.signIn("13900000506", "reading6");
        downloadBook(main, SEA);
        MXRARActivity reader = (MXRARActivity) openFromShelf(main, SEA).get();
        OnLineReadFragment ar = shownReader(reader, OnLineReadFragment.class);
        reader.MsgRemoveGameLoadingView();
        idleFor(500);
        View hint = ar.getView().findViewById(R.id.fl_hint_view);
        View back = hint.findViewById(R.id.iv_back);
        assertTrue(hint.isShown());
        assertFalse(back.isShown());
        hint.performClick();
        assertTrue(back.isShown());
        hint.performClick();
        assertFalse(back.isShown());
    }

    /**
     * Unity may report its capture finished before the screenshot worker waits for it: the
     * picture is still saved to the gallery.
     */
    @Test
    public void aCaptureFinishedBeforeTheWorkerWaitsIsStillSaved() throws Exception {
        Activity main = AppDriver.signIn("13900000507", "reading7");
        downloadBook(main, BOOK);
        MXRARActivity reader = (MXRARActivity) openFromShelf(main, BOOK).get();
        shownReader(reader, OnLineReadFragment.class);
        // What Unity writes for its capture.
        File picture = new File(MXRConstant.SHARED_PICTURE);
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        reader.MsgOnFinishCapture();
        reader.responseTakePhoto(MXRConstant.UNITY_SHARE_TYPE.SHOW_PHOTO);
        assertTrue(waitFor(() -> gallery.list() != null && gallery.list().length > 0));
    }

    /** The shown buttons under view of the book's hotspots, or of the reader's own (custom) ones. */
    private static List<View> buttons(View view, boolean custom) {
        List<View> found = new ArrayList<>();
        if (view.getTag() instanceof Button3D && ((Button3D) view.getTag()).isCustom() == custom && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) view).getChildAt(i), custom));
            }
        }
        return found;
    }
}
