/*
 * Drives each account job through the app's screens under Robolectric, tapping views and typing
 * text with the AppDriver helpers. Each test then checks the outcome in two places: the accounts
 * map that StandInServer keeps, and the login that DatabaseHelper stores on the device. The server
 * is started once for the class, and each test seeds its accounts with signIn, using phone numbers
 * no other test uses. New dialogs are found with newDialog by comparing against the latest dialog
 * taken just before the tap, started activities are followed with next, and shot records the key
 * screens.
 */
package com.syviria.dreambook;

import static com.syviria.dreambook.AppDriver.downloadBook;
import static com.syviria.dreambook.AppDriver.launchLaterRun;
import static com.syviria.dreambook.AppDriver.next;
import static com.syviria.dreambook.AppDriver.openFromShelf;
import static com.syviria.dreambook.AppDriver.openLogin;
import static com.syviria.dreambook.AppDriver.shot;
import static com.syviria.dreambook.AppDriver.showsText;
import static com.syviria.dreambook.AppDriver.shownReader;
import static com.syviria.dreambook.AppDriver.signIn;
import static com.syviria.dreambook.AppDriver.type;
import static com.syviria.dreambook.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.smssdk.SMSSDK;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.activity.EcnuAccountBindActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.activity.LoginMiddleActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.view.dialog.BindPhoneDialog;
import com.syviria.dreambook.view.dialog.CheckCodeDialog;
import com.syviria.react.UserInfoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs, each from the main screen of a later run as a user drives it, with the
 * stand-in server: log in, register, passwords, phone and linked accounts, the profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {

    /**
     * Started once for the whole class, not per test.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** The newest dialog, once one other than before shows. */
    private static Dialog newDialog(final Dialog before) throws Exception {
        // Passes only when the latest dialog is a different object from before and is showing, so
        // a dialog already on screen before the tap is never taken for the new one; e.g.
        // newDialog(check) waits for the refusal that opens over the code dialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** A1: the purchase flow's login relay; a wrong password is refused with the server's message, the right one logs in. */
    @Test
    public void loginRefusesAWrongPasswordThenLogsInThroughThePurchaseRelay() throws Exception {
        // Two accounts are signed in; the second is the logged-in one, which the refused attempt
        // must leave in place.
        signIn("13700000101", "secret1");
        signIn("13700000102", "secret2");
        // BookPurchaseManager starts the relay when a purchase needs a login.
        Activity relay = Robolectric.buildActivity(LoginMiddleActivity.class).setup().get();
        // The relay opens the login screen, which next returns.
        final Activity login = next(relay);
        type(login.findViewById(R.id.et_phone), "13700000101");
        type(login.findViewById(R.id.et_password), "wrong11");
        // Taken before the tap so newDialog can tell the refusal dialog from any earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.btn_login).performClick();
        Dialog refused = newDialog(before);
        assertTrue(showsText(refused.getWindow().getDecorView(), "account or password wrong"));
        // The stored login still belongs to the second account, so the wrong password changed
        // nothing.
        assertEquals("13700000102", DatabaseHelper.getInstance(login).getLoginUserAccount());
        shot(login, "account-login-refused");
        refused.dismiss();

        type(login.findViewById(R.id.et_password), "secret1");
        Thread.sleep(900);
        login.findViewById(R.id.btn_login).performClick();
        // The login screen reports RESULT_OK; the test then delivers that result to the relay
        // itself, and the relay must finish on it.
        assertTrue(waitFor(() -> shadowOf(login).getResultCode() == Activity.RESULT_OK));
        shadowOf(relay).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        assertTrue(relay.isFinishing());
        assertEquals("13700000101", DatabaseHelper.getInstance(login).getLoginUserAccount());
        // The stored user id must equal the one the server gave the account.
        assertEquals(StandInServer.get().accounts.get("13700000101").getInt("userId"),
                DatabaseHelper.getInstance(login).getLoginUserId());
    }

    /** A3: a wrong SMS code is refused with the code's message; the code sent registers and logs in. */
    @Test
    public void registerRefusesAWrongCodeThenRegisters() throws Exception {
        signIn("13700000201", "secret1");
        // The register link on the login screen opens the register screen.
        final Activity regist = next(click(openLogin(), R.id.tv_regist));
        type(regist.findViewById(R.id.et_phone), "13700000202");
        type(regist.findViewById(R.id.et_password), "secret2");
        type(regist.findViewById(R.id.et_password_repeat), "secret2");
        type(regist.findViewById(R.id.et_nickname), "Lily");
        // RECEIVE_SMS is granted before the step that sends the SMS code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        Dialog before = ShadowDialog.getLatestDialog();
        regist.findViewById(R.id.btn_regist_next).performClick();
        CheckCodeDialog check = (CheckCodeDialog) newDialog(before);
        // The code SMSSDK recorded as sent to this number with country code 86.
        String sent = SMSSDK.getSentCode("86", "13700000202");
        // A code sure to differ from the sent one: if 0000 was sent the test types 1111, otherwise
        // 0000.
        type(check.findViewById(R.id.et_checkcode), sent.equals("0000") ? "1111" : "0000");
        check.findViewById(R.id.btn_finish).performClick();
        // The refusal opens over the code dialog, so the code dialog is the one compared against.
        Dialog refused = newDialog(check);
        assertTrue(showsText(refused.getWindow().getDecorView(), regist.getString(R.string.identifying_code_error)));
        // The wrong code created no account for the number.
        assertFalse(StandInServer.get().accounts.containsKey("13700000202"));
        refused.dismiss();
        shot(regist, "account-register");

        // The same code dialog is reused with the right code.
        type(check.findViewById(R.id.et_checkcode), sent);
        Thread.sleep(900);
        check.findViewById(R.id.btn_finish).performClick();
        assertTrue(waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null));
        // Registering ends on the main screen, and the new account is the one logged in.
        assertTrue(next(regist) instanceof MainManageActivity);
        JSONObject account = StandInServer.get().accounts.get("13700000202");
        assertEquals("Lily", account.getString("userNickName"));
        assertEquals(account.getInt("userId"), DatabaseHelper.getInstance(regist).getLoginUserId());
    }

    /** A3's other refusal: a phone that exists is not registered again; its user logs in instead. */
    @Test
    public void registerRefusesAKnownPhoneWhoseUserLogsIn() throws Exception {
        signIn("13700000301", "secret1");
        // The id is read before the second sign-in so the checks below show the account kept it
        // instead of getting a new one.
        int userId = StandInServer.get().accounts.get("13700000301").getInt("userId");
        signIn("13700000302", "secret2");
        // Signing in again with the known phone returns the main screen logged in as that first
        // account.
        Activity main = signIn("13700000301", "secret1");
        assertEquals(userId, StandInServer.get().accounts.get("13700000301").getInt("userId"));
        assertEquals(userId, DatabaseHelper.getInstance(main).getLoginUserId());
        assertTrue(AppUtils2.getInstance().isLoggedIn(main));
    }

    /** A2: QQ login through ShareSDK; the first one creates the account, the next one finds it. */
    @Test
    public void qqLoginCreatesThenFindsTheAccount() throws Exception {
        // QQ logins in this test are answered with this token and nickname.
        ShareSDK.setPlatformUser(QQ.NAME, new PlatformDb("QQ-TOKEN-7", "Tom", "m", ""));
        Activity login = openLogin();
        click(login, R.id.iv_qq);
        assertTrue(waitFor(login::isFinishing));
        // QQ accounts are keyed qq: plus the token, here qq:QQ-TOKEN-7.
        JSONObject account = StandInServer.get().accounts.get("qq:QQ-TOKEN-7");
        assertEquals("Tom", account.getString("userNickName"));
        assertEquals(account.getInt("userId"), DatabaseHelper.getInstance(login).getLoginUserId());

        // A second QQ login must find the same account rather than create one, so the user id is
        // unchanged.
        login = openLogin();
        click(login, R.id.iv_qq);
        assertTrue(waitFor(login::isFinishing));
        assertEquals(account.getInt("userId"), DatabaseHelper.getInstance(login).getLoginUserId());
    }

    /** A6: the user centre's linked accounts: QQ binds, lists, and unbinds; the server no longer lists it. */
    @Test
    public void linkedAccountsBindAndUnbindQq() throws Exception {
        signIn("13700000601", "secret1");
        ShareSDK.setPlatformUser(QQ.NAME, new PlatformDb("QQ-TOKEN-6", "Sam", "m", ""));
        final Activity bind = linkedAccounts();
        // The bind rows appear only after the screen has loaded, so the test waits for the QQ row.
        assertTrue(waitFor(() -> bind.findViewById(R.id.fl_qq_bind).isShown()));
        click(bind, R.id.fl_qq_bind);
        assertTrue(waitFor(() -> showsText(bind.findViewById(R.id.fl_qq_bind), "Sam")));
        JSONObject account = StandInServer.get().accounts.get("13700000601");
        // Two logins on the account: the phone and the new QQ link.
        assertEquals(2, account.getJSONArray("logins").length());
        shot(bind, "account-linked");

        Thread.sleep(900);
        Dialog before = ShadowDialog.getLatestDialog();
        // Tapping the bound row again opens a confirmation; its positive button unbinds.
        click(bind, R.id.fl_qq_bind);
        ((MaterialDialog) newDialog(before)).getActionButton(DialogAction.POSITIVE).performClick();
        // account is the object read before the unbind, so this wait needs the server to change
        // that same object; the QQ key is gone afterwards.
        assertTrue(waitFor(() -> account.getJSONArray("logins").length() == 1));
        assertFalse(StandInServer.get().accounts.containsKey("qq:QQ-TOKEN-6"));
    }

    /** A4: "forgot password" on the login screen: the phone's SMS code, then a new password, which logs in. */
    @Test
    public void forgottenPasswordIsResetBySms() throws Exception {
        signIn("13700000401", "secret1");
        final Activity login = openLogin();
        Dialog before = ShadowDialog.getLatestDialog();
        click(login, R.id.tv_forget_password);
        // Each step opens the next dialog, phone entry, then the code check, then the new
        // password, each found against the one before it.
        Dialog reset = newDialog(before);
        type(reset.findViewById(R.id.et_phone_num), "13700000401");
        reset.findViewById(R.id.btn_next_step).performClick();
        Dialog check = newDialog(reset);
        assertTrue(check instanceof CheckCodeDialog);
        type(check.findViewById(R.id.et_checkcode), SMSSDK.getSentCode("86", "13700000401"));
        check.findViewById(R.id.btn_finish).performClick();
        Dialog setPassword = newDialog(check);
        type(setPassword.findViewById(R.id.et_psw), "secret9");
        type(setPassword.findViewById(R.id.et_confirm_psw), "secret9");
        shot(login, "account-reset-password");
        setPassword.findViewById(R.id.btn_finish).performClick();
        // Setting the password logs in and closes the login screen.
        assertTrue(waitFor(login::isFinishing));
        assertEquals("secret9", StandInServer.get().accounts.get("13700000401").getString("password"));
        assertEquals("13700000401", DatabaseHelper.getInstance(login).getLoginUserAccount());
    }

    /** A9: the user centre's "change password": a wrong old password is refused, the right one leads to the new one. */
    @Test
    public void passwordIsChangedAfterTheOldOneIsChecked() throws Exception {
        signIn("13700000901", "secret1");
        // The user centre is reached from a later run's main screen through its me button.
        UserInfoActivity centre = (UserInfoActivity) next(click(launchLaterRun(), R.id.iv_me));
        Dialog before = ShadowDialog.getLatestDialog();
        // The change-password dialog is opened by calling the centre directly rather than by a
        // tap.
        centre.openChangePwd();
        Dialog change = newDialog(before);
        type(change.findViewById(R.id.et_input_psw), "wrong11");
        change.findViewById(R.id.btn_next_step).performClick();
        Dialog refused = newDialog(change);
        assertTrue(showsText(refused.getWindow().getDecorView(), centre.getString(R.string.input_psw_error)));
        refused.dismiss();

        type(change.findViewById(R.id.et_input_psw), "secret1");
        Thread.sleep(900);
        change.findViewById(R.id.btn_next_step).performClick();
        // The refusal was the latest dialog, so the password dialog is looked for against it.
        Dialog setPassword = newDialog(refused);
        type(setPassword.findViewById(R.id.et_psw), "secret8");
        type(setPassword.findViewById(R.id.et_confirm_psw), "secret8");
        shot(centre, "account-change-password");
        setPassword.findViewById(R.id.btn_finish).performClick();
        // The new password reaches the server asynchronously, so the check waits for it.
        assertTrue(waitFor(() -> "secret8".equals(StandInServer.get().accounts.get("13700000901").getString("password"))));
    }

    /**
     * A7: a publisher's book asks for its account: at the book's locked page, the reader's unlock
     * opens the bind screen. The app's own account is refused; the publisher's binds, is stored
     * for the user and unlocks the page.
     */
    @Test
    public void publisherAccountBindsForItsBook() throws Exception {
        Activity main = signIn("13700000701", "secret1");
        String guid = "B0000000-0000-0000-0000-000000000006";
        // The book is downloaded, then opened from the shelf; the reader must show
        // OnLineReadFragment.
        downloadBook(main, guid);
        final MXRARActivity reader = (MXRARActivity) openFromShelf(main, guid).get();
        shownReader(reader, OnLineReadFragment.class);
        // Going to the start page must leave the book needing an unlock, which opens the bind
        // screen.
        reader.MsgActiveStartPage();
        assertTrue(reader.MsgNeedUnLockBook());
        final Activity bind = next(reader);
        assertTrue(bind instanceof EcnuAccountBindActivity);
        // The app's own phone and password are typed first and must give the bind-failed toast.
        type(bind.findViewById(R.id.et_auth_account), "13700000701");
        type(bind.findViewById(R.id.et_auth_password), "secret1");
        click(bind, R.id.btn_ecnu_account_bind_auth);
        assertTrue(waitFor(() -> bind.getString(R.string.str_bind_failed).equals(ShadowToast.getTextOfLatestToast())));
        shot(bind, "account-publisher-bind");

        // The publisher's credentials then give the bind-success toast.
        type(bind.findViewById(R.id.et_auth_account), "reader01");
        type(bind.findViewById(R.id.et_auth_password), "press01");
        Thread.sleep(900);
        click(bind, R.id.btn_ecnu_account_bind_auth);
        assertTrue(waitFor(() -> bind.getString(R.string.str_bind_success).equals(ShadowToast.getTextOfLatestToast())));
        // Pending main-thread work runs before the account type and the reader's locked page are
        // read.
        AppDriver.idle();
        assertEquals(MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT, ((MainApplication) bind.getApplication()).getAccountType());
        assertEquals(-1, reader.getLockedPageIndex());
    }

    /**
     * A5: a QQ user binds a phone from the linked accounts (a phone of another account is
     * refused with the server's message), then sets a login password, which logs in by phone.
     */
    @Test
    public void qqUserBindsAPhoneThenSetsALoginPassword() throws Exception {
        // This phone account exists so that binding its number later is refused.
        signIn("13700000501", "secret1");
        ShareSDK.setPlatformUser(QQ.NAME, new PlatformDb("QQ-TOKEN-5", "Max", "m", ""));
        Activity login = openLogin();
        click(login, R.id.iv_qq);
        // The QQ login creates a QQ account with no phone and logs it in.
        assertTrue(waitFor(login::isFinishing));
        final Activity accounts = linkedAccounts();
        assertTrue(waitFor(() -> accounts.findViewById(R.id.fl_phone_bind).isShown()));
        // The phone row opens the bind-phone screen.
        final Activity bindPhone = next(click(accounts, R.id.fl_phone_bind));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_SMS);

        Dialog before = ShadowDialog.getLatestDialog();
        // This number already belongs to the first account, so the server's refusal message is
        // expected.
        enterPhoneAndCode(bindPhone, "13700000501");
        Dialog refused = newDialog(before);
        assertTrue(showsText(refused.getWindow().getDecorView(), "already bound to another account"));
        refused.dismiss();
        // A free number binds and leads on to the set-password screen.
        enterPhoneAndCode(bindPhone, "13700000502");
        assertTrue(waitFor(() -> shadowOf(bindPhone).peekNextStartedActivity() != null));
        final Activity setPassword = next(bindPhone);
        type(setPassword.findViewById(R.id.et_phone_pwd), "secret5");
        type(setPassword.findViewById(R.id.et_confirm_pwd), "secret5");
        shot(setPassword, "account-set-login-password");
        click(setPassword, R.id.btn_finish);
        assertTrue(waitFor(setPassword::isFinishing));
        JSONObject account = StandInServer.get().accounts.get("qq:QQ-TOKEN-5");
        // After the bind the QQ key and the phone key give the same JSONObject, so both logins
        // reach one account, which holds the password just set.
        assertTrue(account == StandInServer.get().accounts.get("13700000502"));
        assertEquals("secret5", account.getString("password"));
    }

    /** A5: a phone user changes the account's phone from the linked accounts' top row. */
    @Test
    public void phoneIsChangedFromLinkedAccounts() throws Exception {
        signIn("13700000511", "secret1");
        final Activity accounts = linkedAccounts();
        // The top row shows the phone masked to its first three and last four digits: 13700000511
        // shows as 137****0511.
        assertTrue(waitFor(() -> showsText(accounts.findViewById(R.id.fl_bind_register), "137****0511")));
        // That row opens the change-phone screen, which shows the current number in full.
        final Activity change = next(click(accounts, R.id.fl_bind_register));
        assertTrue(showsText(change.getWindow().getDecorView(), "13700000511"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        enterPhoneAndCode(change, "13700000512");
        assertTrue(waitFor(() -> shadowOf(change).peekNextStartedActivity() != null));
        shot(next(change), "account-phone-changed");
        // The account moves to the new number's key and the old key is removed.
        JSONObject account = StandInServer.get().accounts.get("13700000512");
        assertEquals("13700000512", account.getString("userMobile"));
        assertFalse(StandInServer.get().accounts.containsKey("13700000511"));
    }

    /** On the bind-phone screen: types the phone, asks for the code, types the code sent and binds. */
    private static void enterPhoneAndCode(Activity bindPhone, String phone) throws Exception {
        Thread.sleep(900);
        type(bindPhone.findViewById(R.id.et_account_phone), phone);
        click(bindPhone, R.id.tv_send_code);
        // Waits until SMSSDK has recorded a code for the number, then types that code.
        assertTrue(waitFor(() -> SMSSDK.getSentCode("86", phone) != null));
        type(bindPhone.findViewById(R.id.et_identify_code), SMSSDK.getSentCode("86", phone));
        Thread.sleep(900);
        // The bind button is tapped only after the code is in.
        click(bindPhone, R.id.btn_bind);
    }

    /** A8: the "me" tab's profile: a too short nickname is refused, a good one, the gender and the grade are saved. */
    @Test
    public void profileEditsNicknameGenderAndGrade() throws Exception {
        Activity main = signIn("13700000801", "secret1");
        click(main, R.id.tab_me);
        final Activity profile = next(click(main, R.id.tv_user_login));
        final JSONObject account = StandInServer.get().accounts.get("13700000801");
        // The profile shows the account's current nickname once it has loaded.
        assertTrue(waitFor(() -> showsText(profile.findViewById(R.id.tv_edit_nickname), "Kid 0801")));

        Dialog before = ShadowDialog.getLatestDialog();
        click(profile, R.id.ll_edit_nickname);
        Dialog nickname = newDialog(before);
        // One character is below the 2 to 24 limit, so the toast refuses it and the dialog stays
        // open.
        type(nickname.findViewById(R.id.et_nick_name), "A");
        nickname.findViewById(R.id.btn_finish).performClick();
        assertEquals("The nickname must be 2 to 24 characters", ShadowToast.getTextOfLatestToast());
        type(nickname.findViewById(R.id.et_nick_name), "Annie");
        Thread.sleep(900);
        // A valid nickname is saved both on the screen and on the server.
        nickname.findViewById(R.id.btn_finish).performClick();
        assertTrue(waitFor(() -> showsText(profile.findViewById(R.id.tv_edit_nickname), "Annie")));
        assertEquals("Annie", account.getString("userNickName"));

        // Choosing the entry labelled by the string resource man stores userSex as the string 1.
        pick(profile, R.id.ll_edit_gender, profile.getString(R.string.man));
        assertTrue(waitFor(() -> "1".equals(account.getString("userSex"))));
        // The grade shown as Grade 1 is stored as userGrade 2, a number that differs from the
        // label.
        pick(profile, R.id.ll_edit_grade, "Grade 1");
        assertTrue(waitFor(() -> showsText(profile.findViewById(R.id.tv_edit_grade), "Grade 1")));
        assertEquals(2, account.getInt("userGrade"));

        Thread.sleep(900);
        // The interests row opens the labels screen, whose labels load before the test taps them.
        final Activity labels = next(click(profile, R.id.ll_edit_attention));
        assertTrue(waitFor(() -> showsText(labels.getWindow().getDecorView(), "Science")));
        shot(labels, "account-labels");
        AppDriver.findText(labels.getWindow().getDecorView(), "Science").performClick();
        AppDriver.findText(labels.getWindow().getDecorView(), "Nature").performClick();
        click(labels, R.id.tv_finish);
        // The labels screen's result is handed to the profile by the test.
        shadowOf(profile).receiveResult(labels.getIntent(), shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());
        assertTrue(waitFor(() -> account.getJSONArray("labels").length() == 2));
        // The profile then shows the count of chosen labels, 2.
        assertTrue(showsText(profile.findViewById(R.id.tv_edit_attention1), "2"));
        shot(profile, "account-profile");
    }

    /**
     * A8's avatar: a picture from the gallery, cropped by the crop app, goes up through Qiniu's
     * upload as the cropped image, and the account's icon is the address that serves it.
     */
    @Test
    public void avatarFromTheGalleryIsUploaded() throws Exception {
        Activity main = signIn("13700000811", "secret1");
        click(main, R.id.tab_me);
        final Activity profile = next(click(main, R.id.tv_user_login));
        final JSONObject account = StandInServer.get().accounts.get("13700000811");
        Dialog before = ShadowDialog.getLatestDialog();
        click(profile, R.id.ll_img);
        // The gallery entry is tapped through the parent of the view that shows its text.
        Dialog choose = newDialog(before);
        ((View) AppDriver.findText(choose.getWindow().getDecorView(), profile.getString(R.string.gallery_get)).getParent())
                .performClick();

        // The gallery hands back a picture, the crop app its cropped image.
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // A 60 by 60 filled picture is written to the cache dir as the file the gallery returns.
        picture.eraseColor(Color.rgb(240, 160, 40));
        File file = new File(profile.getCacheDir(), "kid.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The gallery's answer is a select_result list holding that file's path.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(file.getPath()))));
        // The profile then starts the crop app, checked by its action; its answer carries the
        // bitmap under data.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));

        // Waits until the account's icon is an http address.
        assertTrue(waitFor(() -> account.getString("userIcon").startsWith("http")));
        HttpURLConnection icon = (HttpURLConnection) new URL(account.getString("userIcon")).openConnection();
        try (InputStream in = icon.getInputStream()) {
            // The bytes served at that address must equal small.jpg in external storage, the
            // cropped image, so that file is what was uploaded.
            File cropped = new File(Environment.getExternalStorageDirectory(), "small.jpg");
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), in.readAllBytes());
        }
        shot(profile, "account-avatar");
    }

    /** Opens the row's picker, taps the entry that reads value and confirms. */
    private static void pick(Activity activity, int row, final String value) throws Exception {
        Thread.sleep(900);
        click(activity, row);
        // The picker is the latest popup window; its list fills asynchronously, hence the wait.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        final ListView list = (ListView) content.findViewById(R.id.lv_grade);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with getView to read its label; the first one equal to value is
            // clicked with position and id both i. If none matches, nothing is clicked but
            // complete is still tapped.
            View item = list.getAdapter().getView(i, null, list);
            if (value.equals(((TextView) item.findViewById(R.id.tv_grade_item)).getText().toString())) {
                list.performItemClick(item, i, i);
                break;
            }
        }
        Thread.sleep(900);
        content.findViewById(R.id.tv_complete).performClick();
        AppDriver.idle();
    }

    /**
     * A QQ login of a user with no phone makes the main screen ask once to bind one: "skip"
     * closes the prompt, which the next start does not show again. From the next such user's
     * prompt a wrong SMS code is refused with the code's message, the code sent binds the phone,
     * and the prompt closes once the bind screen is left.
     */
    @Test
    public void qqLoginWithoutAPhoneAsksToBindOne() throws Exception {
        ShareSDK.setPlatformUser(QQ.NAME, new PlatformDb("QQ-TOKEN-10", "Ivy", "f", ""));
        qqLoginAskedToBind();
        Dialog asked = ShadowDialog.getLatestDialog();
        // Skip closes the prompt.
        click(asked, R.id.tv_not_bind_phone);
        assertFalse(asked.isShowing());
        launchLaterRun();
        // A later run shows no new dialog: the latest is still the closed prompt.
        assertSame(asked, ShadowDialog.getLatestDialog());

        ShareSDK.setPlatformUser(QQ.NAME, new PlatformDb("QQ-TOKEN-11", "Jon", "m", ""));
        MainManageActivity main = qqLoginAskedToBind();
        asked = ShadowDialog.getLatestDialog();
        // A second QQ user takes the bind route from its prompt.
        click(asked, R.id.btn_bind_phone);
        final Activity bindPhone = next(main);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        Thread.sleep(900);
        type(bindPhone.findViewById(R.id.et_account_phone), "13700000951");
        click(bindPhone, R.id.tv_send_code);
        assertTrue(waitFor(() -> SMSSDK.getSentCode("86", "13700000951") != null));
        String sent = SMSSDK.getSentCode("86", "13700000951");
        // As in the register test, the typed code always differs from the one sent.
        type(bindPhone.findViewById(R.id.et_identify_code), sent.equals("0000") ? "1111" : "0000");
        Thread.sleep(900);
        Dialog before = ShadowDialog.getLatestDialog();
        click(bindPhone, R.id.btn_bind);
        Dialog refused = newDialog(before);
        assertTrue(showsText(refused.getWindow().getDecorView(), bindPhone.getString(R.string.identifying_code_error)));
        refused.dismiss();
        type(bindPhone.findViewById(R.id.et_identify_code), sent);
        Thread.sleep(900);
        click(bindPhone, R.id.btn_bind);
        assertTrue(waitFor(() -> shadowOf(bindPhone).peekNextStartedActivity() != null));
        assertEquals("13700000951", StandInServer.get().accounts.get("qq:QQ-TOKEN-11").getString("userMobile"));
        // Leaving the bind screen and delivering its result to the main screen must close the
        // prompt.
        bindPhone.onBackPressed();
        shadowOf(main).receiveResult(bindPhone.getIntent(), shadowOf(bindPhone).getResultCode(), shadowOf(bindPhone).getResultIntent());
        assertFalse(asked.isShowing());
    }

    /** Logs in through QQ on the login screen; returns the main screen it opens, which asks to bind a phone. */
    private static MainManageActivity qqLoginAskedToBind() throws Exception {
        // The QQ login finishes the login screen and starts the main screen, whose latest dialog
        // must be a showing BindPhoneDialog.
        Activity login = click(openLogin(), R.id.iv_qq);
        assertTrue(waitFor(login::isFinishing));
        MainManageActivity main = (MainManageActivity) next(login);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BindPhoneDialog && ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /** The linked accounts, opened from the user centre (the store's "me" button) as its page's button asks. */
    private static Activity linkedAccounts() throws Exception {
        UserInfoActivity centre = (UserInfoActivity) next(click(launchLaterRun(), R.id.iv_me));
        // The linked-accounts screen is opened by calling the centre's openBindAccount rather than
        // by a tap.
        centre.openBindAccount();
        return next(centre);
    }

    /**
     * Taps the view, runs pending work through AppDriver.idle, and returns the activity so calls
     * chain, e.g. next(click(main, R.id.tv_user_login)).
     */
    private static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppDriver.idle();
        return activity;
    }

    /**
     * The same for a view inside a dialog; it returns nothing.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        AppDriver.idle();
    }
}
