package com.syviria.dreambook;

import static com.syviria.dreambook.AppDriver.download;
import static com.syviria.dreambook.AppDriver.idle;
import static com.syviria.dreambook.AppDriver.launchLaterRun;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.openFromShelf;
import static com.syviria.dreambook.AppDriver.openSettings;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.shownReader;
import static com.syviria.dreambook.AppDriver.signIn;
import static com.syviria.dreambook.AppDriver.type;
import static com.syviria.dreambook.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.activity.ExchangeCouponsActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.UniformDeblockingActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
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
 * Unlocking and buying books (the reader's unlock at a priced book's locked page: BookDownloader →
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
    /** 6 coins, on sale at 3. */
    private static final String MOON_CAKE = "B0000000-0000-0000-0000-000000000009";
    /** 8 coins, free for a limited time. */
    private static final String RAIN_BOOTS = "B0000000-0000-0000-0000-000000000012";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** The app's database outlives a test (DatabaseHelper is a singleton): each test starts with no unlocked book. */
    @Before
    public void lockAllBooks() {
        BookActivationStore.getInstance().reset(RuntimeEnvironment.getApplication());
    }

    /**
     * A priced book downloads whole and opens locked at its locked page. Its pay dialog asks for
     * more coins than the user has, so Buy opens the exchange of diamonds for coins; then the coins
     * buy the page. A book priced in diamonds is bought with them. The purchase history lists both.
     */
    @Test
    public void lockedPagesOfBooksAreBoughtWithCoinsAfterAnExchangeOrWithDiamonds() throws Exception {
        FragmentActivity main = signedIn("13800000101");
        final JSONObject account = account(main);
        // The one place where billing counts as paid: diamonds recharged before this test.
        account.put("diamonds", 30);

        // The balance (0 coins) does not cover the price: Buy opens the exchange.
        DialogFragment pay = openPayDialog(main, STARS, 30, "PayAssembleDialog");
        final FragmentActivity reader = pay.getActivity();
        shot(pay.getDialog().getWindow().getDecorView(), "purchase-pay-in-reader");
        pay.getDialog().findViewById(R.id.rl_purchase).performClick();
        final DialogFragment exchange = waitForDialog(reader, "coinToMxzDialog");
        final RecyclerView offers = (RecyclerView) exchange.getDialog().findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> offers.getChildCount() == 2));
        offers.getChildAt(0).findViewById(R.id.tv_parent).performClick();
        exchange.getDialog().findViewById(R.id.go_exchange).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(waitFor(() -> account.optInt("coins") == 30));
        assertEquals(27, account.optInt("diamonds"));
        assertFalse(BookActivationStore.getInstance().isActivated(main, STARS));

        // Now the coins cover it, at the page again: the server takes them, the book unlocks and
        // no page stays locked.
        assertTrue(((MXRARActivity) reader).MsgNeedUnLockBook());
        waitForDialog(reader, "PayAssembleDialog").getDialog().findViewById(R.id.rl_purchase).performClick();
        assertTrue(waitFor(() -> BookActivationStore.getInstance().isActivated(main, STARS)));
        assertEquals(0, account.optInt("coins"));
        ((MXRARActivity) reader).MsgActiveStartPage();
        assertEquals("Game.SetBookLockIndex(-1)", last(UnityPlayer.received));

        // A book priced in diamonds is paid from the diamonds left.
        pay = openPayDialog(main, ROCKETS, 18, "PaySingleDialog");
        pay.getDialog().findViewById(R.id.rl_purchase).performClick();
        assertTrue(waitFor(() -> BookActivationStore.getInstance().isActivated(main, ROCKETS)));
        assertEquals(9, account.optInt("diamonds"));

        // The shelf menu's purchase history lists both.
        main.findViewById(R.id.tab_shelf).performClick();
        idle();
        main.findViewById(R.id.shelf_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_menu_purchase).performClick();
        Activity history = next(main);
        assertEquals(history.getString(R.string.purchase_history), ((Toolbar) history.findViewById(R.id.toolbar)).getTitle().toString());
        shot(history, "purchase-history");
        assertTrue(showsText(history.getWindow().getDecorView(), "Stars and Planets"));
        assertTrue(showsText(history.getWindow().getDecorView(), "How Rockets Work"));
    }

    @Test
    public void theServerRefusesAPurchaseTheCoinsNoLongerCover() throws Exception {
        FragmentActivity main = signedIn("13800000102");
        JSONObject account = account(main);
        account.put("coins", 30);
        DialogFragment pay = openPayDialog(main, STARS, 30, "PayAssembleDialog");
        // The same account spends its coins elsewhere while the dialog shows the old balance.
        account.put("coins", 10);
        pay.getDialog().findViewById(R.id.rl_purchase).performClick();
        assertTrue(waitFor(() -> main.getString(R.string.purchase_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(BookActivationStore.getInstance().isActivated(main, STARS));
        assertEquals(10, account.optInt("coins"));
    }

    /** While their sales run, one book is bought at its discount price and one unlocks for nothing. */
    @Test
    public void aSaleBookIsBoughtAtItsDiscountAndALimitedFreeBookUnlocksWithoutPaying() throws Exception {
        FragmentActivity main = signedIn("13800000107");
        JSONObject account = account(main);
        account.put("coins", 5);
        DialogFragment pay = openPayDialog(main, MOON_CAKE, 3, "PaySpecialSaleDialog");
        shot(pay.getDialog().getWindow().getDecorView(), "purchase-sale");
        pay.getDialog().findViewById(R.id.rl_purchase).performClick();
        assertTrue(waitFor(() -> BookActivationStore.getInstance().isActivated(main, MOON_CAKE)));
        assertEquals(2, account.optInt("coins"));

        pay = openPayDialog(main, RAIN_BOOTS, 8, "PayLimitFreeDialog");
        shot(pay.getDialog().getWindow().getDecorView(), "purchase-limited-free");
        pay.getDialog().findViewById(R.id.rl_purchase).performClick();
        assertTrue(waitFor(() -> BookActivationStore.getInstance().isActivated(main, RAIN_BOOTS)));
        assertEquals(2, account.optInt("coins"));
    }

    /**
     * From the reader's pay dialog, the activation page takes a code: a wrong or expired one gets
     * its own message, the book's code unlocks the reader's page, and the same code entered again
     * (after another user, then this one again through the settings' account switch, which locks
     * the device's books again) is refused as used.
     */
    @Test
    public void activationCodesUnlockTheReadersBookOnceAndBadCodesGetTheirOwnMessage() throws Exception {
        FragmentActivity main = signedIn("13800000103");
        DialogFragment pay = openPayDialog(main, STARS, 30, "PayAssembleDialog");
        MXRARActivity reader = (MXRARActivity) pay.getActivity();
        pay.getDialog().findViewById(R.id.rl_activate).performClick();
        Activity middle = next(reader);
        UniformDeblockingActivity page = (UniformDeblockingActivity) next(middle);
        shot(page, "purchase-activation-page");
        js(page).activateAndDownload("NOT-A-CODE");
        expectToast(page, R.string.activate_code_in_correct);
        js(page).activateAndDownload("STARS-2016");
        expectToast(page, R.string.single_code_timeout);
        assertFalse(BookActivationStore.getInstance().isActivated(main, STARS));

        js(page).activateAndDownload("STARS-0001");
        assertTrue(waitFor(page::isFinishing));
        assertTrue(BookActivationStore.getInstance().isActivated(main, STARS));
        // The page's result reaches the reader through the middle screen: no page stays locked.
        shadowOf(middle).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), null);
        assertTrue(waitFor(() -> reader.getLockedPageIndex() == -1));

        // Another user signs in; switching back in the settings locks the device's books again.
        Activity settings = openSettings(signIn("13800000113", "secret13"));
        settings.findViewById(R.id.tv_logout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Activity login = next(settings);
        type(login.findViewById(R.id.et_phone), "13800000103");
        type(login.findViewById(R.id.et_password), "secret03");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(waitFor(login::isFinishing));
        shadowOf(settings).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertFalse(BookActivationStore.getInstance().isActivated(main, STARS));
        pay = openPayDialog(main, STARS, 30, "PayAssembleDialog");
        pay.getDialog().findViewById(R.id.rl_activate).performClick();
        page = (UniformDeblockingActivity) next(next(pay.getActivity()));
        js(page).activateAndDownload("STARS-0001");
        expectToast(page, R.string.single_code_used);
    }

    private static UniformDeblockingActivity.JSNotify js(UniformDeblockingActivity page) {
        return (UniformDeblockingActivity.JSNotify) shadowOf((WebView) page.findViewById(R.id.webView_activate))
                .getJavascriptInterface("ACTIVATE");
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

    /**
     * Downloads the priced book by its barcode, opens it from the shelf and plays Unity at its
     * locked page: the scene is sent the locked page, then asks for the unlock. The pay dialog
     * that opens, showing the price (a limited-free book's, struck, with its unit).
     */
    private static DialogFragment openPayDialog(FragmentActivity main, String guid, int price, String dialog)
            throws Exception {
        download(main, guid);
        MXRARActivity reader = (MXRARActivity) openFromShelf(main, guid).get();
        shownReader(reader, OnLineReadFragment.class);
        reader.MsgActiveStartPage();
        assertEquals("Game.SetBookLockIndex(1)", last(UnityPlayer.received));
        assertTrue(reader.MsgNeedUnLockBook());
        DialogFragment pay = waitForDialog(reader, dialog);
        assertEquals(String.valueOf(price), ((TextView) pay.getDialog().findViewById(R.id.tv_price)).getText().toString().split(" ")[0]);
        return pay;
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static DialogFragment waitForDialog(final FragmentActivity host, final String tag) throws Exception {
        assertTrue(tag, waitFor(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null));
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void expectToast(final Activity activity, final int message) throws Exception {
        assertTrue(activity.getString(message), waitFor(() ->
                activity.getString(message).equals(ShadowToast.getTextOfLatestToast())));
    }
}
