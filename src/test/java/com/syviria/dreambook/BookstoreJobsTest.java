/*
 * Drives the bookstore screens through Robolectric against the StandInServer catalogue, asserting
 * what each screen shows and which screen a tap opens. Each test starts the store with store(), or
 * by signing in, then follows taps into the next screens, taking each one with AppDriver.next.
 * Lists are paged with scrollToEnd and loadMore, which fake a finger drag and then advance the
 * main looper. The server is started once for the class, so its catalogue and routes are shared
 * across tests, and the advert test puts the adverts list back in a finally block.
 */
package com.syviria.dreambook;

import static com.syviria.dreambook.AppDriver.downloadByScan;
import static com.syviria.dreambook.AppDriver.findText;
import static com.syviria.dreambook.AppDriver.idle;
import static com.syviria.dreambook.AppDriver.launchLaterRun;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.RecommendActivity;
import com.syviria.dreambook.activity.ScanActivity;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.activity.SpecialTopicActivity;
import com.syviria.dreambook.activity.SpecialTopicBookActivity;
import com.syviria.dreambook.activity.WebViewActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.view.dialog.ImageShowDialog2;
import com.syviria.dreammoments.activity.TopicPageActivity;

import java.time.Duration;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The bookstore as a user meets it from a later start: the store tab's modules, banner, advert
 * and channel picker; a module's, a topic's and a tag's book lists, paged to their last page;
 * search with its hot words, suggestions, paged results and history; a book's detail page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookstoreJobsTest {

    /**
     * GUID that the advert tap must pass as "bookGUID", and that the first banner's "BookGUID"
     * extra must contain.
     */
    private static final String DRAGON = "B0000000-0000-0000-0000-000000000011";

    @BeforeClass
    public static void startServer() {
        // Runs once before any test in the class; every test's data comes from this server's
        // catalogue.
        StandInServer.start();
    }

    /** The store shows its modules and banner; the advert pops up once and its tap opens its book. */
    @Test
    public void storeHomeShowsModulesBannerAndAdvertOnce() throws Exception {
        // store() returns only once the module title "Picture books" shows.
        MainManageActivity main = store();
        assertTrue(showsText(storePage(main), "Picture books"));
        // advert() is null until a fragment tagged "AdDialog" has been added, so this waits for
        // the dialog to appear.
        assertTrue("advert", waitFor(() -> advert(main) != null));
        shot(main, "store-1-home-advert");
        advert(main).getDialog().findViewById(R.id.iv_ad).performClick();
        // The shadow records the started intent instead of launching it, so the test reads its
        // target class and extras.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(DRAGON, opened.getStringExtra("bookGUID"));

        // A second launch; advancing the main looper clock by 2 s lets any delayed advert get
        // posted, so the null check shows the advert does not come back.
        MainManageActivity again = store();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(advert(again));
        shot(again, "store-2-home");

        // A web advert opens its server page in the web screen; the page's LOAD.reload loads it again.
        JSONArray adverts = StandInServer.get().catalogue.getJSONArray("adverts");
        // The URL is built from the "dreambook.server" system property, so the expected address
        // matches whatever base the server uses.
        String page = System.getProperty("dreambook.server") + "/pages/103";
        // Appended last, with a date range around the present, so it can be removed again by
        // taking off the last entry.
        adverts.put(new JSONObject().put("id", 3).put("name", "Story time").put("typeKey", 4)
                .put("value", new JSONObject().put("url", page)).put("from", "2018-01-01").put("to", "2099-12-31"));
        try {
            MainManageActivity web = store();
            assertTrue("web advert", waitFor(() -> advert(web) != null));
            advert(web).getDialog().findViewById(R.id.iv_ad).performClick();
            WebViewActivity screen = (WebViewActivity) next(web);
            WebView view = (WebView) screen.findViewById(R.id.wb_webpage);
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
            shot(screen, "store-3-web-advert");
            // Loading a blank page first changes the last loaded URL, so the later equality proves
            // that reload really loaded the server page again.
            view.loadUrl("about:blank");
            // The interface object is untyped here, so reflection calls its public "reload"
            // method.
            Object load = shadowOf(view).getJavascriptInterface("LOAD");
            load.getClass().getMethod("reload").invoke(load);
            idle();
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
        } finally {
            // Restores the catalogue for the other tests whether or not the assertions passed;
            // this assumes the put above appended at the end.
            adverts.remove(adverts.length() - 1);
        }
    }

    /** The channel picker returns the chosen tag, and the store reloads with that channel's books. */
    @Test
    public void recommendedChannelReloadsTheStore() throws Exception {
        MainManageActivity main = store();
        main.findViewById(R.id.ll_recommend).performClick();
        // Peek reads the for-result request without taking it; its intent is needed later to route
        // the picker's result back to main.
        ShadowActivity.IntentForResult asked = shadowOf(main).peekNextStartedActivityForResult();
        Activity picker = next(main);
        assertTrue(picker instanceof RecommendActivity);
        shot(picker, "store-3-recommend");
        tap(picker.findViewById(R.id.rv_recommend), "Military");
        // Finishing right after the tap shows the picker set its result and closed itself.
        assertTrue(picker.isFinishing());
        // Robolectric does not hand results between activities, so the picker's result code and
        // intent are fed into main's onActivityResult by hand.
        shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        View page = storePage(main);
        // Both the channel label and the books change; the assertFalse below checks that a book
        // from the all-books view is gone.
        assertTrue(waitFor(() -> showsText(page.findViewById(R.id.ll_recommend), "Military")
                && showsText(page, "Dinosaurs Alive")));
        assertFalse(showsText(page, "The Little Seed"));

        // Back to every book, as the other jobs start from.
        Thread.sleep(800);
        main.findViewById(R.id.ll_recommend).performClick();
        asked = shadowOf(main).peekNextStartedActivityForResult();
        picker = next(main);
        tap(picker.findViewById(R.id.rv_recommend), "All books");
        shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Seeing "Picture books" again confirms the store reloaded with every book.
        assertTrue(waitFor(() -> showsText(page, "Picture books")));
    }

    /** Each banner type opens its screen: book, search, topic, book list, web page and quiz. */
    @Test
    public void bannerTypesOpenTheirScreens() throws Exception {
        // Starts from a sign-in rather than store(), and waits on the gallery adapter instead of
        // on module text.
        MainManageActivity main = (MainManageActivity) AppDriver.signIn("13900000081", "reading1");
        AdapterView<?> gallery = (AdapterView<?>) storePage(main).findViewById(R.id.image_wall_gallery);
        // At least six banner entries are needed, because the loop clicks positions 0 to 5.
        assertTrue(waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() >= 6));
        // screens and extras pair up by index: banner i must open screens[i] with extra
        // extras[i][0] containing extras[i][1], e.g. position 3 opens BooksActivity with "tagId"
        // holding "101".
        Class<?>[] screens = {ScanActivity.class, SearchActivity.class, TopicPageActivity.class, BooksActivity.class,
                MessagePushContentActivity.class, ExamActivity.class};
        String[][] extras = {{"BookGUID", DRAGON}, {"searchKey", "Dream"}, {"topicName", "Outdoors"}, {"tagId", "101"},
                {"MessageUrl", "/pages/103"}, {"qaId", "1"}};
        for (int i = 0; i < screens.length; i++) {
            // Passes no view, with i as both the position and the id.
            gallery.performItemClick(null, i, i);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // String.valueOf lets non-string extras, such as a number, be compared as text;
            // contains accepts any value that includes the expected text.
            assertTrue(String.valueOf(opened.getExtras().get(extras[i][0])).contains(extras[i][1]));
        }
    }

    /** "See all" of a module lists its books by category tab, a page at a time, up to the last page. */
    @Test
    public void seeAllOfAModulePagesToItsLastPage() throws Exception {
        MainManageActivity main = store();
        seeAll(main, "Picture books");
        BooksActivity books = (BooksActivity) next(main);
        // Each page loads its books 1.2 s after it is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // Waits for both the category tab strip and the first page of books before the list is
        // paged.
        assertTrue(waitFor(() -> showsText(books.findViewById(R.id.bookstoreTagView), "Stories")
                && showsText(books.findViewById(R.id.booksViewPager), "Animals of the Sea")));
        shot(books, "store-4-books");
        RecyclerView list = shownList(books.findViewById(R.id.booksViewPager));
        assertTrue(loadMore(list, "Counting with Kittens"));
        // Counts the items once the last page is in; two more scrolls must add nothing, and the
        // second one catches a load that the first might have started late.
        int count = list.getAdapter().getItemCount();
        scrollToEnd(list);
        scrollToEnd(list);
        assertEquals("no page after the last", count, list.getAdapter().getItemCount());
    }

    /** Special topics page to their last; a topic's books page too, and open a book and download it by scanning. */
    @Test
    public void topicsListTheirBooks() throws Exception {
        MainManageActivity main = store();
        seeAll(main, "Special topics");
        SpecialTopicActivity topics = (SpecialTopicActivity) next(main);
        RecyclerView topicList = (RecyclerView) topics.findViewById(R.id.xrv_special_topic);
        assertTrue(waitFor(() -> showsText(topicList, "Bedtime stories")));
        assertTrue(loadMore(topicList, "Look up"));
        shot(topics, "store-5-topics");
        // After paging to the end, the first row may have been recycled out of the list, so
        // scrolling back lets findText see it again.
        topicList.scrollToPosition(0);
        idle();
        tapBeside(topicList, "Bedtime stories", R.id.iv_special_topic_pic);
        SpecialTopicBookActivity topic = (SpecialTopicBookActivity) next(topics);
        RecyclerView bookList = (RecyclerView) topic.findViewById(R.id.xr_recycler_book_view);
        assertTrue(waitFor(() -> showsText(bookList, "The Moon Cake Party")));
        // Once the first page is in, the loading overlay must be hidden.
        assertFalse(topic.findViewById(R.id.rl_loading).isShown());
        assertTrue(loadMore(bookList, "Owl at Night"));
        shot(topic, "store-6-topic-books");
        bookList.scrollToPosition(0);
        idle();
        tapBeside(bookList, "The Moon Cake Party", R.id.iv_book_item);
        // getNextStartedActivity removes this intent, so the peek below sees the download's intent
        // and not the detail's.
        assertEquals(BookDetailActivity.class.getName(), shadowOf(topic).getNextStartedActivity().getComponent().getClassName());
        tapBeside(bookList, "The Moon Cake Party", R.id.tv_download);
        Intent download = shadowOf(topic).peekNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("B0000000-0000-0000-0000-000000000009", download.getStringExtra("BookGUID"));
        // The scanner that opens downloads the book by its printed code.
        assertTrue(downloadByScan(topic, "B0000000-0000-0000-0000-000000000009").getDownloadPercent() >= 100);
    }

    /**
     * A topic's page of books that the server refuses or the network drops ends its loading: the
     * first page shows the retry view, whose tap loads it; a later page comes with the next load-more.
     */
    @Test
    public void aTopicsFailedPageOfBooksIsAskedAgain() throws Exception {
        // Book pages for this route are cut from the catalogue's books list in the order it holds
        // them.
        final JSONArray all = StandInServer.get().catalogue.getJSONArray("books");
        // A one-element array so the handler lambda can count its calls.
        final int[] calls = {0};
        // Calls to topic 102's books are counted: call 1 fails with 500 (the count goes 0 to 1),
        // call 2 serves page 1, call 3 throws as a dropped network (the count reaches 3), and call
        // 4 serves page 2.
        StandInServer.get().on(URLS.SPECIAL_TOPIC_BOOK_URL + "/102/books", call -> {
            if (calls[0]++ == 0) {
                throw new StandInServer.Failure(500, "busy");
            } else if (calls[0] == 3) {
                throw new IllegalStateException("the network drops it");
            }
            int page = Integer.parseInt(call.query.get("page"));
            JSONArray list = new JSONArray();
            // Page p holds books (p - 1) * 3 to p * 3 - 1: page 1 is indices 0 to 2 and page 2 is
            // indices 3 to 5.
            for (int i = (page - 1) * 3; i < page * 3; i++) {
                list.put(new JSONObject().put("bookGUID", all.getJSONObject(i).getString("guid")).put("readCount", 0)
                        .put("bookName", all.getJSONObject(i).getString("name")).put("bookCoverURL", all.getJSONObject(i).getString("cover")));
            }
            // hasNextPage is always true, so the list never reaches an end, and loadMore stops
            // only when the wanted title shows.
            return new JSONObject().put("list", list).put("hasNextPage", true);
        });
        SpecialTopicBookActivity topic = openTopic("Little scientists");
        View failed = topic.findViewById(R.id.load_failed);
        // The 500 on the first call must show the failure view and end the loading overlay.
        assertTrue(waitFor(() -> failed.isShown()));
        assertFalse(topic.findViewById(R.id.rl_loading).isShown());
        failed.performClick();
        RecyclerView bookList = (RecyclerView) topic.findViewById(R.id.xr_recycler_book_view);
        assertTrue(waitFor(() -> showsText(bookList, "The Little Seed")));
        // A successful retry hides the failure view again.
        assertFalse(failed.isShown());
        // Scrolling hits the dropped third call, then the fourth call serves page 2, which holds
        // this title.
        assertTrue(loadMore(bookList, "Little Fox Finds a Home"));
    }

    /** A load-more with no network skips no page: the next one, online, loads the page after the shown ones. */
    @Test
    public void aLoadMoreWithNoNetworkSkipsNoPage() throws Exception {
        SpecialTopicBookActivity topic = openTopic("Bedtime stories");
        RecyclerView bookList = (RecyclerView) topic.findViewById(R.id.xr_recycler_book_view);
        assertTrue(waitFor(() -> showsText(bookList, "The Sleepy Dragon")));
        ConnectivityManager connectivity = (ConnectivityManager) topic.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the online infos so each network type can be restored after the offline scroll.
        NetworkInfo[] online = connectivity.getAllNetworkInfo();
        for (NetworkInfo info : online) {
            // Replaces each type's info with a disconnected, unavailable one, so the app sees no
            // network at all.
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // A single load-more attempt while offline.
        scrollToEnd(bookList);
        for (NetworkInfo info : online) {
            shadowOf(connectivity).setNetworkInfo(info.getType(), info);
        }
        // The title must come from the page right after the shown ones, reached by loading online.
        assertTrue(loadMore(bookList, "Rain Boots for Bear"));
    }

    /** Search: hot words, suggestions while typing, results a page at a time, and the history kept. */
    @Test
    public void searchFindsBooksPageByPage() throws Exception {
        MainManageActivity main = store();
        storePage(main).findViewById(R.id.search_btn).performClick();
        SearchActivity search = (SearchActivity) next(main);
        assertTrue("hot words", waitFor(() -> showsText(search.findViewById(R.id.ll_hot_words), "Dinosaurs")));
        SearchView box = (SearchView) search.findViewById(R.id.search_view);
        // Passing false types into the box without submitting, which should bring up suggestions
        // only.
        box.setQuery("drag", false);
        RecyclerView lead = (RecyclerView) search.findViewById(R.id.lead_recyclerView);
        assertTrue("suggestions", waitFor(() -> showsText(lead, "The Sleepy Dragon")));
        shot(search, "store-8-search-lead");
        Thread.sleep(800);
        // Tapping a hot word runs a search for it, as the Dinosaurs result below checks.
        tap(search.findViewById(R.id.ll_hot_words), "Dinosaurs");
        RecyclerView results = (RecyclerView) search.findViewById(R.id.rv);
        assertTrue("hot word searched", waitFor(() -> showsText(results, "Dinosaurs Alive")));
        // Passing true submits the keyword; this is the search whose paging and history are
        // checked.
        box.setQuery("Dream", true);
        assertTrue(waitFor(() -> showsText(results, "The Little Seed")));
        shot(search, "store-9-search-results");
        // Same check as for a module's list: page to the last title, then two more scrolls must
        // not add items.
        assertTrue(loadMore(results, "Tanks and Ships of Long Ago"));
        int count = results.getAdapter().getItemCount();
        scrollToEnd(results);
        scrollToEnd(results);
        assertEquals("no page after the last", count, results.getAdapter().getItemCount());
        // Closing the screen makes the next search button tap open a new SearchActivity, which
        // must show the stored history.
        search.finish();

        Thread.sleep(800);
        storePage(main).findViewById(R.id.search_btn).performClick();
        SearchActivity again = (SearchActivity) next(main);
        assertTrue(showsText(again.findViewById(R.id.rv_history), "Dream"));
        shot(again, "store-10-search-history");
    }

    /** History keeps the newest first and drops a repeat; an empty keyword sends nothing. */
    @Test
    public void searchHistoryKeepsOrderAndDropsRepeats() throws Exception {
        MainManageActivity main = store();
        storePage(main).findViewById(R.id.search_btn).performClick();
        SearchActivity search = (SearchActivity) next(main);
        SearchView box = (SearchView) search.findViewById(R.id.search_view);
        // Trace with a repeat that is dropped, not moved: Sea gives [Sea], Moon gives [Moon, Sea],
        // and the second Sea leaves [Moon, Sea].
        for (String keyword : new String[] {"Sea", "Moon", "Sea"}) {
            box.setQuery(keyword, true);
            idle();
        }
        // The history is read from the application's getBookPaths list, so it outlives the search
        // screen.
        assertEquals("[Moon, Sea]", ((MainApplication) search.getApplication()).getBookPaths().toString());
        // Submitting an empty keyword must leave the history at two entries and keep its view
        // shown.
        box.setQuery("", true);
        idle();
        assertEquals(2, ((MainApplication) search.getApplication()).getBookPaths().size());
        assertTrue(search.findViewById(R.id.rv_history).isShown());
    }

    /**
     * The detail page shows the book, zooms its cover, shares it, and its button starts the
     * download; its file-list worker ends with the page. An unknown book shows the failure view.
     */
    @Test
    public void bookDetailShowsTheBookAndStartsItsDownload() throws Exception {
        MainManageActivity main = store();
        tapBeside(storePage(main), "Little Fox Finds a Home", R.id.iv_second_type_pic);
        // Built through a controller from the started intent so the test can drive the page's
        // lifecycle to destroy later.
        ActivityController<BookDetailActivity> page = Robolectric.buildActivity(BookDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        BookDetailActivity detail = page.get();
        assertTrue(waitFor(() -> showsText(detail.findViewById(R.id.tv_book_contents), "warm place to sleep")));
        shot(detail, "store-11-detail");
        detail.findViewById(R.id.iv_book_cover1).performClick();
        // A cover tap must open the zoom dialog; it is closed before the next tap.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageShowDialog2);
        ShadowDialog.getLatestDialog().dismiss();
        Thread.sleep(800);
        detail.findViewById(R.id.iv_share).performClick();
        // The share panel is an AlertDialog that must be showing, not just created.
        assertTrue("share panel", waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().dismiss();
        Thread.sleep(800);
        detail.findViewById(R.id.pb_download).performClick();
        Intent download = shadowOf(detail).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("B0000000-0000-0000-0000-000000000004", download.getStringExtra("BookGUID"));
        // Ending the lifecycle must let the page's inner-class worker stop, as detailWorkerAlive
        // checks.
        page.pause().stop().destroy();
        assertTrue("worker ended", waitFor(() -> !detailWorkerAlive()));

        // A GUID the server has no book for must end in the failure view.
        Intent unknown = new Intent(main, BookDetailActivity.class).putExtra("bookGUID", "NO-SUCH-BOOK");
        BookDetailActivity missing = Robolectric.buildActivity(BookDetailActivity.class, unknown).setup().get();
        assertTrue(waitFor(() -> missing.findViewById(R.id.load_failed).isShown()));
    }

    /**
     * Scans every live thread's stack for a frame whose class name starts with BookDetailActivity
     * plus "$", which marks a nested or anonymous class; any such frame on any thread counts as a
     * running worker.
     */
    private static boolean detailWorkerAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(BookDetailActivity.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Launches through AppDriver.launchLaterRun and fails the test with "store loaded" if the
     * module titles never show.
     */
    private static MainManageActivity store() throws Exception {
        MainManageActivity main = (MainManageActivity) launchLaterRun();
        assertTrue("store loaded", waitFor(() -> showsText(storePage(main), "Picture books")));
        return main;
    }

    private static View storePage(MainManageActivity main) {
        // Finds the store tab by its fragment tag; if no fragment has that tag, the call on the
        // null result throws.
        return main.getSupportFragmentManager().findFragmentByTag("BookStoreNewFragment").getView();
    }

    private static DialogFragment advert(MainManageActivity main) {
        Fragment ad = main.getSupportFragmentManager().findFragmentByTag("AdDialog");
        // Null when no advert fragment is present; a fragment with that tag that is not a
        // DialogFragment makes the cast throw.
        return ad == null ? null : (DialogFragment) ad;
    }

    /** Opens the special topic named name from the store's topic list. */
    private static SpecialTopicBookActivity openTopic(String name) throws Exception {
        MainManageActivity main = store();
        seeAll(main, "Special topics");
        SpecialTopicActivity topics = (SpecialTopicActivity) next(main);
        RecyclerView topicList = (RecyclerView) topics.findViewById(R.id.xrv_special_topic);
        // The row must show before tapBeside looks for it, because findText returns null for text
        // it cannot see.
        assertTrue(waitFor(() -> showsText(topicList, name)));
        tapBeside(topicList, name, R.id.iv_special_topic_pic);
        return (SpecialTopicBookActivity) next(topics);
    }

    /** Taps "see all" of the store module titled title. */
    private static void seeAll(MainManageActivity main, String title) throws Exception {
        RecyclerView modules = (RecyclerView) storePage(main).findViewById(R.id.xrv_book_list);
        // Scrolls one position at a time until the titled module is bound, giving up after the
        // adapter's item count; if the title never shows, tapBeside fails on the null row.
        for (int i = 0; i < modules.getAdapter().getItemCount() && findText(modules, title) == null; i++) {
            modules.scrollToPosition(i);
            idle();
        }
        tapBeside(modules, title, R.id.ll_see_all);
    }

    /** Taps the view id that sits beside (in the nearest row holding) the text under root. */
    private static void tapBeside(View root, String text, int id) {
        View row = findText(root, text);
        // Climbs from the text's view to the first ancestor that holds id; if no ancestor holds
        // it, the climb goes past root and ends in an exception.
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(id).performClick();
        idle();
    }

    /** Taps the nearest clickable view holding text under root. */
    private static void tap(View root, String text) {
        View view = findText(root, text);
        // Climbs to the first clickable ancestor, so text inside a clickable row triggers the
        // row's own handler.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The list on the pager's shown page. */
    private static RecyclerView shownList(View pager) {
        // Takes the pager's first child view as the shown page and reads its list.
        View page = ((android.support.v4.view.ViewPager) pager).getChildAt(0);
        return (RecyclerView) page.findViewById(R.id.xrv_books);
    }

    /** Scrolls list to its end, as a user's fling does, until text shows; false if it never does. */
    static boolean loadMore(RecyclerView list, String text) throws Exception {
        // At most 20 scrolls; each one advances the main looper clock by 1 s and also waits 200 ms
        // of real time.
        for (int i = 0; i < 20; i++) {
            scrollToEnd(list);
            if (showsText(list, text)) {
                return true;
            }
        }
        return false;
    }

    /** Scrolls list to its end and drags a finger up across it there. */
    private static void scrollToEnd(RecyclerView list) throws Exception {
        // Jumps to the last item so the drag below lands at the end, where load-more is triggered.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        float x = list.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        // The drag starts at 80 % of the height; ten moves 10 ms apart each rise 6 %, so the tenth
        // is at 0.8 - 0.6 = 20 %, where the up event at 500 ms ends it.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, list.getHeight() * 0.8f, 0));
        for (int i = 1; i <= 10; i++) {
            float y = list.getHeight() * (0.8f - i * 0.06f);
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x, list.getHeight() * 0.2f, 0));
        // Advancing the clock by a second runs delayed work that the drag posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Real time for work on other threads, such as the server's reply, before idle runs
        // whatever they posted back.
        Thread.sleep(200);
        idle();
    }
}
