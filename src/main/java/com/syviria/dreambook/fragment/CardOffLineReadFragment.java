/*
 * Runs the offline flash-card reading screen on top of the normal offline book fragment. bindViews
 * reads the card type from the activity once and uses it to pick the reading-log path and title
 * suffix, and to decide which inherited layouts, footer and buttons stay. setFaceLayoutParams then
 * places the audio hint icons as fractions of the card size and stores the card height that
 * getTopMargin uses. showCardAnswer snaps a tapped ImagePosition to a fixed answer region and
 * shows the answer image over a background overlay. The marker-change button switches between
 * starting the add-image flow and clearing a saved marker, with its state kept in
 * currentMarkerPath and in the button's enabled, alpha and background.
 */
package com.syviria.dreambook.fragment;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.activity.FlashCardsActivity.ImagePosition;
import com.syviria.dreambook.constant.MXRConstant.CARD_TYPE;
import com.syviria.dreambook.constant.MXRConstant.IMAGE_ANIM_TYPE;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.FileUtils;

public class CardOffLineReadFragment extends NormalBookOffLineReadFragment implements View.OnClickListener {
    /**
     * One of these four names becomes readingLogPath in bindViews, chosen by card type.
     */
    private final String cognitionLogPath = "/cognition_reading_log.json";
    private final String listenLogPath = "/listen_reading_log.json";
    private final String lookLogPath = "/look_reading_log.json";
    private final String baikeLogPath = "/baike_reading_log.json";

    /**
     * Dimmed to 0.3 and disabled by filterMarkers; applyChangeMarker, clearCurrentMarker and
     * updateContentScale restore alpha 1 and re-enable it.
     */
    private ImageView changeMarkerButton = null;
    private View cardAnswerBg = null;
    private ImageView answerImage = null;
    private View cardAudioAnimBg = null;
    private ImageView audioImage1 = null;
    private ImageView audioImage2 = null;
    private ImageView audioImage3 = null;
    private ImageView audioImage4 = null;
    /**
     * Icon animated by the last playCardAudio call; stopCardAudio restores it and sets this back
     * to null.
     */
    private ImageView currentAudioImage = null;
    /**
     * Overwritten in bindViews from the activity; COGNITION is only the value used before that.
     */
    private CARD_TYPE cardType = CARD_TYPE.COGNITION;
    /**
     * Face height from the last setFaceLayoutParams call; stays 0 until it runs.
     */
    private int cardHeight = 0;
    /**
     * Only set for COGNITION cards in bindViews; stays 0 for every other type.
     */
    private int cognitionHeadHeight = 0;


