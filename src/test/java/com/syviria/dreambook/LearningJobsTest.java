/*
 * Drives the app's learning screens from sign-in onward. Each test taps through real activities,
 * then checks both what the screens show and what the server recorded, reading server state
 * straight from StandInServer.get(). Activities that Robolectric only records as started intents
 * are taken up with next(...) or built with Robolectric.buildActivity. Results between screens are
 * handed back by hand with receiveResult, in the order the screens return. React Native screens
 * are driven by calling the MXRNInterface module that js() fetches, and checked through the events
 * that emitted() collects. Each test signs in with its own phone number.
 */
package com.syviria.dreambook;

import static com.syviria.dreambook.AppDriver.downloadBook;
import static com.syviria.dreambook.AppDriver.findText;
import static com.syviria.dreambook.AppDriver.idle;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.openSettings;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.signIn;
import static com.syviria.dreambook.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReactContext;
import com.syviria.dreambook.activity.AboutActivity;
import com.syviria.dreambook.activity.DreamTreeActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.KnowledgePracticeActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.PersonalInfoActivity;
import com.syviria.dreambook.activity.SuggestionActivity;
import com.syviria.dreambook.activity.TestTipActivity;
import com.syviria.dreambook.fragment.TestFragment;
import com.syviria.dreambook.model.SectionInfo;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.react.ClearBooksActivity;
import com.syviria.react.MXRNInterface;
import com.syviria.react.MissionCompleteActivity;
import com.syviria.react.QaListActivity;
import com.syviria.react.UserInfoActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;

import org.kobjects.base64.Base64;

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
import org.robolectric.shadows.ShadowToast;

