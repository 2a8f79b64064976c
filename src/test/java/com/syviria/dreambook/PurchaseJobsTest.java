package com.syviria.dreambook;

import static com.syviria.dreambook.AppDriver.idle;
import static com.syviria.dreambook.AppDriver.launchLaterRun;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.signIn;
import static com.syviria.dreambook.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.activity.ExchangeCouponsActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.UniformDeblockingActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.purchase.BookDownloader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.junit.Before;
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
 * Unlocking and buying books (the reader's unlock at a locked page: BookDownloader →
 * BookPurchaseManager → a pay dialog), activation codes, diamonds to coins, recharge and the
 * purchase history, with the stand-in server keeping balances, purchases and code uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchaseJobsTest {

    /** 30 coins, or one of its activation codes. */
    private static final String STARS = "B0000000-0000-0000-0000-000000000002";
    /** 18 diamonds. */
    private static final String ROCKETS = "B0000000-0000-0000-0000-000000000014";
    private static final String SEA = "B0000000-0000-0000-0000-000000000003";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** The app's database outlives a test (DatabaseHelper is a singleton): each test starts with no unlocked book. */
    @Before
    public void lockAllBooks() {
        BookActivationStore.getInstance().reset(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tooFewCoinsExchangeDiamondsThenBooksAreBoughtDownloadedAndListed() throws Exception {
        FragmentActivity main = signedIn("13800000101");
        final JSONObject account = account(main);
        // The one place where billing counts as paid: diamonds recharged before this test.
        account.put("diamonds", 30);

        // The balance (0 coins) does not cover the price: Buy opens the exchange.
        DialogFragment pay = openPayDialog(main, STARS, "Stars and Planets", 30, "PayAssembleDialog");
        pay.getDialog().findViewById(R.id.rl_purchase).performClick();
        final DialogFragment exchange = waitForDialog(main, "coinToMxzDialog");
        final RecyclerView offers = (RecyclerView) exchange.getDialog().findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> offers.getChildCount() == 2));
        offers.getChildAt(0).findViewById(R.id.tv_parent).performClick();
        exchange.getDialog().findViewById(R.id.go_exchange).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> account.optInt("coins") == 30));
        assertEquals(27, account.optInt("diamonds"));
        assertFalse(BookActivationStore.getInstance().isActivated(main, STARS));

        // Now the coins cover it: the server takes them and the book unlocks.
        pay = openPayDialog(main, STARS, "Stars and Planets", 30, "PayAssembleDialog");
        pay.getDialog().findViewById(R.id.rl_purchase).performClick();
        assertTrue(waitFor(() -> BookActivationStore.getInstance().isActivated(main, STARS)));
        assertEquals(0, account.optInt("coins"));

        // A book priced in diamonds, paid from the diamonds left, goes on to the download.
        pay = openPayDialog(main, ROCKETS, "How Rockets Work", 18, "PaySingleDialog");
        pay.getDialog().findViewById(R.id.rl_purchase).performClick();
        assertTrue(waitFor(() -> BookActivationStore.getInstance().isActivated(main, ROCKETS)));
        assertEquals(9, account.optInt("diamonds"));
        assertNotNull(DatabaseHelper.getInstance(main).getBookByGuid(ROCKETS));

        // The shelf menu's purchase history lists both.
        main.findViewById(R.id.tab_shelf).performClick();
        idle();
        main.findViewById(R.id.shelf_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_menu_purchase).performClick();
        Activity history = next(main);
        shot(history, "purchase-history");
        assertTrue(showsText(history.getWindow().getDecorView(), "Stars and Planets"));
        assertTrue(showsText(history.getWindow().getDecorView(), "How Rockets Work"));
    }

    @Test
    public void theServerRefusesAPurchaseTheCoinsNoLongerCover() throws Exception {
        FragmentActivity main = signedIn("13800000102");
        JSONObject account = account(main);
        account.put("coins", 30);
        DialogFragment pay = openPayDialog(main, STARS, "Stars and Planets", 30, "PayAssembleDialog");
        // The same account spends its coins elsewhere while the dialog shows the old balance.
        account.put("coins", 10);
        pay.getDialog().findViewById(R.id.rl_purchase).performClick();
        assertTrue(waitFor(() -> main.getString(R.string.purchase_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(BookActivationStore.getInstance().isActivated(main, STARS));
        assertEquals(10, account.optInt("coins"));
    }

    @Test
    public void activationCodesUnlockTheirBooksOnceAndBadCodesGetTheirOwnMessage() throws Exception {
        FragmentActivity main = signedIn("13800000103");
        DialogFragment pay = openPayDialog(main, STARS, "Stars and Planets", 30, "PayAssembleDialog");
        pay.getDialog().findViewById(R.id.rl_activate).performClick();
        UniformDeblockingActivity page = (UniformDeblockingActivity) next(main);
        shot(page, "purchase-activation-page");
        UniformDeblockingActivity.JSNotify js = (UniformDeblockingActivity.JSNotify)
                shadowOf((WebView) page.findViewById(R.id.webView_activate)).getJavascriptInterface("ACTIVATE");

        js.activateAndDownload("NOT-A-CODE");
        expectToast(page, R.string.activate_code_in_correct);
        js.activateAndDownload("STARS-2016");
        expectToast(page, R.string.single_code_timeout);
        assertFalse(BookActivationStore.getInstance().isActivated(main, STARS));

        activate(js, "STARS-0001");
        assertTrue(BookActivationStore.getInstance().isActivated(main, STARS));
        // A second code unlocks its own book; a code used once is refused the second time.
        activate(js, "SEA-0001");
        assertTrue(BookActivationStore.getInstance().isActivated(main, SEA));
        assertNotNull(DatabaseHelper.getInstance(main).getBookByGuid(SEA));
        js.activateAndDownload("STARS-0001");
        expectToast(page, R.string.single_code_used);
    }

    @Test
    public void anUnpaidRechargeLeavesTheBalance() throws Exception {
        FragmentActivity main = signedIn("13800000104");
        JSONObject account = account(main);
        account.put("diamonds", 5);
        main.findViewById(R.id.tab_me).performClick();
        idle();
        main.findViewById(R.id.fl_my_dream_diamond).performClick();
        final Activity recharge = next(main);
        final ListView offers = (ListView) recharge.findViewById(R.id.lv_recharge);
        assertTrue(waitFor(() -> offers.getChildCount() == 2));
        shot(recharge, "purchase-recharge");
        for (int id : new int[] {R.id.rl_aipay, R.id.rl_wechat}) {
            offers.performItemClick(offers.getChildAt(1), 1, 1);
            final Activity select = next(recharge);
            select.findViewById(id).performClick();
            select.findViewById(R.id.btn_recharge).performClick();
            assertTrue(waitFor(() -> account.optJSONArray("orders") != null
                    && account.optJSONArray("orders").length() == (id == R.id.rl_aipay ? 1 : 2)));
            shot(select, "purchase-select-recharge");
            assertFalse(select.isFinishing());
            assertFalse(account.getJSONArray("orders").getJSONObject(0).getBoolean("paid"));
        }
        assertEquals(5, account.optInt("diamonds"));
    }

    @Test
    public void dreamMoneyListsTheWaysToEarnCoinsAndSignsInOncePerDay() throws Exception {
        FragmentActivity main = signedIn("13800000105");
        main.findViewById(R.id.tab_me).performClick();
        idle();
        main.findViewById(R.id.fl_my_task).performClick();
        final Activity money = next(main);
        assertTrue(waitFor(() -> money.findViewById(R.id.ll_content).isShown()));
        shot(money, "purchase-dream-money");
        assertTrue(showsText(money.getWindow().getDecorView(), "Send feedback"));
        assertTrue(money.findViewById(R.id.ll_sign).isClickable());
        assertTrue(showsText(money.getWindow().getDecorView(), money.getString(R.string.earn_money, 10)));

        money.findViewById(R.id.ll_sign).performClick();
        assertTrue(waitFor(() -> !money.findViewById(R.id.ll_sign).isClickable()));
        assertEquals(1, account(main).optInt("signDays"));
        assertEquals(10, account(main).optInt("coins"));

        Thread.sleep(800); // the page ignores a tap within 800 ms of the last one
        money.findViewById(R.id.tv_money_explain).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * P4: the "me" tab's coupon page exchanges a code the server accepts; its bridge records the
     * code's book as unlocked and its download returns to the main screen. The code again is refused.
     */
    @Test
    public void aCouponFromTheMeTabUnlocksItsBookOnce() throws Exception {
        FragmentActivity main = signedIn("13800000106");
        main.findViewById(R.id.tab_me).performClick();
        idle();
        Thread.sleep(850);
        main.findViewById(R.id.fl_coupon).performClick();
        ExchangeCouponsActivity page = (ExchangeCouponsActivity) next(main);
        shot(page, "purchase-coupons");
        WebView web = (WebView) page.findViewById(R.id.webView);
        JSONObject reply = exchange(web, "SEA-0001");
        assertEquals(0, reply.getJSONObject("Header").getInt("ErrCode"));
        ((ExchangeCouponsActivity.JSEXCHANGE) shadowOf(web).getJavascriptInterface("EXCHANGE")).exchangeCoupons(reply.getString("Body"));
        assertTrue(BookActivationStore.getInstance().isActivated(main, SEA));
        ((ExchangeCouponsActivity.JSDOWNLOAD) shadowOf(web).getJavascriptInterface("DOWNLOAD")).download();
        assertTrue(next(page) instanceof MainManageActivity);
        assertEquals(2, exchange(web, "SEA-0001").getJSONObject("Header").getInt("ErrCode"));
    }

    /** The coupon page's exchange call, with the headers the page was loaded with: the reply. */
    private static JSONObject exchange(WebView web, String code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URLS.BASIC_URL + "/html/coupon/exchange").openConnection();
        connection.setRequestMethod("POST");
        for (Map.Entry<String, String> header : shadowOf(web).getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.setDoOutput(true);
        connection.getOutputStream().write(Base64.encode(ResponseDecoder.encrypt(new JSONObject().put("code", code).toString(), true))
                .replaceAll("[\r\n]", "").getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Signs in (registering the phone) and returns the main screen of a later run. */
    private static FragmentActivity signedIn(String phone) throws Exception {
        signIn(phone, "secret" + phone.substring(phone.length() - 2));
        return (FragmentActivity) launchLaterRun();
    }

    /** The signed-in user's record on the server. */
    private static JSONObject account(Activity activity) {
        return StandInServer.get().clients.computeIfAbsent(
                "user:" + DatabaseHelper.getInstance(activity).getLoginUserId(), k -> new JSONObject());
    }

    /** The reader's unlock at a locked page of a priced book that is not yet on this device: its pay dialog. */
    private static DialogFragment openPayDialog(FragmentActivity host, String guid, String name, int price, String dialog)
            throws Exception {
        Book book = new Book();
        book.setGUID(guid);
        book.setBookName(name);
        book.setCoverImagePath("");
        book.setUnlockType(1);
        book.setBookPrice(price);
        book.setLoadState(-1);
        new BookDownloader(host, book).requestDownload(0);
        return waitForDialog(host, dialog);
    }

    private static DialogFragment waitForDialog(final FragmentActivity host, final String tag) throws Exception {
        assertTrue(tag, waitFor(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null));
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The page's code entry; on mobile data the page asks before it downloads, and the user agrees. */
    private static void activate(UniformDeblockingActivity.JSNotify js, String code) throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        final int toasts = ShadowToast.shownToastCount();
        js.activateAndDownload(code);
        assertTrue(code, waitFor(() -> ShadowDialog.getLatestDialog() != before || ShadowToast.shownToastCount() > toasts));
        if (ShadowDialog.getLatestDialog() != before) {
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        }
    }

    private static void expectToast(final Activity activity, final int message) throws Exception {
        assertTrue(activity.getString(message), waitFor(() ->
                activity.getString(message).equals(ShadowToast.getTextOfLatestToast())));
    }
}