    @Override
    protected void bindViews(View v) {
        // The inherited views (shareButton, bookNameText, footer and others) are bound by the
        // parent first, so they can be hidden or changed below.
        super.bindViews(v);
        changeMarkerButton = (ImageView) v.findViewById(R.id.iv_marker_change);
        changeMarkerButton.setOnClickListener(this);
        changeMarkerButton.setVisibility(View.VISIBLE);
        if (null != shareButton) {
            shareButton.setVisibility(View.GONE);
        }

        // book name
        String bookName = activity.getBookName();
        // Keeps the text after the first match of R.string.zhi, then appends a dash, e.g. a match
        // at index 3 keeps the name from index 4 on. substring(index + 1) drops exactly one
        // character, and with no match the prefix stays empty.
        String showBookName = "";
        if (!TextUtils.isEmpty(bookName)) {
            int index = bookName.indexOf(activity.getString(R.string.zhi));
            if (index >= 0) {
                showBookName = bookName.substring(index + 1) + "—";
            }
        }

        // The activity must be a FlashCardsActivity, because this cast runs before the instanceof
        // test below.
        cardType = ((FlashCardsActivity) activity).getCardType();
        if (activity instanceof FlashCardsActivity) {
            // When bookNameText is null, all per-type setup is skipped, including readingLogPath
            // and the layout hiding.
            if (null != bookNameText) {
                switch (cardType) {
                // Cognition cards use their own layout: default layout and footer are hidden, the
                // head height is read for getTopMargin, and the inherited page entries are
                // cleared.
                case COGNITION:
                    readingLogPath = cognitionLogPath;
                    showBookName += getResources().getString(R.string.zhiguan_renzhi);
                    bookNameText.setText(showBookName);
                    changeMarkerButton.setVisibility(View.VISIBLE);
                    if(defaultLayout!=null){
                        defaultLayout.setVisibility(View.GONE); // 使用自定义的布局
                        }
                        if (footer != null) { // 隐藏footer
                        footer.setVisibility(View.GONE);
                        }
                    cognitionHeadHeight = (int) getResources().getDimension(R.dimen.card_cognition_head_height);
                    // 清空当前翻页
                    if (null != buttonEntries) {
                        buttonEntries.clear();
                    }
                    break;

                // LOOK and LISTEN differ only in log path and title. Both hide the default layout,
                // the custom layout and the whole footer parent, and both hide the marker button,
                // so filterMarkers leaves it alone.
                case LOOK:
                    readingLogPath = lookLogPath;
                    showBookName += getResources().getString(R.string.kantu_shitu);
                    bookNameText.setText(showBookName);
                    changeMarkerButton.setVisibility(View.GONE);
                    // 清空当前翻页
                    if (null != buttonEntries) {
                        buttonEntries.clear();
                    }
                    if (defaultLayout != null) { // 使用自定义的布局
                        defaultLayout.setVisibility(View.GONE);
                    }
                    if (customLayout != null) { // 隐藏自定义的布局
                        customLayout.setVisibility(View.GONE);
                    }
                    if (footerParent != null) { // 隐藏footer
                        footerParent.setVisibility(View.GONE);
                    }
                    break;

                case LISTEN:
                    readingLogPath = listenLogPath;
                    showBookName += getResources().getString(R.string.tingsheng_shitu);
                    bookNameText.setText(showBookName);
                    changeMarkerButton.setVisibility(View.GONE);
                    // 清空当前翻页
                    if (null != buttonEntries) {
                        buttonEntries.clear();
                    }
                    if (defaultLayout != null) { // 使用自定义的布局
                        defaultLayout.setVisibility(View.GONE);
                    }
                    if (customLayout != null) { // 隐藏自定义的布局
                        customLayout.setVisibility(View.GONE);
                    }
                    if (footerParent != null) { // 隐藏footer
                        footerParent.setVisibility(View.GONE);
                    }
                    break;

                // Baike cards keep the inherited layouts and footer and only set the log path and
                // title and show the marker button.
                case BAIKE:
                    readingLogPath = baikeLogPath;
                    showBookName += getResources().getString(R.string.baike);
                    bookNameText.setText(showBookName);
                    changeMarkerButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
                }
            }
        }

        View faceContainer = v.findViewById(R.id.fl_normal_book);
        if (faceContainer != null) {
            faceContainer.setBackgroundResource(R.color.white);
        }

        // Not null-checked, so super.bindViews must have bound shareBalloon.
        shareBalloon.setVisibility(View.GONE);

        // 卡片"翻一翻"的背景
        cardAnswerBg = v.findViewById(R.id.card_answer_bg);
        cardAnswerBg.setOnClickListener(this);
        cardAnswerBg.setVisibility(View.GONE);

        answerImage = (ImageView) v.findViewById(R.id.iv_card_answer);

        // 卡片播放声音的动画bg
        cardAudioAnimBg = v.findViewById(R.id.fl_card_audio_anim_bg);

        // 播放图标动画提示
        audioImage1 = (ImageView) v.findViewById(R.id.iv_card_audio_1);
        audioImage2 = (ImageView) v.findViewById(R.id.iv_card_audio_2);
        audioImage3 = (ImageView) v.findViewById(R.id.iv_card_audio_3);
        audioImage4 = (ImageView) v.findViewById(R.id.iv_card_audio_4);

        // 为了统一书籍和卡片，隐藏
        if (ugcBackground != null) {
            ugcBackground.setVisibility(View.GONE);
        }

        if (null != readThroughButton) {
            readThroughButton.setVisibility(View.GONE);
        }
        if (null != titleArrow) {
            titleArrow.setVisibility(View.GONE);
        }
        if (null != bookNameText) {
            bookNameText.setClickable(false);
        }
    }

