/*
 * Shows an array of image URLs from the arguments in a swipeable pager with a page counter and a
 * save button. The first image grows in from a thumbnail's on-screen rectangle and, when tapped,
 * shrinks back before the dialog closes. readArguments runs at the start of onCreateView and fills
 * both the URL array and the geometry that the opening and closing animations share. One PhotoView
 * per URL is created up front and handed to the adapter, and saving reads the bitmap from the
 * PhotoView at the pager's current index.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.LetterImageViewPagerAdapter;
import com.syviria.dreambook.constant.MXRConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 展示图片的dialog
 */
public class LetterImageShowDialog extends DialogFragment implements ViewPager.OnPageChangeListener,
        PhotoViewAttacher.OnPhotoTapListener {
    /**
     * Stays null when the arguments hold no "urls" array; in that case no pages are built.
     */
    private String[] imageUrls;

    /**
     * Indexed like imageUrls; each view's tag is its index, which onPhotoTap compares with
     * initPosition.
     */
    private PhotoView[] photoViews;

    private Context context;

    private ViewPager viewPager;
    private TextView pageNumberView;

    //起始的位置
    private int initPosition;
    //目标图片位于屏幕的位置
    private int targetX;
    /**
     * Together with targetX, the thumbnail's position in pixels, used as the animation pivot.
     */
    private int targetY;
    //目标图片的大小
    private int imageWidth;
    /**
     * Together with imageWidth, the thumbnail's size in pixels, used as the start and end scale.
     */
    private int imageHeight;
    //屏幕的大小
    private int screenWidth;
    /**
     * Together with screenWidth, the display size, used to turn positions and sizes into ratios.
     */
    private int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Black theme with no title bar, so the pager fills the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because everything below reads the URLs and geometry it sets.
        readArguments();

        View viewGroup = LayoutInflater.from(context).inflate(R.layout.fragment_letter_image_show_dialog, null);
        viewPager = (ViewPager) viewGroup.findViewById(R.id.viewPager);
        pageNumberView = (TextView) viewGroup.findViewById(R.id.tv_page_number);

        if (imageUrls != null) {

            // 为每张图片创建PhotoView
            photoViews = new PhotoView[imageUrls.length];
            for (int i = 0; i < photoViews.length; i++) {
                photoViews[i] = new PhotoView(context);
                photoViews[i].setTag(i);
            }

            // indicator.
            pageNumberView.setText((initPosition + 1) + "/" + imageUrls.length);
            // Saves the visible page's bitmap under the last path segment of its URL, so
            // ".../a/b.jpg" is saved as "b.jpg". Any exception here, including a drawable that is
            // not a BitmapDrawable, is reported as a save failure.
            viewGroup.findViewById(R.id.tv_save_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the current page's bitmap under the URL's last path segment, e.g.
                    // ".../a/b.jpg" becomes "b.jpg". Any exception here, such as a drawable that
                    // is not a BitmapDrawable, is caught and reported as a save failure.
                    try {
                        int currentItem = viewPager.getCurrentItem();
                        String strUrl = imageUrls[currentItem];
                        String[] splitStr = strUrl.split("/");
                        String saveFile = splitStr[splitStr.length - 1];
                        saveBitmap(((BitmapDrawable) photoViews[currentItem].getDrawable()).getBitmap(), saveFile);
                    } catch (Exception e) {
                        Toast.makeText(context, context.getResources().getString(R.string.save_failure), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Setting a listener makes the bar clickable, so taps on it are absorbed instead of
            // reaching views beneath.
            viewGroup.findViewById(R.id.rl_bottom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(600);
            // The scale grows from the thumbnail-to-screen ratio to 1 around the target point,
            // given as a fraction of the view. For example, a 270x480 thumbnail on a 1080x1920
            // screen starts at 0.25 on both axes. The fade and the scale run together for 600 ms.
            ScaleAnimation scaleAnimation = new ScaleAnimation(((float) imageWidth) / screenWidth, 1, ((float) imageHeight) / screenHeight, 1, Animation.RELATIVE_TO_SELF, ((float) targetX) / screenWidth, Animation.RELATIVE_TO_SELF, ((float) targetY) / screenHeight);
            scaleAnimation.setDuration(600);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            // Only the first page shown plays the opening animation.
            photoViews[initPosition].startAnimation(animationSet);

            LetterImageViewPagerAdapter viewPagerAdapter = new LetterImageViewPagerAdapter(context, photoViews, imageUrls);
            viewPagerAdapter.setPhotoTapListener(this);
            viewPager.setAdapter(viewPagerAdapter);
            viewPager.setCurrentItem(initPosition);
            viewPager.setOnPageChangeListener(this);
        }
        return viewGroup;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must be set before onCreateView, because readArguments casts it to an Activity to read
        // the screen size.
        context = activity;
    }

    //读取传来的参数
    private void readArguments() {
        Bundle bundle = getArguments();
        imageUrls = bundle.getStringArray("urls");
        // Missing numeric keys default to 0.
        initPosition = bundle.getInt("initPosition",0);
        targetX = bundle.getInt("targetX", 0);
        targetY = bundle.getInt("targetY", 0);
        imageWidth = bundle.getInt("width", 0);
        imageHeight = bundle.getInt("height", 0);

        Window window = ((Activity) context).getWindow();
        // Screen size comes from the host's default display.
        screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        //页码
        pageNumberView.setText((viewPager.getCurrentItem() + 1) + "/" + imageUrls.length);
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        // Only the page the dialog opened on plays the reverse animation (full size back to the
        // thumbnail ratio while fading out) and dismisses when that ends; a tap on any other page
        // dismisses at once. The return keeps the immediate dismiss from also running.
        if ((Integer) view.getTag() == initPosition) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(600);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, ((float) imageWidth) / screenWidth, 1, ((float) imageHeight) / screenHeight, Animation.RELATIVE_TO_SELF, ((float) targetX) / screenWidth, Animation.RELATIVE_TO_SELF, ((float) targetY) / screenHeight);
            scaleAnimation.setDuration(600);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animationSet);
            return;
        }
        dismiss();
    }

    /**
     * Writes the bitmap as PNG into a "LetterImages" folder under MXRConstant.IMAGE_ROOT_PATH,
     * overwriting any file with the same name. On success it shows the location and broadcasts a
     * media-scan intent so gallery apps can see the file.
     */
    public void saveBitmap(Bitmap bitmap, String fileName) {
        File path = new File(MXRConstant.IMAGE_ROOT_PATH + "LetterImages");
        if (!path.exists()) {
            // mkdir creates only the last folder level, so the root path must already exist.
            path.mkdir();
        }
        File imageFile = new File(path.getAbsolutePath() + File.separator + fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 85 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            Toast.makeText(context, context.getResources().getString(R.string.picture_has_save) + path.getAbsolutePath() + File.separator + context.getResources().getString(R.string.file_message), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(imageFile);
            intent.setData(uri);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.save_failure), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            // Closes the stream whether or not the write succeeded.
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }
}
