/*
 * Shows one ImageItem full-screen inside a transparent dialog: onCreate inflates the layout, then
 * binds views, attaches listeners and fills them in, in that order, since each step uses fields
 * set by the one before. selectedPaths is the caller's list and is only read in this class.
 * Select, send, share and delete hand off to MultiImageSelectorActivity and its selector fragment,
 * which is why context is cast to that activity. dialogMode decides whether the share/delete bar
 * or the select/send bar appears, and a tap on the photo hides or restores the bars.
 */
package me.nereo.multi_image_selector.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.R;
import me.nereo.multi_image_selector.bean.ImageItem;
import me.nereo.multi_image_selector.util.DialogFactory;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 预览大图，提供选择，分享，删除功能。用于查看单个图片的大图查看情况
 */
public class PreviewDialog extends Dialog implements View.OnClickListener, PhotoViewAttacher.OnViewTapListener {

    private ImageItem item;
    /**
     * Replaced by the constructor argument, so it refers to the caller's list rather than a
     * private copy.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private Context context;

    private PhotoView photoView;
    private TextView  sendButton;
    private ImageView backButton;
    private ImageView selectButton;
    private ImageView shareButton;
    private ImageView deleteButton;

    private LinearLayout      topBar;
    private RelativeLayout    bottomBar;  //底部状态栏（预览选择界面使用）
    private RelativeLayout    shareBar;  //底部状态栏（预览分享删除界面使用）
    private boolean           dialogMode;
    private TextView          numberText;
    /**
     * Time of the last accepted click, which onClick uses to drop repeats within 400 ms.
     */
    private long              lastClickTime;
    /**
     * 0 shows a plain check; any other value shows a numbered check.
     */
    private int               numberMode;
    /**
     * True while the top bar and the current bottom bar are shown; onViewTap flips it.
     */
    private boolean           barsVisible;