    @Override
    public void setFaceLayoutParams(FrameLayout.LayoutParams lp) {
        super.setFaceLayoutParams(lp);
        // The face size drives every fractional position below, and its height is kept for
        // getTopMargin.
        int parentHeight = lp.height;
        int parentWidth = lp.width;
        cardHeight = parentHeight;

        if (null != cardAudioAnimBg) {
            // The audio overlay takes the face's layout params, so the icon fractions below are
            // measured against the card itself.
            cardAudioAnimBg.setLayoutParams(lp);

            // Reads the type again from the activity, hiding the field of the same name.
            CARD_TYPE cardType = ((FlashCardsActivity) activity).getCardType();
            // Two icons stacked in one column: for a 1000x1500 face, left margin 180 and top
            // margins 1059 and 1239.
            if (cardType == CARD_TYPE.COGNITION) {
                // 放两个声音提示icon
                LayoutParams imageLp = (LayoutParams) audioImage1.getLayoutParams();
                imageLp.leftMargin = (int) (parentWidth * 0.18f);
                imageLp.topMargin = (int) (parentHeight * 0.706f);
                audioImage1.setLayoutParams(imageLp);
                audioImage1.setVisibility(View.VISIBLE);

                LayoutParams imageLp2 = (LayoutParams) audioImage2.getLayoutParams();
                imageLp2.leftMargin = imageLp.leftMargin;
                imageLp2.topMargin = (int) (parentHeight * 0.826f);
                audioImage2.setLayoutParams(imageLp2);
                audioImage2.setVisibility(View.VISIBLE);
            } else if (cardType == CARD_TYPE.LISTEN) {
                // 放四个声音提示icon
                LayoutParams imageLp = (LayoutParams) audioImage1.getLayoutParams();
                imageLp.leftMargin = (int) (parentWidth * 0.388f);
                imageLp.topMargin = (int) (parentHeight * 0.255f);
                audioImage1.setLayoutParams(imageLp);
                audioImage1.setVisibility(View.VISIBLE);

                LayoutParams imageLp2 = (LayoutParams) audioImage2.getLayoutParams();
                imageLp2.leftMargin = (int) (parentWidth * 0.886f);
                imageLp2.topMargin = imageLp.topMargin;
                audioImage2.setLayoutParams(imageLp2);
                audioImage2.setVisibility(View.VISIBLE);

                LayoutParams imageLp3 = (LayoutParams) audioImage3.getLayoutParams();
                imageLp3.leftMargin = imageLp.leftMargin;
                imageLp3.topMargin = (int) (parentHeight * 0.598f);
                audioImage3.setLayoutParams(imageLp3);
                audioImage3.setVisibility(View.VISIBLE);

                LayoutParams imageLp4 = (LayoutParams) audioImage4.getLayoutParams();
                imageLp4.leftMargin = imageLp2.leftMargin;
                imageLp4.topMargin = imageLp3.topMargin;
                audioImage4.setLayoutParams(imageLp4);
                audioImage4.setVisibility(View.VISIBLE);
            }
        }

        if (null != contentSwitcher) {
            contentSwitcher.setContentSize(parentWidth, parentHeight);
        }
    }

