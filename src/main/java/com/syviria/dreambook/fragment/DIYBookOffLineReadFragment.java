package com.syviria.dreambook.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.DIYBookActivity;
import com.syviria.dreambook.activity.DIYUploadActivity;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.view.widget.FaceRecordView;

import java.io.File;

/**
 * Offline reader of a DIY book the user owns: its pages are the cover and the user's photos, listed
 * in the book's marker config. Besides the page buttons it lets the user add a photo page after the
 * current one, replace the current page's photo and delete any page after the cover. The title opens
 * the book's info (name, author, cover) and the share button its publishing, both through the activity,
 * which takes their results (MXRARActivity.UPDATE_BOOKCOVER, UP_LOAD).
 */
public class DIYBookOffLineReadFragment extends OffLineReadFragment {

    /** true while the picture being chosen becomes a new page, false while it replaces one */
    private boolean addPageMode = false;

    private View replaceButton;
    private FrameLayout faceRecordParent;
    private FaceRecordView faceRecordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        contentView = inflater.inflate(R.layout.fragment_normal_book_offline_layout, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        replaceButton = contentView.findViewById(R.id.iv_replace);
        replaceButton.setVisibility(View.VISIBLE);
        replaceButton.setOnClickListener(this);
        faceRecordParent = (FrameLayout) contentView.findViewById(R.id.fl_face_record_parent);
        faceRecordView = new FaceRecordView(activity, faceRecordParent, contentSize);
        contentView.findViewById(R.id.iv_back).setOnClickListener(this);
        bookNameText.setOnClickListener(this);
        titleArrow.setVisibility(View.VISIBLE);
        titleArrow.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_add_page:
            case R.id.btn_add_page:
                // A DIY page is one picture, taken or chosen in the reader's picture panel.
                chooseDiyPicture(true);
                exitEditIfNeeded();
                return;
            case R.id.iv_replace:
                chooseDiyPicture(false);
                return;
            case R.id.iv_back:
                setFaceRecordVisible(false);
                activity.responseBackClick();
                return;
            case R.id.tv_book_name:
            case R.id.title_arrow:
                Bundle book = new Bundle();
                book.putBoolean("updateBookCover", true);
                book.putString("bookName", activity.getBook().getBookName());
                book.putString("bookAuthor", activity.getBook().getBookAuthor());
                book.putString("bookGUID", activity.getGUID());
                activity.startActivityForResult(new Intent(activity, DIYBookActivity.class).putExtra("book", book),
                        MXRARActivity.UPDATE_BOOKCOVER);
                return;
            case R.id.iv_share:
                activity.startActivityForResult(new Intent(activity, DIYUploadActivity.class)
                        .putExtra("book_data", activity.getBook()), MXRARActivity.UP_LOAD);
                return;
            default:
                super.onClick(view);
                break;
        }
    }

    private void chooseDiyPicture(boolean addPage) {
        addPageMode = addPage;
        activity.resetState();
        activity.showAddImageAnim(MXRConstant.IMAGE_ANIM_TYPE.ADD_DIY);
    }

    public boolean isAddPageMode() {
        return addPageMode;
    }

    public boolean hasMarkerConfig() {
        return new File(activity.getBookPath() + MXRConstant.MARKER_CONFIG_PATH).exists();
    }

    /**
     * The book's first page: writes the marker config with the picture as its only page.
     */
    public void createMarkerConfig(String markerConfig, String imagePath, boolean isCover) {
        BookJsonBuilder.getInstance().insertPageMarker(markerConfig, imagePath, 0);
        activity.clipImageBySize(imagePath);
        CustomBitmap page = new CustomBitmap(0,
                String.valueOf(BookJsonBuilder.getInstance().getTotalAddedNum(markerConfig)),
                AppUtils.getInstance().loadSmallBitmap(imagePath));
        bitmaps.add(page);
        activity.setPageMarkers();
        addPage(page);
    }

    /**
     * A page inserted after the current one in the marker config and appended to the page list
     * by the caller: it moves to its place in the list and is shown.
     */
    public void addPage(CustomBitmap page) {
        if (bitmaps == null || page == null) {
            return;
        }
        int position = bitmaps.isEmpty() || bitmaps.size() == 1 ? 0 : pageIndex + 1;
        bitmaps.remove(page);
        if (position > bitmaps.size()) {
            position = bitmaps.size();
        }
        bitmaps.add(position, page);
        for (int i = 0; i < bitmaps.size(); i++) {
            bitmaps.get(i).setMarkerIndex(i);
        }
        reloadPages();
        setCurrentPage(position);
    }

    public void showAddedPhoto(CustomBitmap photo) {
        addPage(photo);
    }

    @Override
    public void addCustomPage(String path) {
        String markerConfig = activity.getBookPath() + MXRConstant.MARKER_CONFIG_PATH;
        if (!hasMarkerConfig()) {
            createMarkerConfig(markerConfig, path, false);
            return;
        }
        BookJsonBuilder.getInstance().insertPageMarker(markerConfig, path, pageIndex + 1);
        CustomBitmap page = new CustomBitmap(pageIndex + 1,
                String.valueOf(BookJsonBuilder.getInstance().getTotalAddedNum(markerConfig)),
                AppUtils.getInstance().loadSmallBitmap(path));
        bitmaps.add(page);
        activity.setPageMarkers();
        addPage(page);
    }

    /**
     * Puts the picture on the current page (on the cover when isCover), in the marker config
     * when one is given, and shows it.
     */
    public void bindMarkerImage(String markerConfig, String imagePath, boolean isCover) {
        int index = isCover ? 0 : pageIndex;
        if (!TextUtils.isEmpty(markerConfig)) {
            BookJsonBuilder.getInstance().updateMarkerUrl(markerConfig, imagePath, index);
        }
        activity.setPageMarkers();
        if (bitmaps != null && index < bitmaps.size() && !TextUtils.isEmpty(imagePath)) {
            Bitmap photo = AppUtils.getInstance().loadSmallBitmap(imagePath);
            if (photo != null) {
                bitmaps.get(index).setBitmap(photo);
            }
        }
        reloadPages();
        if (index == pageIndex && showCurrentMarker()) {
            showCurrentPage();
        }
    }

    /** The cover was changed in the book's info screen. */
    public void refreshCover(String markerConfig, String coverPath, boolean isCover) {
        bindMarkerImage(markerConfig, coverPath, isCover);
    }

    public void updateBookName(String bookName) {
        if (!TextUtils.isEmpty(bookName) && bookNameText != null) {
            bookNameText.setText(bookName);
        }
    }

    public void onFooterShow() {
        replaceButton.setVisibility(View.VISIBLE);
        showDiyHelp(activity);
    }

    public void onFooterHide() {
        replaceButton.setVisibility(View.GONE);
    }

    /**
     * Deletes the current page (never the cover) from the marker config and the page list.
     */
    @Override
    public void onRefresh() {
        if (pageIndex <= 0 || bitmaps == null || pageIndex >= bitmaps.size()) {
            return;
        }
        BookJsonBuilder.getInstance().removePageMarkerAt(
                activity.getBookPath() + MXRConstant.MARKER_CONFIG_PATH, pageIndex);
        bitmaps.remove(pageIndex);
        for (int i = 0; i < bitmaps.size(); i++) {
            bitmaps.get(i).setMarkerIndex(i);
        }
        activity.setPageMarkers();
        activity.resetState();
        reloadPages();
        setCurrentPage(pageIndex < bitmaps.size() ? pageIndex : bitmaps.size() - 1);
    }

    private void reloadPages() {
        photoContainer.removeAllViews();
        for (CustomBitmap page : bitmaps) {
            photoContainer.addView(createPhotoView(page));
        }
    }

    @Override
    public void setFaceLayoutParams(FrameLayout.LayoutParams params) {
        if (faceRecordParent != null) {
            faceRecordParent.setLayoutParams(params);
        }
    }

    @Override
    public void updateFaceRecord(float x, float y, String videoPath) {
        if (faceRecordView != null) {
            faceRecordParent.setVisibility(View.VISIBLE);
            faceRecordView.showAt(x, y);
            faceRecordView.playVideo(videoPath);
        }
    }

    @Override
    public void setFaceRecordVisible(boolean visible) {
        if (faceRecordView != null) {
            faceRecordView.hideFaceRecord(visible);
        }
    }

    /** All the buttons of a DIY page are the user's own, so there is nothing to switch. */
    @Override
    public void setCustomLayoutEnabled(boolean enabled) {
    }

    /** Every page after the cover can be deleted. */
    @Override
    protected void setNavigationVisible(boolean visible) {
        if (deleteAddPage != null) {
            deleteAddPage.setVisibility(pageIndex > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
