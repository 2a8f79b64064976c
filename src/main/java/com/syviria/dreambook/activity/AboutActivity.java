/*
 * Shows the About screen: the version text, a user-agreement web dialog, a share entry that
 * requires login, a hotline dialog that can place a phone call, and a long-press action that
 * copies the group number. Clicks pass through an 800 ms throttle. On API 23 and above the call
 * first asks for CALL_PHONE. The grant or denial comes back through onRequestPermissionsResult to
 * permissionCallback, which either starts the call or explains the denial and offers the app
 * settings page.
 */
package com.syviria.dreambook.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.runtime.permission.PermissionCallback;
import com.runtime.permission.PermissionHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.view.dialog.WebsiteViewDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 关于页面
 */

public class AboutActivity extends ToolbarActivity implements View.OnClickListener {

    private TextView qqGroupText;


    /**
     * The version label formats the current_version string with fixed text. Only the agreement,
     * share and hotline rows go to onClick; the group row reacts to long press only.
     */
    private void initViews() {
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        String strVersion = "1.3";
        tv_version.setText(getString(R.string.current_version, strVersion));
        findViewById(R.id.fl_user_protocol).setOnClickListener(this);
        findViewById(R.id.fl_share_4d_book).setOnClickListener(this);
        findViewById(R.id.fl_service_hotline).setOnClickListener(this);
        qqGroupText = (TextView) findViewById(R.id.tv_qq_group);
        findViewById(R.id.fl_qq_group).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String mCopy = getResources().getString(R.string.copy_qq_group);
                String[] Items = {mCopy};
                // The dialog has a single item, so any selection copies the text of qqGroupText to
                // the clipboard and shows a confirmation toast.
                DialogHelper.defaultDialog(AboutActivity.this).getBuilder().cancelable(true).canceledOnTouchOutside(true).items(Items).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        mClipboardManager.setPrimaryClip(ClipData.newPlainText("text", qqGroupText.getText() + ""));
                        String mCopySuccess = getResources().getString(R.string.copy_successful);
                        Toast.makeText(AboutActivity.this, mCopySuccess, Toast.LENGTH_LONG).show();
                    }

                }).show();

                // Returning false reports the long press as unconsumed.
                return false;
            }
        });
    }

    /**
     * Opens the login screen with "type" set to 1, sliding it up with no exit animation for this
     * screen.
     */
    public void openLogin() {
        Intent intent = new Intent(this, LoginNewActivity.class);
        intent.putExtra("type", 1);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * A null or empty website is ignored, so no dialog opens.
     */
    public void openWebsite(Context context, String website, String title) {
        if (!TextUtils.isEmpty(website)) {
            WebsiteViewDialog websiteDialog = new WebsiteViewDialog(context, website, title);
            websiteDialog.show();
        }
    }

    /**
     * The app settings screen opened with request code 999 returns here, and nothing more is done
     * with its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        // Any click within 800 ms of the last accepted one is dropped; Math.abs also drops clicks
        // if the clock moves back. Taps at 1000, 1500 and 1900 ms: 1500 is dropped (500 < 800),
        // and 1900 is accepted because it is compared with 1000.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 800L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            // 客服热线
            case R.id.fl_service_hotline:
                String title = getResources().getString(R.string.contact_title);
                String content = getResources().getString(R.string.contact_phone);
                DialogHelper.defaultDialog(this).getBuilder().cancelable(false).title(title).titleGravity(GravityEnum.CENTER).content(content)
                        .positiveText(getResources().getString(R.string.detail))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // From API 23, CALL_PHONE must be granted at runtime, so the call
                                // is deferred to permissionCallback under request code 1001. Older
                                // versions grant it at install and call directly.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    PermissionHelper.with(AboutActivity.this).requestCode(1001).permission(new String[]{Manifest.permission.CALL_PHONE}).send();
                                } else {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("" + ""));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }).negativeText(getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
//            用户协议
            case R.id.fl_user_protocol:
                String agreement = getResources().getString(R.string.user_protocol);
                openWebsite(this, URLS.AGREEMENT_WEBSITE, agreement);
                break;
            // 分享四维星
            case R.id.fl_share_4d_book:
                // Users who are not logged in are sent to login instead of the share screen.
                if (!AppUtils2.getInstance().isLoggedIn(this)) {
                    openLogin();
                    return;
                }
                ShareAppWordsActivity.start(this);
                break;
        }
    }

    /**
     * Starting at 0 lets the first click through, since the current time is far above 800 ms.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_dreambook_layout);
        initViews();
    }


    /**
     * Only request code 1001 is handled; results for other codes are ignored.
     */
    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            if (requestCode == 1001) {
                // The call is started on the UI thread because the helper's callback thread is not
                // fixed by this code.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("" + ""));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {

            if (requestCode == 1001) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AboutActivity.this,R.string.str_allow_phone_permission, Toast.LENGTH_SHORT).show();
                    }
                });
                // When the user has chosen never to be asked again, a request cannot show the
                // prompt any more, so this dialog offers the app details settings page for this
                // package.
                if (PermissionHelper.hasAlwaysDeniedPermission(AboutActivity.this, perms)) {
                    DialogHelper.defaultDialog(AboutActivity.this).getBuilder().cancelable(false).canceledOnTouchOutside(false)
                            .title(R.string.title_dialog)
                            .titleColor(getResources().getColor(R.color.text_normal_color))
                            .content(R.string.message_permission_phone)
                            .positiveText(getResources().getString(R.string.btn_dialog_yes_permission))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", AboutActivity.this.getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 999);
                                    dialog.dismiss();
                                }
                            })
                            .negativeText(getResources().getString(R.string.btn_dialog_no_permission)).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                            .show();
                }
            }
        }

    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw permission result to PermissionHelper, which reports it to
        // permissionCallback as granted or denied.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionCallback);
    }

    @Override
    protected void onPause() {
        // The analytics agent needs onPause and onResume paired for each screen to record its
        // session time.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }
}