    /**
     * Does nothing until contentSize is known. A null position hides the answer image's parent but
     * still shows the background overlay. Otherwise ip is changed in place to the snapped region
     * and then copied into the answer image's layout.
     */
    public void showCardAnswer(ImagePosition ip) {
        if (null == contentSize) {
            return;
        }

        if (null != answerImage) {
            // 背景图
            if (cardType == CARD_TYPE.LOOK) {
                answerImage.setBackgroundResource(R.drawable.icon_card_look);
            } else if (cardType == CARD_TYPE.LISTEN) {
                answerImage.setBackgroundResource(R.drawable.icon_card_listen);
            }

            if (null == ip) {
                cardAnswerParent.setVisibility(View.GONE);
            } else {
                // 显示答案图
                cardAnswerParent.setVisibility(View.VISIBLE);

                // 布局图片
                if (cardType == CARD_TYPE.LOOK) {
                    layoutLookCard(ip);
                } else {
                    layoutOtherCard(ip);
                }

                // The values set by layoutLookCard or layoutOtherCard are applied here, with
                // positions cut to int.
                LayoutParams lp = (LayoutParams) answerImage.getLayoutParams();
                lp.width = ip.getWidth();
                lp.height = ip.getHeight();
                lp.leftMargin = (int) ip.getPosX();
                lp.topMargin = (int) ip.getPosY();
                answerImage.setLayoutParams(lp);
            }
        }
        // Shown even when answerImage is null.
        if (null != cardAnswerBg) {
            cardAnswerBg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty path is ignored. Otherwise the path is stored even when the bitmap fails to load,
     * and the button still switches to its reset style, so the next tap on it takes the clearing
     * branch in onClick.
     */
    public void applyChangeMarker(String markerLocalPath) {
        if (TextUtils.isEmpty(markerLocalPath)) {
            return;
        }
        this.currentMarkerPath = markerLocalPath;
        Bitmap markerBitmap = AppUtils.getInstance().loadBitmapFromFile(markerLocalPath);
        if (markerBitmap != null) {
            markerBitmap = AppUtils2.getInstance().roundBitmap(markerBitmap, 15.0f);
            contentSwitcher.setChangeMarker(markerBitmap);
        }
        // Undoes the dimming from filterMarkers.
        if (!changeMarkerButton.isEnabled()) {
            changeMarkerButton.setAlpha(1.0f);
            changeMarkerButton.setEnabled(true);
        }
        changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker_reset);
    }

    @Override
    protected void animateFooter() {
        switch (cardType) {
        case COGNITION:
        case LOOK:
        case LISTEN:
            break;
        case BAIKE:
            super.animateFooter();
            break;
        default:
            break;
        }
    }

    @Override
    protected void applyLeftMargin(int leftMargin) {
        switch (cardType) {
        case COGNITION:
        case BAIKE:
            super.applyLeftMargin(leftMargin);
            break;
        case LOOK:
        case LISTEN:
            footerParent.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Hides only the background overlay; cardAnswerParent keeps its visibility.
     */
    public void showFlipHelp() {
        if (null != cardAnswerBg) {
            cardAnswerBg.setVisibility(View.GONE);
        }
    }

    /**
     * Only indices 0 to 3 are accepted. The previous icon is not restored here, so playing a new
     * index without calling stopCardAudio leaves the earlier icon with the animation background.
     */
    public void playCardAudio(int index) {
        if (index < 0 || index > 3) {
            return;
        }
        switch (index) {
        case 0:
            currentAudioImage = audioImage1;
            break;
        case 1:
            currentAudioImage = audioImage2;
            break;
        case 2:
            currentAudioImage = audioImage3;
            break;
        case 3:
            currentAudioImage = audioImage4;
            break;
        }
        currentAudioImage.setBackgroundResource(R.drawable.animation_card_audio);
        // 动画
        AppUtils.getInstance().startAnimation(currentAudioImage);
    }

    @Override
    protected void clearCurrentMarker() {
        if (activity instanceof FlashCardsActivity) {
            currentMarkerPath = BookJsonBuilder.getInstance().getPageUrl(
                    ((FlashCardsActivity) activity).getChangeMarkerPath(), currentMarkerPageIndex());
            if (!FileUtils.isFileExist(currentMarkerPath)) {
                // 图片无效
                currentMarkerPath = null;
            }
            if (!changeMarkerButton.isEnabled()) {
                changeMarkerButton.setAlpha(1.0f);
                changeMarkerButton.setEnabled(true);
            }
            if (TextUtils.isEmpty(currentMarkerPath)) {
                contentSwitcher.clearChangeMarker();
                changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker);
            } else {
                changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker_reset);
            }
        }
    }

    /**
     * Only acts while the button is visible, i.e. after bindViews for COGNITION or BAIKE cards.
     */
    public void filterMarkers() {
        if (null != changeMarkerButton && changeMarkerButton.getVisibility() == View.VISIBLE) {
            // 恢复遮罩样式
            changeMarkerButton.setAlpha(0.3f);
            changeMarkerButton.setEnabled(false);
            changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker);
        }
    }

    /**
     * contentSize is read before the null check, so it must be set. Rows are chosen by posY
     * against 65%, 75% and 85% of the height. For a 1000x2000 content and posY 1400, 1400 is below
     * 1500 but not 1300, so row two gives x 75, y 1372, width 850, height 246.
     */
    private void layoutLookCard(ImagePosition ip) {
        int contentWidth = contentSize.getWidth();
        int contentHeight = contentSize.getHeight();
        if (null == ip) {
            return;
        }
        // x: 0.075 y: 0.593 width: 0.85 height: 0.123
        // x: 0.075 y: 0.686 width: 0.85 height: 0.123
        // x: 0.075 y: 0.781 width: 0.85 height: 0.123
        // x: 0.075 y: 0.875 width: 0.85 height: 0.123
        if (ip.getPosY() < contentHeight * 0.65) {
            // 第一个区域
            ip.setPosX((int) (contentWidth * 0.075f));
            ip.setPosY((int) (contentHeight * 0.593f));
        } else if (ip.getPosY() < contentHeight * 0.75) {
            // 第二个区域
            ip.setPosX((int) (contentWidth * 0.075f));
            ip.setPosY((int) (contentHeight * 0.686f));
        } else if (ip.getPosY() < contentHeight * 0.85) {
            // 第三个区域
            ip.setPosX((int) (contentWidth * 0.075f));
            ip.setPosY((int) (contentHeight * 0.781f));
        } else {
            // 第四个区域
            ip.setPosX((int) (contentWidth * 0.075f));
            ip.setPosY((int) (contentHeight * 0.875f));
        }

        ip.setWidth((int) (contentWidth * 0.85f));
        ip.setHeight((int) (contentHeight * 0.123f));
    }

