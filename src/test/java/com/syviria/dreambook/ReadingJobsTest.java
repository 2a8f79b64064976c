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
import static com.syviria.dreambook.AppDriver.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.PanoramaSafetyActivity;
import com.syviria.dreambook.activity.ShenDengActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.NormalBookOffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

/** Reading a downloaded book: the AR reader, its 2D pages and the Unity host's calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingJobsTest {

    /** A free catalogue book with a barcode, read in AR first (press 1). */
    private static final String BOOK = "B0000000-0000-0000-0000-000000000001";

    /** A magic-glasses book (type 105) with a barcode. */
    private static final String GLASSES = "B0000000-0000-0000-0000-000000000023";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /**
     * A downloaded book opens from its shelf tile in the AR reader: the camera with Unity's
     * player. Unity turns to the page the camera sees, then asks for the 2D pages, which open on
     * that page; the catalogue goes to the first chapter, whose hotspot plays the page's sound,
     * and a swipe turns to the next page. A book whose files are gone is not opened.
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
     * the book he adds a picture and a sound of his own, which are kept with the book, show as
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

        // A sound of his own: the recorder starts by itself, and its button stops it.
        Thread.sleep(800);
        pages.getView().findViewById(R.id.btn_add_record).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        idleFor(2000);
        recorder.findViewById(R.id.btn_start_stop).performClick();
        assertFalse(recorder.isShowing());
        assertEquals(2, buttons(pages.getView(), true).size());
        shot(reader, "reading-5-own-picture-and-sound");

        screen.pause().stop().destroy();
        reader = (MXRARActivity) openFromShelf(main, BOOK).get();
        shownReader(reader, OnLineReadFragment.class);
        reader.MsgRemoveGameLoadingView();
        reader.MsgUnityBackStartBack();
        pages = shownReader(reader, NormalBookOffLineReadFragment.class);
        assertEquals(0, pages.getPageIndex());
        assertEquals(2, buttons(pages.getView(), true).size());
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
     * A magic-glasses book opens from the shelf in the panorama viewer, which the server's rest
     * times pause: after the book's reading time a rest of its length is asked for; at the next
     * rest, its exit closes the viewer.
     */
    @Test
    public void aMagicGlassesBookMakesTheReaderRest() throws Exception {
        Activity main = AppDriver.signIn("13900000504", "reading4");
        downloadBook(main, GLASSES);
        final PanoramaSafetyActivity panorama = (PanoramaSafetyActivity) openFromShelf(main, GLASSES).get();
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

        idleFor(600000);
        asked = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(showsText(asked.getWindow().getDecorView(), rest));
        asked.getActionButton(DialogAction.NEGATIVE).performClick();
        shot(panorama, "reading-6-panorama-exit");
        assertFalse(panorama.isFinishing());
        idleFor(1500);
        assertTrue(panorama.isFinishing());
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
