/*
 * Builds MaterialDialog instances and pre-styled MaterialDialog.Builder objects that share one
 * color scheme: the normal text color for content, a selector for the positive button, and the
 * assistant color for the negative button. Several also set a white background. Most factories
 * return a built dialog that the caller still has to show; showBookStatusDialog shows its own
 * dialog and its boolean reports whether it did. Dialogs with a custom layout look up their views
 * right after build() to set text or click listeners, so the view ids used here must exist in
 * those layouts. Button actions that reach into a screen go through BaseARActivity or the
 * BookShelfListener passed in.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.adapter.BookShelfAdapter;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.MemoryNotEnoughCallback;
import com.syviria.dreambook.service.UpdateService;
import com.syviria.dreambook.view.widget.JustifyTextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class DialogHelper {

    /**
     * Gives a centered title, the shared colors and a white background, but no title, content or
     * buttons. showBookStatusDialog starts from this dialog and adds the rest through
     * getBuilder().
     */
    public static MaterialDialog defaultDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .titleGravity(GravityEnum.CENTER)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .backgroundColor(context.getResources().getColor(R.color.white))
                .build();
    }

    public static MaterialDialog textDialog(Context context, String content) {
        // The text goes into a JustifyTextView in a custom layout rather than through content(),
        // so no contentColor is set. Passing false to customView means the layout is not wrapped
        // in a scroll view.
        MaterialDialog dialog =  new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .titleGravity(GravityEnum.CENTER)
                .customView(R.layout.justify_text_view_layout, false)
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .backgroundColor(context.getResources().getColor(R.color.white))
                .build();

        // getCustomView() is only available on the built dialog, and the cast requires jt_content
        // in justify_text_view_layout to be a JustifyTextView.
        JustifyTextView justifyTextView = (JustifyTextView) dialog.getCustomView().findViewById(R.id.jt_content);
        justifyTextView.setText(content);
        return dialog;
    }


    /**
     * notTip is the same object that the caller holds and that both button callbacks receive. A
     * choice toggled in the dialog is therefore seen by MemoryNotEnoughCallback on either button
     * and by the caller afterward.
     */
    public static MaterialDialog notEnoughBookDialog(Context context, AtomicBoolean notTip) {
        // The custom layout is wrapped in a scroll view, because the second customView argument is
        // true.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .customView(R.layout.material_not_enough_book_layout, true)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveText(context.getResources().getString(R.string.confirm_message))
                .onPositive(new MemoryNotEnoughCallback(context, notTip))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .negativeText(context.getResources().getString(R.string.cancel_message))
                .onNegative(new MemoryNotEnoughCallback(context, notTip))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .build();



        // Both views come from material_not_enough_book_layout and are captured by the click
        // listener below.
        ImageView checkIcon = (ImageView) dialog.getCustomView().findViewById(R.id.iv_check);
        LinearLayout notTipLl = (LinearLayout) dialog.getCustomView().findViewById(R.id.ll_not_tip);
        // Each tap on the row flips notTip and swaps the icon to match: true shows
        // continue_selected, false shows continue_select.
        notTipLl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (notTip.get()) {
                    notTip.set(false);
                    checkIcon.setBackgroundResource(R.drawable.continue_select);

                }else {
                    notTip.set(true);
                    checkIcon.setBackgroundResource(R.drawable.continue_selected);
                }
            }
        });
        return dialog;
    }



    /**
     * 2.需要升级
     * 3.需要删除
     * 其他状态不弹窗，返回false
     */
    public static boolean showBookStatusDialog(final Context context,
                                               final Book book,
                                               final BookShelfAdapter.BookShelfListener listener) {
        // Local final ints initialised with literals are compile-time constants, which lets them
        // serve as case labels in the switch below.
        final int BOOK_NEED_UPGRADE = 2;
        final int BOOK_NEED_DELETE = 3;

        // The cancel button and its dismiss action are added to this dialog's builder before the
        // switch, so both statuses share them.
        MaterialDialog dialog = defaultDialog(context);

        dialog.getBuilder()
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .negativeText(context.getResources().getString(R.string.cancel_message))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color));

        // Each handled case finishes with show() on the builder, so the caller does not show
        // anything; the default case shows nothing and returns false.
        switch (book.getBookStatus()) {
            case BOOK_NEED_UPGRADE:
                dialog.getBuilder().content(context.getResources().getString(R.string.need_upgrade))
                        .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                        .onPositive(new MaterialDialog.SingleButtonCallback(){
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // ExtStr2 is read as the URL handed to UpdateService under the
                                // extra "url". A null or empty value shows a failure toast for
                                // 2000 ms instead of starting the service.
                                String url = book.getExtStr2();
                                if (!TextUtils.isEmpty(url)) {
                                    Intent mIntent = new Intent(context, UpdateService.class);
                                    mIntent.putExtra("url", url);
                                    context.startService(mIntent);
                                } else {
                                    AppUtils.getInstance().showCustomToast(context, context.getString(R.string.app_download_failed), 2000);
                                }

                            }
                        })
                        .positiveText(context.getResources().getString(R.string.upgrade_now))
                        .show();
                return true;

            case BOOK_NEED_DELETE:
                dialog.getBuilder().content(context.getResources().getString(R.string.need_delete))
                        .onPositive(new MaterialDialog.SingleButtonCallback(){
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The delete action is left to the listener through onBookUpdated.
                                // With a null listener, pressing delete triggers nothing here.
                                if (listener != null) {
                                    listener.onBookUpdated(book);
                                }

                            }
                        })
                        .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                        .positiveText(context.getResources().getString(R.string.delete))
                        .show();
                return true;
            default:
                return false;
        }
    }

    /**
     * The positive button acts only when the context is a BaseARActivity, calling its
     * responseDeleteAddPage; from any other context pressing delete runs no code here. The
     * negative button dismisses the dialog.
     */
    public static MaterialDialog deleteAddPageDialog(final Context context) {
        return new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .content(R.string.delete_add_page)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveText(context.getResources().getString(R.string.delete))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (context instanceof BaseARActivity) {
                            ((BaseARActivity)context).responseDeleteAddPage();
                        }
                    }
                })
                .negativeText(context.getResources().getString(R.string.cancel_message))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
    }

    /**
     * The text is set through content(), and the positive callback has an empty body. The negative
     * callback calls MsgEnableTrackWhenGame, but only when the context is a BaseARActivity.
     */
    public static MaterialDialog messageDialog(final Context context, String content) {
        MaterialDialog dialog =  new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .content(content)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveText(context.getResources().getString(R.string.confirm_message))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })

                .negativeText(context.getResources().getString(R.string.cancel_message))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))

                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (context instanceof BaseARActivity) {
                            ((BaseARActivity)context).MsgEnableTrackWhenGame();
                        }
                    }
                })
                .build();
        return dialog;
    }

    /**
     * Same as defaultDialog, but without the centered title and the white background.
     */
    public static MaterialDialog plainDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .build();
    }

    /**
     * The close icon in the custom layout dismisses the dialog; dialog is final so the listener
     * can capture it. ExtackContent fills txt_content. Both buttons get text but no callbacks
     * here.
     */
    public static MaterialDialog downloadEntityDialog(Context context, String ExtackContent) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .customView(R.layout.material_needentity_dialog, true)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveText(context.getResources().getString(R.string.direct_download))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .negativeText(context.getResources().getString(R.string.buying_entity))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .build();

        ImageView closeBtn = (ImageView) dialog.getCustomView().findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView contentTv = (TextView) dialog.getCustomView().findViewById(R.id.txt_content);
        contentTv.setText(ExtackContent);
        return dialog;
    }

    public static MaterialDialog newMessageDialog(Context context) {
        // Red, centered title above the material_content_layout body, with go_ahead and see_later
        // buttons; no button callbacks are attached here.
        MaterialDialog dialog =  new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .title(R.string.new_message)
                .titleGravity(GravityEnum.CENTER)
                .titleColor(context.getResources().getColor(R.color.red))
                .customView(R.layout.material_content_layout, true)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveText(context.getResources().getString(R.string.go_ahead))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .negativeText(context.getResources().getString(R.string.see_later))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .build();
        return dialog;
    }

    /**
     * Only the confirm text is set. negativeColor is set although no negative text is given.
     */
    public static MaterialDialog confirmDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .cancelable(true).canceledOnTouchOutside(true)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveText(context.getResources().getString(R.string.confirm_message))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .build();
    }

    /**
     * Gives a centered title over the edit_layout body. The positive color is colorPrimary loaded
     * as a color state list, instead of the selector the other dialogs use. No button text or
     * callbacks are set here.
     */
    public static MaterialDialog linkInputDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .title(R.string.require_link)
                .titleGravity(GravityEnum.CENTER)
                .customView(R.layout.edit_layout, true)
                .positiveColor(context.getResources().getColorStateList(R.color.colorPrimary))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .build();
    }

    /**
     * Returns an unbuilt builder so callers can add a title, content and buttons before building.
     * Tapping outside does not cancel it. Unlike createLightBuilder, it sets no negativeColor.
     */
    public static MaterialDialog.Builder createBuilder(Context context) {
        return new MaterialDialog.Builder(context)
                .canceledOnTouchOutside(false)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .backgroundColor(context.getResources().getColor(R.color.white));
    }

    /**
     * Same as createBuilder, plus the assistant color for the negative button.
     */
    public static MaterialDialog.Builder createLightBuilder(Context context) {
        return new MaterialDialog.Builder(context)
                .canceledOnTouchOutside(false)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .backgroundColor(context.getResources().getColor(R.color.white));
    }

    /**
     * Same settings as defaultDialog, but returned unbuilt so callers can keep chaining.
     */
    public static MaterialDialog.Builder createCenteredBuilder(Context context) {
        return new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .titleGravity(GravityEnum.CENTER)
                .contentColor(context.getResources().getColor(R.color.text_normal_color))
                .positiveColor(context.getResources().getColorStateList(R.color.dialog_button_color_selector))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .backgroundColor(context.getResources().getColor(R.color.white));
    }

    /**
     * Same shape as linkInputDialog, with the school_info_yanzheng title and the
     * edit_school_layout body.
     */
    public static MaterialDialog schoolVerifyDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .title(R.string.school_info_yanzheng)
                .titleGravity(GravityEnum.CENTER)
                .customView(R.layout.edit_school_layout, true)
                .positiveColor(context.getResources().getColorStateList(R.color.colorPrimary))
                .negativeColor(context.getResources().getColor(R.color.text_assistant_color))
                .build();
    }
}