    /**
     * Picks a quadrant by comparing against half the width and height, using integer division. For
     * a 1000x2000 content and a tap at (700, 300) it takes the right column and top row: x 495, y
     * 446, width 501, height 572. The two columns overlap slightly, because 0.495 + 0.501 is above
     * 1.
     */
    private void layoutOtherCard(ImagePosition ip) {
        int contentWidth = contentSize.getWidth();
        int contentHeight = contentSize.getHeight();
        if (null == ip) {
            return;
        }
        // 四个区域
        // x: 0.0 y: 0.223 width: 0.501 height: 0.286
        // x: 0.0 y: 0.564 width: 0.501 height: 0.286
        // x: 0.495 y: 0.223 width: 0.501 height: 0.286
        // x: 0.495 y: 0.564 width: 0.501 height: 0.286
        if (ip.getPosX() < contentWidth / 2) {
            if (ip.getPosY() < contentHeight / 2) {
                // 第一个区域
                ip.setPosX((int) (contentWidth * 0.0f));
                ip.setPosY((int) (contentHeight * 0.223f));
            } else {
                // 第二个区域
                ip.setPosX((int) (contentWidth * 0.0f));
                ip.setPosY((int) (contentHeight * 0.564f));
            }
        } else {
            if (ip.getPosY() < contentHeight / 2) {
                // 第三个区域
                ip.setPosX((int) (contentWidth * 0.495f));
                ip.setPosY((int) (contentHeight * 0.223f));
            } else {
                // 第四个区域
                ip.setPosX((int) (contentWidth * 0.495f));
                ip.setPosY((int) (contentHeight * 0.564f));
            }
        }

        ip.setWidth((int) (contentWidth * 0.501f));
        ip.setHeight((int) (contentHeight * 0.286f));
    }

    @Override
    public void showCurrentPage() {
        super.showCurrentPage();
        // 显示播放声音图标
        CARD_TYPE type = ((FlashCardsActivity) activity).getCardType();
        if (type == CARD_TYPE.COGNITION || type == CARD_TYPE.LISTEN) {
            if (null != cardAudioAnimBg) {
                cardAudioAnimBg.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void clearPageViews() {
        super.clearPageViews();
        if (null != cardAudioAnimBg) {
            cardAudioAnimBg.setVisibility(View.GONE);
        }
    }

    /**
     * 清除掉当前的换皮肤图片
     */
    protected void resetChangeMarker() {
        // The button is not restyled here; callers such as updateContentScale do that.
        this.currentMarkerPath = null;
        contentSwitcher.clearChangeMarker();
    }

    @Override
    protected int getTopMargin() {
        if (cardType == CARD_TYPE.COGNITION) {
            if (viewHeight > cardHeight) {
                int marginTop = (viewHeight - cardHeight) / 2;
                if (cognitionHeadHeight > marginTop) {
                    return cognitionHeadHeight - marginTop;
                }
            }
        }
        return 0;
    }

    /**
     * Does nothing if no icon is playing.
     */
    public void stopCardAudio() {
        if (null != currentAudioImage) {
            currentAudioImage.setBackgroundResource(R.drawable.btn_card_audio);
            currentAudioImage = null;
        }
    }

    /**
     * Clears the saved marker URL for the current page. Button and marker are reset only when
     * clearPageUrl returns true; otherwise nothing changes.
     */
    private void updateContentScale() {
        if (activity instanceof FlashCardsActivity) {
            String filePath = ((FlashCardsActivity) activity).getChangeMarkerPath();
            if (BookJsonBuilder.getInstance().clearPageUrl(filePath, currentMarkerPageIndex())) {
                if (!changeMarkerButton.isEnabled()) {
                    changeMarkerButton.setAlpha(1.0f);
                    changeMarkerButton.setEnabled(true);
                }
                changeMarkerButton.setBackgroundResource(R.drawable.select_btn_change_marker);
                resetChangeMarker();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        if (activity instanceof FlashCardsActivity) {
            ((FlashCardsActivity) activity).stopCardBookTimer();
        }
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_marker_change:
                if (!TextUtils.isEmpty(currentMarkerPath)) { // /换皮肤
                    updateContentScale();
                } else {
                    AnalyticsTracker.getInstance(activity).trackPressChangeMarker();// 换皮肤
                    activity.resetState();
                    activity.showAddImageAnim(
                            IMAGE_ANIM_TYPE.CHANGE_MARKER);
                }

                break;
        }
    }

}