    public PreviewDialog(Context context, ImageItem item, ArrayList<String> selectedPaths, boolean dialogMode, int numberMode) {
        // The transparent style serves both as the dialog theme and as the window animation style.
        super(context, R.style.mis_Model_Dialog_Transparent);
        this.context = context;
        this.item = item;
        this.selectedPaths = selectedPaths;
        this.dialogMode = dialogMode;
        this.numberMode = numberMode;
        getWindow().setWindowAnimations(R.style.mis_Model_Dialog_Transparent);

        // Must run before setContentView, which happens later in onCreate, because Android rejects
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void bindViews() {
        topBar = (LinearLayout) findViewById(R.id.ll_top);
        backButton = (ImageView) findViewById(R.id.iv_back);//返回键
        selectButton = (ImageView) findViewById(R.id.iv_select);//多选选择键
        photoView = (PhotoView) findViewById(R.id.pv_image); //整个画布
        bottomBar = (RelativeLayout) findViewById(R.id.rl_bottom);
        sendButton = (TextView) findViewById(R.id.tv_send); //发送键
        //分享、删除按钮
        shareBar = (RelativeLayout) findViewById(R.id.rl_dialog_bottom_view);
        shareButton = (ImageView) findViewById(R.id.iv_dialog_share); //分享键
        deleteButton = (ImageView) findViewById(R.id.iv_dialog_delete);//删除键
        //数字选择控件
        numberText = (TextView) findViewById(R.id.tv_image_num);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        photoView.setOnViewTapListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    private void updateViews() {
        //预览点击的照片
        if (!TextUtils.isEmpty(item.path)) {
            // Passing true keeps the decoder's default pixel format instead of RGB_565.
            Bitmap bitmap = decodeSampledBitmap(item.path, true);
            photoView.setImageBitmap(bitmap);
        } else {
            photoView.setImageResource(R.drawable.mis_default_error);
        }

        // Selection is matched by path string, and the number shown is the path's 1-based place in
        // selectedPaths.
        if (selectedPaths.contains(item.path)) {
            if (numberMode != 0) {
                selectButton.setImageResource(R.drawable.check_num);
                numberText.setVisibility(View.VISIBLE);
                numberText.setText(String.valueOf(selectedPaths.indexOf(item.path) + 1));
            } else {
                selectButton.setImageResource(R.drawable.check);
                numberText.setVisibility(View.GONE);
            }
        } else {
            selectButton.setImageResource(R.drawable.uncheck);
            numberText.setVisibility(View.GONE);
        }

        // mis_send_count is a format string filled with the current count.
        sendButton.setText(context.getString(R.string.mis_send_count, selectedPaths.size()));

        topBar.setVisibility(View.VISIBLE);
        if (dialogMode) {
            shareBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
        } else {
            shareBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        }

        // Matches the bars just made visible, so the first tap hides them.
        barsVisible = true;
    }

    private void closeDialog() {
        dismiss();
    }

    /**
     * Decodes twice: a bounds-only pass reads the size without allocating pixels, then a full
     * decode uses an inSampleSize chosen from that size; an empty path returns null.
     */
    public Bitmap decodeSampledBitmap(String filepath, boolean varied) {
        if (TextUtils.isEmpty(filepath)) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, o);

        //Find the correct scale value.
        int smaller = Math.min(o.outWidth, o.outHeight);
        // A short side over 1600 halves each dimension, over 800 keeps full size, and a long side
        // over 6400 forces a quarter regardless. A 4000x3000 photo comes out at 2000x1500 and a
        // 7000x1000 panorama at 1750x250; below both thresholds inSampleSize keeps its default and
        // the image loads at full size.
        int bigger = Math.max(o.outWidth, o.outHeight);
        if (smaller > 1600) {
            o.inSampleSize = 2;
        } else if (smaller > 800) {
            o.inSampleSize = 1;
        }
        if (bigger > 6400) {
            o.inSampleSize = 4;
        }
        if (!varied) {
            // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of the default
            // ARGB_8888.
            o.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        o.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filepath, o);
    }

    @Override
    public void onViewTap(View v, float x, float y) {
        if (v == null) return;

        // Only taps on the photo itself count; the top bar and whichever bottom bar dialogMode
        // uses are hidden or shown together.
        if (R.id.pv_image == v.getId()) {
            if (barsVisible) {
                if (dialogMode) {
                    topBar.setVisibility(View.GONE);
                    shareBar.setVisibility(View.GONE);
                } else {
                    topBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
                barsVisible = false;
            } else {
                if (dialogMode) {
                    topBar.setVisibility(View.VISIBLE);
                    shareBar.setVisibility(View.VISIBLE);
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                }
                barsVisible = true;
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Any click within 400 ms of the last accepted one is ignored, whichever button it hits.
        if (System.currentTimeMillis() - lastClickTime < 400) return;
        lastClickTime = System.currentTimeMillis();

        if (v == null) return;
        if (R.id.iv_back == v.getId()) {
            closeDialog();
        } else if (R.id.iv_select == v.getId()) {
            // Only the icon is updated in this branch; onImageSelected below is called in every
            // case.
            if (selectedPaths.contains(item.path)) {
                selectButton.setImageResource(R.drawable.uncheck);
                numberText.setVisibility(View.GONE);
            } else {
                if (context instanceof MultiImageSelectorActivity) {
                    // When the list already holds getMaxCount() paths the icon is left unchanged,
                    // but the fragment is still called below.
                    if (selectedPaths.size() == ((MultiImageSelectorActivity) context).getMaxCount()) {

                    } else {
                        if (numberMode != 0) {
                            selectButton.setImageResource(R.drawable.check_num);
                            numberText.setVisibility(View.VISIBLE);
                            // Shows the number the item takes next: with two paths selected it
                            // shows 3.
                            numberText.setText(String.valueOf(selectedPaths.size() + 1));
                        } else {
                            selectButton.setImageResource(R.drawable.check);
                            numberText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            ((MultiImageSelectorActivity) context).getSelectorFragment().onImageSelected(item,1);
            // Read after the fragment call, so the label includes any change made to selectedPaths
            // there.
            sendButton.setText(context.getString(R.string.mis_send_count, selectedPaths.size()));
        } else if (R.id.tv_send == v.getId()) {
            // With nothing selected a toast is shown and the dialog stays open.
            if (selectedPaths.size() == 0) {
                Toast.makeText(context, context.getString(R.string.mis_select_picture), Toast.LENGTH_SHORT).show();
                return;
            } else {
                ((MultiImageSelectorActivity) context).onSelectDone(selectedPaths);
            }
            closeDialog();
        } else if (v.getId() == R.id.iv_dialog_share) {//分享
            if (selectedPaths.size() == 0) {
                Toast.makeText(context, context.getString(R.string.mis_select_picture), Toast.LENGTH_SHORT).show();
                return;
            }

            // A single path is delivered straight away; two or more first raise a confirmation
            // dialog.
            if (selectedPaths.size() == 1) {
                ((MultiImageSelectorActivity) context).onSelectDone(selectedPaths);
                closeDialog();
            } else if (selectedPaths.size() > 1) {
                MaterialDialog.Builder builder = DialogFactory.buildStyledDialog(context)
                    .getBuilder()
                    .content(R.string.mis_str_share_content)
                    .positiveText(R.string.mis_str_share_ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                        }
                    })
                    .negativeText(R.string.mis_str_share_cancel);
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                }).show();
            }
        } else if (v.getId() == R.id.iv_dialog_delete) {//删除
            if (selectedPaths.size() == 0) {
                Toast.makeText(context, context.getString(R.string.mis_select_picture), Toast.LENGTH_SHORT).show();
                return;
            }
            // Deletion happens only on the positive button, which also closes this preview; the
            // negative button dismisses just the confirmation.
            MaterialDialog.Builder builder = DialogFactory.buildStyledDialog(context)
                .getBuilder()
                .content(R.string.mis_str_delete_content)
                .positiveText(R.string.mis_str_delete_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ((MultiImageSelectorActivity) context).getSelectorFragment().deleteSelectedImages();
                        closeDialog();
                    }
                })
                .negativeText(R.string.mis_str_delete_cancel);
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before bindViews, since findViewById searches inside it.
        setContentView(R.layout.dialog_select_image_preview_layout);

        bindViews();

        setListeners();

        updateViews();
    }
}