/** The learning jobs: quizzes, course practice, the knowledge and dream trees, the React Native screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LearningJobsTest {

    /**
     * GUIDs of two books that downloadBook fetches; the clear-books and dream-tree tests key their
     * checks on them.
     */
    private static final String SEED = "B0000000-0000-0000-0000-000000000001";
    private static final String SEA = "B0000000-0000-0000-0000-000000000003";

    /**
     * Runs once before any test here; the HTTP calls below and the server state the tests read
     * both depend on it.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /**
     * L1: the feed's question list (RN) opens a quiz; a page moves on only with an answer chosen;
     * one right of two scores 50, which the server ranks; the RN result's close ends the quiz.
     * The list's second quiz, all right, scores 100.
     */
    @Test
    public void quizFromTheQuestionList() throws Exception {
        // The server keys read below are "user:" plus this account's userId, so each test reads
        // the state of its own sign-in.
        Activity main = signIn("13800000101", "secret101");
        // The feed has a post, so its list (whose header holds the question list button) shows.
        HttpURLConnection post = (HttpURLConnection) new URL(URLS.route(URLS.PUBLISH_DYNAMIC_URL)).openConnection();
        post.setRequestMethod("POST");
        // The mxr-key header carries the device JSON, encoded by ResponseDecoder.encode and then
        // Base64. The body is the post JSON, encrypted and Base64-encoded. CR and LF are stripped
        // from both so each goes as one line.
        post.setRequestProperty("mxr-key", Base64.encode(ResponseDecoder.encode("{\"userId\":7,\"deviceId\":\"D7\",\"osType\":2}", true))
                .replaceAll("[\r\n]", ""));
        post.setDoOutput(true);
        post.getOutputStream().write(Base64.encode(ResponseDecoder.encrypt("{\"userId\":7,\"contentWord\":\"Quiz time\",\"topicIds\":\"1\"}",
                true)).replaceAll("[\r\n]", "").getBytes("UTF-8"));
        // A 200 reply means the post was accepted before the feed is opened, so the feed has a
        // list to show.
        assertEquals(200, post.getResponseCode());
        main.findViewById(R.id.tab_dream).performClick();
        idle();
        // The feed is the fragment tagged DreamGroupFragment in the main activity; its root view
        // is kept for the polls below.
        final View feed = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("DreamGroupFragment").getView();
        // The header button appears only after the feed's data arrives, so it is polled for rather
        // than looked up at once.
        assertTrue(waitFor(() -> feed.findViewById(R.id.iv_question) != null));
        feed.findViewById(R.id.iv_question).performClick();
        Activity list = next(main);
        assertTrue(list instanceof QaListActivity);
        // The RN screen's view tree carries the text questionList, which tells this screen apart
        // from the other RN screens.
        assertTrue(showsText(root(list), "questionList"));
        shot(list, "learning-qa-list");

        // Calls the native module as JS would, asking for quiz 1; the quiz activity it starts is
        // taken up by next(list).
        js(list).goToQAExerciseViewController(1);
        final ExamActivity exam = (ExamActivity) next(list);
        assertTrue(waitFor(() -> showsText(root(exam), "What does a seed need to grow?")));
        shot(exam, "learning-quiz");
        // The question's last answer shows whole.
        TextView salt = findText(root(exam), "Salt");
        // getGlobalVisibleRect returns false for a view wholly off screen. A visible height equal
        // to the view's height means no part of the last answer is clipped on the 640dp-high
        // screen.
        Rect shown = new Rect();
        assertTrue(salt.getGlobalVisibleRect(shown) && shown.height() == salt.getHeight());
        // Tapping next with no answer chosen must not move on: the latest toast must start with
        // the correct_count string formatted with 1.
        exam.findViewById(R.id.next_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(exam.getString(R.string.correct_count, 1)));

        choose(exam, "Water");
        exam.findViewById(R.id.next_btn).performClick();
        assertTrue(waitFor(() -> showsText(root(exam), "Where do roots grow?")));
        choose(exam, "In the sky");
        exam.findViewById(R.id.next_btn).performClick();
        // The result screen starts only after main-looper delays run, so each poll advances the
        // looper clock 500 ms, then checks whether an activity was started.
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(exam).peekNextStartedActivity() != null;
        }));
        // One right answer of two gives 1 / 2 = 50 percent, stored by the server in this user's
        // quizScores under the quiz id "1".
        assertEquals(50, StandInServer.get().clients.get("user:" + StandInServer.get().accounts.get("13800000101")
                .getInt("userId")).getJSONObject("quizScores").getInt("1"));
        Activity result = next(exam);
        assertTrue(result instanceof MissionCompleteActivity);
        // The RN result screen is handed its data as JSON text; accuracy 50 and ranking position 1
        // are read from it as shown strings.
        assertTrue(showsText(root(result), "\"accuracy\":50"));
        assertTrue(showsText(root(result), "\"currentRankingSort\":1"));
        shot(result, "learning-quiz-result");

        js(result).closeMissionComplete();
        assertTrue(result.isFinishing());
        // Closing the RN result finishes it. The quiz finishes only once that result code is
        // handed back to it, which Robolectric does not do by itself.
        shadowOf(exam).receiveResult(shadowOf(exam).getNextStartedActivityForResult().intent, shadowOf(result).getResultCode(), null);
        assertTrue(exam.isFinishing());

        // The second quiz of the list: its one question answered right scores 100.
        js(list).goToQAExerciseViewController(2);
        // The list screen is still open, so the second quiz is asked for from it the same way.
        final ExamActivity second = (ExamActivity) next(list);
        assertTrue(waitFor(() -> showsText(root(second), "Which animal has eight arms?")));
        choose(second, "Octopus");
        second.findViewById(R.id.next_btn).performClick();
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(second).peekNextStartedActivity() != null;
        }));
        // One question answered right gives 1 / 1, so accuracy 100.
        assertTrue(showsText(root(next(second)), "\"accuracy\":100"));
    }

    /**
     * L4: the store's user centre (RN) shows the user; its JS opens about, feedback and the
     * profile (whose change reaches JS as an event), encodes and decodes Base64 and logs out.
     */
    @Test
    public void userCentreCallsReachTheirScreens() throws Exception {
        Activity main = signIn("13800000102", "secret102");
        // The store is the fragment tagged BookStoreNewFragment in the main activity.
        final View store = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("BookStoreNewFragment").getView();
        Thread.sleep(850);
        // The store's me icon opens the RN user centre, whose view tree must show the user's
        // nickname from the server.
        store.findViewById(R.id.iv_me).performClick();
        Activity centre = next(main);
        assertTrue(centre instanceof UserInfoActivity);
        assertTrue(showsText(root(centre), "userInfo"));
        assertTrue(showsText(root(centre), "Kid 0102"));
        shot(centre, "learning-user-centre");

        // The promise puts the value it resolves with, or the message it is rejected with, into
        // resolved[0]. Each call's result can then be checked or fed into the next call.
        final Object[] resolved = new Object[1];
        Promise promise = new Promise() {
            @Override
            public void resolve(Object value) {
                resolved[0] = value;
            }

            @Override
            public void reject(String code, String message) {
                resolved[0] = message;
            }
        };
        // The text resolved by the encode call is the input of the decode call. A rejection would
        // leave its message instead of the text and fail the round-trip check.
        js(centre).encodeBase64WithString("little seed", promise);
        js(centre).decodeBase64WithString((String) resolved[0], promise);
        assertEquals("little seed", resolved[0]);

        js(centre).goToAboutUs();
        assertTrue(next(centre) instanceof AboutActivity);
        js(centre).goToGiveFeedback();
        assertTrue(next(centre) instanceof SuggestionActivity);
        // The profile screen is started for a result. Handing back RESULT_OK makes the centre emit
        // userInfoUpdateEventReminer to JS with the user's data, which still names Kid 0102.
        js(centre).goToUserInfoSettings();
        ShadowActivity.IntentForResult profile = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals(PersonalInfoActivity.class.getName(), profile.intent.getComponent().getClassName());
        shadowOf(centre).receiveResult(profile.intent, Activity.RESULT_OK, null);
        assertTrue(emitted(centre, "userInfoUpdateEventReminer").contains("Kid 0102"));

        // The dialog that goToShare leads to is confirmed; the test then expects the login screen
        // and a logged-out state in AppUtils2.
        js(centre).goToShare();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(next(centre) instanceof LoginNewActivity);
        assertFalse(AppUtils2.getInstance().isLoggedIn(centre));
    }

    /**
     * L4: settings' clear cache offers the downloaded books to the RN clear screen; JS reads a
     * book's state and clears only the book it chose.
     */
    @Test
    public void clearBooksRemovesOnlyTheChosenBook() throws Exception {
        Activity main = signIn("13800000103", "secret103");
        // Two books are downloaded, so the clear screen has two to offer and clearing one can be
        // shown to leave the other.
        downloadBook(main, SEED);
        downloadBook(main, SEA);
        Activity settings = openSettings(main);
        settings.findViewById(R.id.fl_clear_cache).performClick();
        // Idling lets the dialog fragment commit before it is looked up by its tag.
        idle();
        DialogFragment clearCache = (DialogFragment) ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentByTag("ClearCacheDialog");
        // The dialog's clear_book entry opens the RN clear-books screen, which must list both
        // GUIDs.
        clearCache.getDialog().findViewById(R.id.clear_book).performClick();
        Activity clear = next(settings);
        assertTrue(clear instanceof ClearBooksActivity);
        assertTrue(showsText(root(clear), SEED) && showsText(root(clear), SEA));
        shot(clear, "learning-clear-books");

        final Object[] resolved = new Object[1];
        // Only resolve is recorded; a rejection leaves resolved[0] as it was, so the checks after
        // it fail.
        Promise promise = new Promise() {
            @Override
            public void resolve(Object value) {
                resolved[0] = value;
            }

            @Override
            public void reject(String code, String message) {
            }
        };
        // bookWithGUID resolves with a map of the book. A book fully fetched by downloadBook
        // reports state 4, the same value the state event carries after the download below.
        js(clear).bookWithGUID(SEED, promise);
        assertEquals(4, ((ReadableMap) resolved[0]).getInt("state"));
        // JS names the books to clear in a JSON selectList. Only SEED is named, so its row must be
        // gone from the database while SEA's stays.
        js(clear).clearLocalBooks("{\"selectList\":[\"" + SEED + "\"]}", promise);
        assertEquals(true, resolved[0]);
        assertNull(DatabaseHelper.getInstance(clear).getBookByGuid(SEED));
        assertTrue(DatabaseHelper.getInstance(clear).getBookByGuid(SEA) != null);

        // JS downloads the cleared book again; its completion and new state reach JS as events.
        js(clear).downloadBookWithGUID(SEED);
        // Each poll taps the positive button of a newly shown MaterialDialog once. tapped[0]
        // remembers it, so the same dialog is not tapped on every poll. Polling stops when the
        // download-complete event naming SEED has been emitted.
        final Dialog[] tapped = {null};
        assertTrue(waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != tapped[0] && dialog instanceof MaterialDialog && dialog.isShowing()) {
                tapped[0] = dialog;
                ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
            }
            return emitted(clear, "bookDownloadCompleteEventReminder").contains(SEED);
        }));
        // The state-change event for the fresh download carries state=4, matching what
        // bookWithGUID reported for a downloaded book.
        assertTrue(emitted(clear, "bookStateChangedEventReminder").contains("state=4"));
    }

    /**
     * L3 and L2: the "me" tab's knowledge tree lists the server's books; a book's dream tree
     * keeps its second node locked (its message names the score) until the first node's course
     * practice, from the book's examination file, is passed and uploaded, its result shown even
     * when the user leaves the app in the second before it shows, and kept, uploaded once, when
     * the screen turns under it.
     */
    @Test
    public void passingAPracticeOpensTheNextNodeOfTheDreamTree() throws Exception {
        Activity main = signIn("13800000104", "secret104");
        downloadBook(main, SEED);
        main.findViewById(R.id.tab_me).performClick();
        idle();
        Thread.sleep(850);
        main.findViewById(R.id.my_knowledge_tree).performClick();
        final Activity knowledge = next(main);
        // Both server books must be listed before a title is tapped. The tap goes to the title or
        // to its nearest parent that listens for clicks.
        assertTrue(waitFor(() -> showsText(root(knowledge), "The Little Seed") && showsText(root(knowledge), "Animals of the Sea")));
        shot(knowledge, "learning-knowledge-tree");
        clickable(findText(root(knowledge), "The Little Seed")).performClick();
        final Activity tree = next(knowledge);
        assertTrue(tree instanceof DreamTreeActivity);
        // Nodes are found through their SectionInfo tags by chapter id; the tree is polled until
        // node 12 has been built.
        assertTrue(waitFor(() -> node(tree, 12) != null));
        shot(tree, "learning-dream-tree");

        // Tapping the still-locked node 12 shows a dialog whose text holds 50. It is dismissed, so
        // the next getLatestDialog call returns node 11's dialog.
        node(tree, 12).performClick();
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "50"));
        ShadowDialog.getLatestDialog().dismiss();
        // Confirming node 11's dialog opens the test tip screen.
        node(tree, 11).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Activity tip = next(tree);
        assertTrue(tip instanceof TestTipActivity);
        shot(tip, "learning-test-tip");
        tip.findViewById(R.id.btn_start_test).performClick();
        assertEquals(KnowledgePracticeActivity.class.getName(),
                shadowOf(tip).peekNextStartedActivity().getComponent().getClassName());
        // The practice screen is built from the tip's started intent with an ActivityController,
        // so the test can pause, stop, restart and recreate it.
        ActivityController<KnowledgePracticeActivity> screen = Robolectric.buildActivity(KnowledgePracticeActivity.class,
                shadowOf(tip).getNextStartedActivity()).setup();
        final FragmentActivity practice = screen.get();
        shot(practice, "learning-practice");
        // Two pages, each answered right. The ViewPager keeps fragments of nearby pages alive, so
        // the shown page is the TestFragment whose position matches the current item.
        for (int page = 0; page < 2; page++) {
            View shown = null;
            int current = ((ViewPager) practice.findViewById(R.id.vp_practice)).getCurrentItem();
            for (Fragment fragment : practice.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof TestFragment && ((TestFragment) fragment).getPosition() == current) {
                    shown = fragment.getView();
                }
            }
            // Each page's right answer is Water or In the soil, whichever of the two the shown
            // page holds.
            TextView right = findText(shown, "Water") != null ? findText(shown, "Water") : findText(shown, "In the soil");
            clickable(right).performClick();
            shown.findViewById(R.id.btn_check_answer).performClick();
            if (page == 1) {
                // Home within the second before the result shows; it shows when the user is back.
                screen.pause().stop().saveInstanceState(new Bundle());
            }
            // Advances the looper 1100 ms, past the one-second wait before the next page or the
            // result. On the second page this runs while the screen is stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        // Back on the screen, the result that fell due while it was stopped must show, and the
        // record must have reached the server.
        screen.restart().start().resume();
        assertTrue(waitFor(() -> userState("13800000104").has("knowledgeRecords")));
        assertTrue(((DialogFragment) practice.getSupportFragmentManager()
                .findFragmentByTag("knowledgeTestUploadFragment")).getDialog().isShowing());
        shot(practice, "learning-practice-result");
        // The firstUnlock flag in the result intent is what the tip and the tree are handed below
        // to open node 12.
        assertTrue(shadowOf(practice).getResultIntent().getBooleanExtra("firstUnlock", false));
        // The screen turns under the result: it keeps its first unlock and sends its record once.
        screen.recreate();
        // recreate makes a new activity instance, so the checks after it read turned, not
        // practice.
        final FragmentActivity turned = screen.get();
        assertTrue(((DialogFragment) turned.getSupportFragmentManager()
                .findFragmentByTag("knowledgeTestUploadFragment")).getDialog().isShowing());
        assertTrue(shadowOf(turned).getResultIntent().getBooleanExtra("firstUnlock", false));
        // Results go back by hand, practice to tip and then tip to tree. Each carries the intent
        // of the screen above it, so the tree gets firstUnlock through the tip.
        shadowOf(tip).receiveResult(shadowOf(tip).getNextStartedActivityForResult().intent, shadowOf(turned).getResultCode(),
                shadowOf(turned).getResultIntent());
        shadowOf(tree).receiveResult(shadowOf(tree).getNextStartedActivityForResult().intent, shadowOf(tip).getResultCode(),
                shadowOf(tip).getResultIntent());
        // finalLockStatus 1 marks node 12 opened; node 11's correct rate is 100, two right of two.
        assertTrue(waitFor(() -> node(tree, 12) != null && ((SectionInfo) node(tree, 12).getTag()).getFinalLockStatus() == 1));
        assertEquals(100, ((SectionInfo) node(tree, 11).getTag()).getCorrectRate());
        // One record after the recreate shows the result was uploaded once, not once per activity
        // instance.
        assertEquals(1, userState("13800000104").getJSONArray("knowledgeRecords").length());
        // Leaving the tree ends it, which stops its download callbacks.
        new Instrumentation().callActivityOnDestroy(tree);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The JS side of an RN screen: MXRNInterface as its bridge hands it to JS. */
    private static MXRNInterface js(Activity activity) {
        // The RN screen's ReactRootView is the first child of the content frame. The current React
        // context holds the native module instances JS calls, so calling this one does what a JS
        // call to it would.
        ReactRootView view = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ReactContext context = view.getReactInstanceManager().getCurrentReactContext();
        return context.getNativeModule(MXRNInterface.class);
    }

    /** The dream tree's node of a chapter. */
    private static View node(Activity tree, int chapterId) {
        return find(root(tree), chapterId);
    }

    /**
     * Depth-first search, parent before children. It returns the first view whose tag is a
     * SectionInfo with the chapter id, or null when no view matches.
     */
    private static View find(View view, int chapterId) {
        if (view.getTag() instanceof SectionInfo && ((SectionInfo) view.getTag()).getChapterId() == chapterId) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), chapterId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view a tap on view reaches: itself or the nearest parent that listens for taps. */
    private static View clickable(View view) {
        // Climbs from the view through its parents until one has a click listener; a view with its
        // own listener is returned as is.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static JSONObject userState(String phone) throws Exception {
        // Server state per user sits under "user:" plus the userId. A user with none yet gets an
        // empty object, so has(...) checks in polls read false instead of throwing.
        JSONObject state = StandInServer.get().clients.get("user:" + StandInServer.get().accounts.get(phone).getInt("userId"));
        return state == null ? new JSONObject() : state;
    }

    /** What the native side emitted to JS under eventName so far, as text. */
    private static String emitted(Activity activity, String eventName) {
        ReactRootView view = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder events = new StringBuilder();
        // Each recorded JS call is a method name plus an argument array. Only emit calls whose
        // first argument is eventName count, and their payloads are appended in order, so a
        // contains check finds text from any of them.
        for (Object[] call : ((ReactContext) view.getReactInstanceManager().getCurrentReactContext()).getJSCalls()) {
            Object[] args = (Object[]) call[1];
            if ("emit".equals(call[0]) && eventName.equals(args[0])) {
                events.append(args[1]);
            }
        }
        return events.toString();
    }

    /** Taps the choice mark of the shown answer whose text holds answer. */
    private static void choose(Activity exam, String answer) {
        ((View) findText(root(exam), answer).getParent()).findViewById(R.id.answer_image).performClick();
        // The mark is a sibling of the answer text, found through the text's parent. Idling runs
        // the tap's posted work before the caller taps next.
        idle();
    }
}
