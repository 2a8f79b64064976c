/*
 * Backs a RecyclerView of letter messages. getItemViewType reads each message's first reply
 * content and its isComMsg flag to pick one of eight row types. createMessageViewHolder inflates
 * the matching layout and holder, and bindViewHolder fills in the time, avatar, unread marker and
 * the type-specific content. Taps are routed through the adapter's onClick and through
 * ContentLinkSpan, which share lastClickTime for an 800 ms debounce and the static
 * suppressLinkClick flag set by a text long-press. Web targets open MessagePushContentActivity
 * through openMessageUrl, book tiles fetch details before opening BookDetailActivity, and image
 * taps open LetterImageShowDialog over every image URL in the list.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syviria.collection.CollectionManager;
import com.syviria.collection.util.TimeFormatter;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.LetterPushContentActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.model.BaseReplyContent;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookReplyContent;
import com.syviria.dreambook.model.ImageReplyContent;
import com.syviria.dreambook.model.LetterContent;
import com.syviria.dreambook.model.MessageInfo;
import com.syviria.dreambook.model.MutableMediaReplyContent;
import com.syviria.dreambook.model.MyLink;
import com.syviria.dreambook.model.SingleMediaReplyContent;
import com.syviria.dreambook.model.TextReplyContent;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.DensityUtil;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.UrlUtils;
import com.syviria.dreambook.view.dialog.LetterImageShowDialog;
import com.syviria.dreambook.view.widget.BubbleView;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @类说明: 聊天消息列表适配
 */
public class LetterMessageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * 列表item类型
     */
    private static final int MESSAGE_TEXT = 0;
    /**
     * getItemViewType returns values 0 to 5 only for messages whose isComMsg is true; they are
     * inflated with the left-side layouts.
     */
    private static final int MESSAGE_LINK_TEXT = 1;
    private static final int MESSAGE_IMAGE = 2;
    private static final int MESSAGE_BOOK = 3;
    private static final int MESSAGE_SINGLE_MEDIA = 4;
    private static final int MESSAGE_MUTABLE_MEDIA = 5;
    /**
     * Messages whose isComMsg is false can only get these two right-side types. Every reply type
     * other than image falls back to MESSAGE_TEXT_RIGHT.
     */
    private static final int MESSAGE_TEXT_RIGHT = 6;
    private static final int MESSAGE_IMAGE_RIGHT = 7;

    /**
     * 上下文
     */
    private Context context;
    /**
     * 消息列表list集合。含有当前的用户和发送的消息
     */
    private List<LetterContent> messages;
    /**
     * 用户id
     */
    private int userId = 0;
    /**
     * 用户身份标志
     */
    private int userGroup = 0;
    /**
     * 时间控制
     */
    private long lastClickTime = 0L;
    /**
     * 图片默认的位置
     */
    private int imageIndex = 0;

    /**
     * 更改原始图片大小参考的宽
     */
    private int sourceWidth;

    /**
     * 更改原始图片大小的目标宽
     */
    private int targetWidth;
    /**
     * 图片默认提示图
     */
    private Drawable placeholderDrawable;

    /**
     * 共享参数客户端
     */
    private DatabaseHelper prefs;

    /**
     * 当用户输入带链接的内容是，如果长按则该标志为true，会打开系统内置的上下文菜单，禁用onClick事件
     */
    private static boolean suppressLinkClick = false;

    /**
     * Holds the login user name read once in the constructor; it is passed as the last argument
     * when openMessageUrl signs a URL.
     */
    private String userToken;

    /**
     * Device id from UserDeviceStore, keyed by the login user id as a string; it is used only as
     * an input to buildSignature.
     */
    private String requestSignature;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param list    消息集合
     */
    public LetterMessageAdapter(Context context, List<LetterContent> list, int sourceWidth, int targetWidth) {
        // The context must be a LetterPushContentActivity, because the constructor and
        // showImageDialog cast it. sourceWidth must be nonzero, since createPlaceholderBitmap
        // divides by it.
        this.context = context;
        this.messages = list;
        this.sourceWidth = sourceWidth;
        this.targetWidth = targetWidth;
        // The login identity is read once here, so a login that changes after construction is not
        // seen by this adapter.
        prefs = DatabaseHelper.getInstance(context);
        userId = prefs.getLoginUserId();
        userToken = prefs.getLoginUserName();
        userGroup = prefs.getLoginUserAccountType();
        requestSignature = UserDeviceStore.getInstance().getDeviceId(LetterMessageAdapter.this.context, String.valueOf(userId));

        // Builds Resources over the app assets with the current display metrics, so the
        // placeholder BitmapDrawable gets the screen's density.
        DisplayMetrics dm = new DisplayMetrics();
        ((LetterPushContentActivity) this.context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        android.content.res.Resources r = new Resources(LetterMessageAdapter.this.context.getAssets(), dm, null);
        // One transparent square bitmap is created once and reused as the placeholder for every
        // remote image row.
        placeholderDrawable = new BitmapDrawable(r, createPlaceholderBitmap());
    }

    /**
     * Keeps at most length characters and adds "..." when cutting. For example, a 25-character
     * string with length 20 becomes its first 20 characters plus "...", while a string of exactly
     * 20 characters is returned unchanged.
     */
    private String truncate(String string, int length) {
        return string.length() > length ? string.substring(0, length) + "..." : string;
    }

    /**
     * An empty or null URL makes no request, so the view keeps whatever image it already had.
     */
    private void loadImage(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url)) {
            // Images are scaled by SquareImageTransformation, and the launcher icon is shown if
            // the load fails.
            Picasso.with(context).load(url).transform(new SquareImageTransformation()).error(R.drawable.ic_launcher).into(imageView);
        }
    }

    /**
     * 跳转到自己创建的web界面上
     *
     * @param messageUrl
     */
    private void openMessageUrl(String messageUrl, View v) {
        // Signs the URL by default; only links found in plain text by setLinkText take the
        // unsigned path.
        openMessageUrl(messageUrl, v, true);
    }

    /**
     * Builds the intent extras for MessagePushContentActivity from the URL and from keyed tags on
     * v. bindViewHolder sets those tags only on the single-media layout, so for text links most of
     * the optional extras are skipped.
     */
    private void openMessageUrl(String messageUrl, View v, boolean signRequest) {
        if (TextUtils.isEmpty(messageUrl)) {
            return;
        }
        // The source page, the page index and the title extras are fixed for every message opened
        // here.
        Intent intent = new Intent(context, MessagePushContentActivity.class);
        intent.putExtra("comfrom", 0);
        intent.putExtra("mCurrentPage", 4);
        intent.putExtra("mTitleName", context.getString(R.string.xiao_meng_message));
        Object topicNameObj = v.getTag(R.id.topicName);
        if (topicNameObj != null) {
            intent.putExtra("topicName", (String) topicNameObj);
        }
        Object externalIdObj = v.getTag(R.id.external_id);
        if (externalIdObj != null) {
            intent.putExtra("externalId", (int) externalIdObj);
        }
        Object typeNoticeObj = v.getTag(R.id.external_type);
        if (typeNoticeObj != null) {
            intent.putExtra("typeNotice", (String) typeNoticeObj);
        }
        Object isCanCommentObj = v.getTag(R.id.iscancomment);
        if (externalIdObj != null) {
            intent.putExtra("isCanComment", (int) isCanCommentObj);
        }
        // For a notification-web URL, the part after the first "para=" is decoded by
        // ResponseDecoder and becomes mMsgId. Every other URL sends "-1".
        if (messageUrl.contains("toNotiWeb")) {
            String mMsgId = messageUrl.split("para=")[1];
            mMsgId = ResponseDecoder.decode(mMsgId);
            intent.putExtra("mMsgId", mMsgId);
        } else {
            intent.putExtra("mMsgId", "-1");
        }

        if (!messageUrl.contains("http://") && !messageUrl.contains("https:") && !messageUrl.contains("ftp:")) {
            messageUrl = "http://" + messageUrl;
        }

        // Signing only applies when the URL already has a query string, so the appended
        // "&user_id=" joins it as another parameter.
        if (signRequest && messageUrl.contains("?")) {
            messageUrl = DataServiceFacade.getInstance().buildSignature(messageUrl, userId, requestSignature, userGroup, userToken) + "&user_id=" + userId;
        }
        // The version parameter is added after signing.
        messageUrl = UrlUtils.appendVersion(context, messageUrl);
        intent.putExtra("MessageUrl", messageUrl);

        // Share data comes from child views of v. Only the single-media layout has a cover whose
        // tag holds its image URL (set in bindViewHolder) and a description TextView.
        if (v != null) {
            //分享信息
            View shareBmpView = v.findViewById(R.id.iv_media_cover);
            TextView shareTitleView = (TextView) v.findViewById(R.id.tv_media_desc);
            if (shareBmpView != null) {
                intent.putExtra("shareBitmapUrl", (String) shareBmpView.getTag());
            }
            if (shareTitleView != null) {
                intent.putExtra("shareTitle", shareTitleView.getText().toString());
            }
            // ContentLinkSpan sets this tag to true before calling here, which marks the page as
            // an external web link.
            Object externalWeb = v.getTag(R.id.external);
            if (externalWeb != null) {
                intent.putExtra("externalWeb", (Boolean) externalWeb);
            }
        }
        context.startActivity(intent);
    }

    /**
     * 正则表达式过滤文字中的链接
     *
     * @param str
     * @param textView
     */
    private void setLinkText(String str, TextView textView, Boolean isComMsg) {
        // Has two modes. When isComMsg is true, the text carries [LINK-S]…[LINK-E] markup: each
        // link segment's display text comes from TEXT, its type from TYPE (default "web") and its
        // target from FUN. The link's start position is the display text's length before the link
        // is appended, so the span offsets index the stripped text. For example, "Go
        // [LINK-S][TEXT-S]here[TEXT-E][FUN-S]x[FUN-E][LINK-E] now" shows "Go here now" with a link
        // over "here" starting at 3.
        String myText = "";
        List<MyLink> linkList = new ArrayList<MyLink>();
        if (isComMsg) {
            String[] myStr = str.split("\\[LINK-S\\]|\\[LINK-E\\]");
            for (int i = 0; i < myStr.length; i++) {
                if (myStr[i].contains("[TEXT-S]")) { //链接内容
                    String text = "";
                    String[] textStr = myStr[i].split("\\[TEXT-S\\]|\\[TEXT-E\\]");
                    // A segment like "[TEXT-S]here[TEXT-E]…" splits into ["", "here", …], so index
                    // 1 is the text between the tags. With no closing tag the result still has the
                    // text at index 1.
                    if (textStr.length >= 2) {
                        text = textStr[1];
                    }
                    String type = "web";
                    String[] typeStr = myStr[i].split("\\[TYPE-S\\]|\\[TYPE-E\\]");
                    if (typeStr.length >= 2) {
                        type = typeStr[1];
                    }
                    String content = "";
                    String[] funStr = myStr[i].split("\\[FUN-S\\]|\\[FUN-E\\]");
                    if (funStr.length >= 2) {
                        content = funStr[1];
                    }
                    linkList.add(new MyLink(text, type, content, myText.length()));
                    myText += text;
                } else { //非链接内容
                    // Text outside link markers is copied through unchanged, so it shifts the
                    // start positions of later links.
                    myText += myStr[i];
                }
            }
        } else {
            // In plain mode the text is shown exactly as given, so regex match offsets can be used
            // directly as span positions. Each match becomes a "web" link whose target is the
            // matched text.
            myText = str;
            // Optionally starts with a scheme or "www", then lazily takes non-whitespace
            // characters outside the CJK ideograph range up to a dot followed by com, net, cn, me,
            // tw or fr, then takes more such characters. For "see abc.com/x 好" it matches
            // "abc.com/x", because neither whitespace nor the ideograph can be part of a match.
            String regex = "(http://|ftp://|https://|www){0,1}[^\u4E00-\u9FA5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4E00-\u9FA5\\s]*";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(str);

            while (matcher.find()) {
                int start = matcher.start();//获取url起始位置
                linkList.add(new MyLink(matcher.group(0), "web", matcher.group(0), start));
            }
        }

        SpannableString sp = new SpannableString(myText);
        for (int i = 0; i < linkList.size(); i++) {
            ClickableSpan span = null;
            MyLink link = linkList.get(i);
            // A web span is signed only in markup mode, so plain-text links open unsigned. A book
            // span is always linkType 1, and any other type leaves its text as ordinary text.
            if (link.getType().equals("web")) {
                ContentLinkSpan webSpan = new ContentLinkSpan(0, link.getContent());
                webSpan.signRequest = isComMsg;
                span = webSpan;
            } else if (link.getType().equals("book")) {
                span = new ContentLinkSpan(1, link.getContent());
            } else {
                continue;
            }
            // The span covers the display text from its recorded start, that is, from start to
            // start plus the text length.
            sp.setSpan(span, link.getStartPosition(), link.getStartPosition() + link.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(sp);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * linkType 0 opens linkContent as a web page, and 1 treats linkContent as a book id for
     * BookDetailFetcher; other values do nothing on click.
     */
    class ContentLinkSpan extends ClickableSpan {

        int linkType = 0;
        String linkContent;
        /**
         * Defaults to true; setLinkText overrides it only for web links.
         */
        boolean signRequest = true;

        public ContentLinkSpan(int linkType, String linkContent) {
            super();
            this.linkType = linkType;
            this.linkContent = linkContent;
        }

        @Override
        public void onClick(View widget) {
            // lastClickTime is shared with the adapter's onClick, so a tap within 800 ms of any
            // debounced tap in the list is dropped and does not reset the timer. For example, taps
            // at 1000, 1500 and 1900 ms act at 1000 and 1900.
            if (System.currentTimeMillis() - lastClickTime < 800L) {
                return;
            } else {
                lastClickTime = System.currentTimeMillis();
            }

            // TextMessageViewHolder sets this flag on a long press, so the click that follows the
            // long press is swallowed here and the flag is cleared. Because the debounce check
            // runs first, a tap dropped by the debounce leaves the flag set.
            if (suppressLinkClick) {
                suppressLinkClick = false;
                return;
            }

            if (linkType == 0) { //网页链接
                if (linkContent != null) {
                    if (!"".equals(linkContent.trim())) {
                        // The external tag makes openMessageUrl add externalWeb=true. A blank or
                        // null target opens nothing.
                        widget.setTag(R.id.external, true);
                        openMessageUrl(linkContent, widget, signRequest);
                    }
                }
            } else if (linkType == 1) { //图书链接
                // A successful fetch with a non-null book opens its detail page with download
                // source type 15. Failures and null books are ignored.
                BookDetailFetcher.fetchBookDetail(linkContent, new BookDetailFetcher.BookDetailCallback() {
                    @Override
                    public void onDetailSuccess(Book book) {
                        if (book == null) {
                            return;
                        }
                        Intent intent = new Intent(context, BookDetailActivity.class);
                        intent.putExtra("bookGUID", book.getGUID());
                        intent.putExtra("download_source_type", 15);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onDetailFailed(VolleyError error) {
                    }
                }, false);
            }
        }

        /**
         * Keeps the superclass link styling and forces the link color to blue.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);

        }

    }

    /**
     * 收集图片url地址集合
     *
     * @param pos
     * @return
     */
    private String[] collectImageUrls(int pos) {
        // Walks every message and reads the first reply of each. Image URLs are joined with commas
        // and split back into an array, and imageIndex is set to the number of images before pos,
        // which is the tapped image's index in that array. For example, with [text, image A, text,
        // image B] and pos 3, the string is "A,B", the array is [A, B] and imageIndex is 1. When
        // the last message is not an image the trailing comma is harmless, because split drops
        // trailing empty strings.
        StringBuilder urls = new StringBuilder();
        List<String> listImage = new ArrayList<String>();
        for (int i = 0; i < messages.size(); i++) {
            LetterContent content = messages.get(i);
            List<?> replyList = content.getReplyContent();
            BaseReplyContent replyContent = (BaseReplyContent) replyList.get(0);
            if (replyContent.getmMessageType().equals("image")) { // 图片
                String url = ((ImageReplyContent) replyContent).getmMessageContent();
                if (i != messages.size() - 1) {
                    urls.append(url + ",");
                } else {
                    urls.append(url);
                }
                // If pos is not an image message, imageIndex keeps the value from an earlier call.
                if (pos == i) {
                    this.imageIndex = listImage.size();
                }
                listImage.add(url);
            }
        }
        return urls.toString().split(",");
    }

    /**
     * 创建默认的占位图片，这里取得是图片格子的长宽，进行适当的放大操作
     *
     * @return 提示图
     */
    private Bitmap createPlaceholderBitmap() {
        // Scales the 100dp cell by targetWidth/sourceWidth, multiplying before dividing in integer
        // math. For example, at density 2, 100dp is 200 px, and with a target of 720 and a source
        // of 1080 the result is 200*720/1080 = 133 px square.
        int size = DensityUtil.dip2px(context, 100.0F) * targetWidth / sourceWidth;
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Rescales so the shorter side becomes 100dp and the aspect ratio is kept, for example at
     * density 2. A 400x200 image becomes 400x200 (h = 200, w = 400*200/200), and a 300x600 image
     * becomes 200x400. A square image takes the portrait branch.
     */
    public class SquareImageTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap originalBitmap) {
            //根据原始图片的真实像素点进行放大或缩小操作
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            Log.d("image_1", "width" + width + "height" + height);
            int w;
            int h;
            if (width > height) { //水平图片
                h = DensityUtil.dip2px(context, 100.0F);
                w = width * h / height;
            } else { //竖直图片
                w = DensityUtil.dip2px(context, 100.0F);
                h = height * w / width;
            }
            // Filtering is off, so scaling uses nearest-neighbour sampling. Picasso requires a
            // transformation to recycle its input when it returns a different bitmap, which is why
            // the original is recycled.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, w, h, false);
            if (scaledBitmap != originalBitmap) {
                originalBitmap.recycle();
            }
            if (scaledBitmap == null) {
                return originalBitmap;
            } else {
                return scaledBitmap;
            }
        }

        @Override
        public String key() {
            // The key is constant, so Picasso's cache treats the output of every instance as the
            // same transformation of a given request.
            return "square()";
        }
    }

    /**
     * 把传来的地址直接解码位图
     *
     * @param imagePath 图片本地地址
     * @return 反馈的位图
     */
    public Bitmap loadScaledBitmap(String imagePath) {
        // Decodes a local file path synchronously on the calling thread. A missing file, or a
        // decode that yields nothing, returns null.
        File file = new File(imagePath);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // This first pass reads only the image dimensions into outWidth and outHeight; the second
        // pass decodes the pixels.
        opt.inJustDecodeBounds = true;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(imagePath, opt);
        int srcWidth = opt.outWidth;
        int srcHeight = opt.outHeight;
        opt.inJustDecodeBounds = false;
        WeakReference<Bitmap> weak = new WeakReference<Bitmap>(BitmapFactory.decodeFile(imagePath, opt));

        if (weak != null) {
            if (weak.get() == null) {
                return null;
            } else {
                // Copies the decoded bitmap at its own size, then applies the same
                // shorter-side-to-100dp rule as SquareImageTransformation. For example, a 1200x800
                // file at density 3 becomes 450x300.
                Bitmap originalBitmap = Bitmap.createScaledBitmap(weak.get(), srcWidth, srcHeight, true);
                int w;
                int h;
                if (srcWidth > srcHeight) { //水平图片
                    h = DensityUtil.dip2px(context, 100.0F);
                    w = srcWidth * h / srcHeight;
                } else { //竖直图片
                    w = DensityUtil.dip2px(context, 100.0F);
                    h = srcHeight * w / srcWidth;
                }
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, w, h, false);
                if (scaledBitmap != originalBitmap) {
                    originalBitmap.recycle();
                }
                return scaledBitmap;
            }
        } else {
            return null;
        }


    }

    /**
     * 内部消息显示时的内部ViewHolder
     */
    static class BaseMessageViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        /**
         * 聊天发送的时间view
         */
        public TextView sendTimeView;
        /**
         * 用户头像view
         */
        public CircleImageView userHeadView;
        /**
         * 是否开启长按监听
         */
        public boolean longClickEnabled = true;

        /**
         * Null in layouts without an unread marker; bindViewHolder checks for that before using
         * it.
         */
        public ImageView redLetterView;

        /**
         * Every row layout must contain tv_sendtime, because bindViewHolder sets its text without
         * a null check. The avatar is only loaded for right-side rows.
         */
        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            sendTimeView = (TextView) itemView.findViewById(R.id.tv_sendtime);
            userHeadView = (CircleImageView) itemView.findViewById(R.id.iv_userhead);
            redLetterView = (ImageView) itemView.findViewById(R.id.iv_red_letter);
        }

        /**
         * The base holder registers no listener, so this default only applies to subclasses that
         * do not override it.
         */
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    /**
     * 文本消息显示时的内部ViewHolder
     */
    static class TextMessageViewHolder extends BaseMessageViewHolder {
        /**
         * 内容文字view
         */
        public TextView contentView;

        public TextMessageViewHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(R.id.tv_chatcontent);
            // Only the message text view reacts to long presses; the rest of the row does not.
            registerLongClick();
        }

        private void registerLongClick() {
            contentView.setOnLongClickListener(this);
        }

        /**
         * Sets the static suppressLinkClick before opening the item's context menu. The release
         * that follows the long press would otherwise fire a ContentLinkSpan click. Returning true
         * consumes the long press.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v == null) {
                return false;
            }
            int id = v.getId();
            if (id == R.id.tv_chatcontent) {
                LetterMessageAdapter.suppressLinkClick = true;
                itemView.showContextMenu();
            }
            return true;
        }
    }

    /**
     * 图片消息显示时的内部ViewHolder
     */
    static class ImageMessageViewHolder extends BaseMessageViewHolder {
        /**
         * 自定义气泡聊天的view作为容器
         */
        public BubbleView bubbleView;
        /**
         * 等待加载的view
         */
        public ImageView loadingView;
        /**
         * 百分比进度
         */
        public TextView progressView;

        public ImageMessageViewHolder(View itemView) {
            super(itemView);
            bubbleView = (BubbleView) itemView.findViewById(R.id.iv_chatcontent);
            loadingView = (ImageView) itemView.findViewById(R.id.iv_loading);
            progressView = (TextView) itemView.findViewById(R.id.tv_progress);
            // Only the image bubble is registered for long presses.
            registerLongClick();
        }

        private void registerLongClick() {
            bubbleView.setOnLongClickListener(this);
        }

        /**
         * No suppress flag is set here, because image rows contain no clickable spans.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v == null) {
                return false;
            }
            int id = v.getId();
            if (id == R.id.iv_chatcontent) {
                itemView.showContextMenu();
            }
            return true;
        }
    }

    /**
     * 书籍item的内部ViewHolder
     */
    static class BookListViewHolder extends BaseMessageViewHolder {

        public TextView descView;
        public View parentLayout;
        public RelativeLayout oneLayout;
        public ImageView oneCover;
        public TextView oneName;
        public StarView oneStar;
        public RelativeLayout twoLayout;
        public ImageView twoCover;
        public TextView twoName;
        public StarView twoStar;
        public RelativeLayout threeLayout;
        public ImageView threeCover;
        public TextView threeName;
        public StarView threeStar;
        public RelativeLayout detailsLayout;

        /**
         * The three tile slots are fixed; bindViewHolder shows one, two or three of them depending
         * on how many books the message holds.
         */
        public BookListViewHolder(View itemView) {
            super(itemView);
            descView = (TextView) itemView.findViewById(R.id.tv_book_desc);
            parentLayout = itemView.findViewById(R.id.rl_book_parent);
            oneLayout = (RelativeLayout) itemView.findViewById(R.id.rl_book_one);
            oneCover = (ImageView) itemView.findViewById(R.id.iv_book_cover_one);
            oneName = (TextView) itemView.findViewById(R.id.tv_book_name_one);
            oneStar = (StarView) itemView.findViewById(R.id.rb_star_grade_one);
            twoLayout = (RelativeLayout) itemView.findViewById(R.id.rl_book_two);
            twoCover = (ImageView) itemView.findViewById(R.id.iv_book_cover_two);
            twoName = (TextView) itemView.findViewById(R.id.tv_book_name_two);
            twoStar = (StarView) itemView.findViewById(R.id.rb_star_grade_two);
            threeLayout = (RelativeLayout) itemView.findViewById(R.id.rl_book_three);
            threeCover = (ImageView) itemView.findViewById(R.id.iv_book_cover_three);
            threeName = (TextView) itemView.findViewById(R.id.tv_book_name_three);
            threeStar = (StarView) itemView.findViewById(R.id.rb_star_grade_three);
            detailsLayout = (RelativeLayout) itemView.findViewById(R.id.rl_show_details);
            registerLongClick();
        }

        private void registerLongClick() {
            descView.setOnLongClickListener(this);
            parentLayout.setOnLongClickListener(this);
            oneLayout.setOnLongClickListener(this);
            twoLayout.setOnLongClickListener(this);
            threeLayout.setOnLongClickListener(this);
        }

        /**
         * Only the description, the parent container and the three tiles open the context menu;
         * any other view returns true without showing it.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v == null) {
                return false;
            }
            int id = v.getId();
            if (id != R.id.tv_book_desc
                    && id != R.id.rl_book_parent
                    && id != R.id.rl_book_one
                    && id != R.id.rl_book_two
                    && id != R.id.rl_book_three) {
                return true;
            }
            itemView.showContextMenu();
            return true;
        }
    }

    /**
     * 单一媒体item的内部ViewHolder
     */
    static class SingleMediaViewHolder extends BaseMessageViewHolder {

        public RelativeLayout singleMediaLayout;
        public TextView descView;
        public ImageView coverView;
        public RelativeLayout detailsLayout;

        /**
         * coverView's tag later holds the image URL, which openMessageUrl reads as the share
         * image.
         */
        public SingleMediaViewHolder(View itemView) {
            super(itemView);
            singleMediaLayout = (RelativeLayout) itemView.findViewById(R.id.rl_single_media);
            descView = (TextView) itemView.findViewById(R.id.tv_media_desc);
            coverView = (ImageView) itemView.findViewById(R.id.iv_media_cover);
            detailsLayout = (RelativeLayout) itemView.findViewById(R.id.rl_show_details);
            registerLongClick();
        }

        private void registerLongClick() {
            singleMediaLayout.setOnLongClickListener(this);
        }

        /**
         * Only the single-media container opens the context menu.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v == null) {
                return false;
            }
            int id = v.getId();
            if (id == R.id.rl_single_media) {
                itemView.showContextMenu();
            }
            return true;
        }
    }


    /**
     * 显示图片放大对话框
     *
     * @param v      被点击的图片view，tag为消息位置
     * @param cx     x座标
     * @param cy     y坐标
     * @param width  图片宽度
     * @param height 图片高度
     */
    @SuppressWarnings("boxing")
    public void showImageDialog(View v, int cx, int cy, int width, int height) {
        // collectImageUrls must run before imageIndex is read, because it is the call that updates
        // that field. v's tag is the adapter position set in bindViewHolder, and cx and cy are the
        // screen center computed in onClick.
        String[] images = collectImageUrls((Integer) v.getTag());
        LetterImageShowDialog dialog = new LetterImageShowDialog();
        Bundle data = new Bundle();
        data.putStringArray("urls", images);
        data.putInt("initPosition", imageIndex);
        data.putInt("targetX", cx);
        data.putInt("targetY", cy);
        data.putInt("width", width);
        data.putInt("height", height);
        dialog.setArguments(data);
        // The dialog is shown through the activity's fragment manager, which relies on the
        // constructor's precondition that the context is a LetterPushContentActivity.
        dialog.show(((LetterPushContentActivity) context).getFragmentManager(), "imageDialog");
    }

    /**
     * 根据item类型创建对应的ViewHolder，自定义媒体类型返回BaseMessageViewHolder
     */
    public BaseMessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        // Plain text, link text and unknown types all use the left text layout with a
        // TextMessageViewHolder. Mutable media gets a bare BaseMessageViewHolder, because binding
        // shows nothing specific for it.
        switch (viewType) {
            case MESSAGE_TEXT:  // 当前用户发送消息类型text-MESSAGE_TEXT，显示文字
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_text, parent, false);
                return new TextMessageViewHolder(itemView);
            }
            case MESSAGE_LINK_TEXT: // 当前用户发送消息类型linkText-MESSAGE_LINK_TEXT，显示文字
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_text, parent, false);
                return new TextMessageViewHolder(itemView);
            }
            case MESSAGE_IMAGE: // 当前用户发送消息类型image-MESSAGE_IMAGE，显示图片
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_image, parent, false);
                return new ImageMessageViewHolder(itemView);
            }
            case MESSAGE_BOOK: // 当前用户发送消息类型book-MESSAGE_BOOK，显示书籍
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_book, parent, false);
                return new BookListViewHolder(itemView);
            }
            case MESSAGE_SINGLE_MEDIA: // 当前用户发送消息类型singleMedia-MESSAGE_SINGLE_MEDIA，显示单一媒体类型
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_single_media, parent, false);
                return new SingleMediaViewHolder(itemView);
            }
            case MESSAGE_MUTABLE_MEDIA: // 当前用户发送消息类型mutableMedia-MESSAGE_MUTABLE_MEDIA，显示自定义媒体类型
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_mutable_media, parent, false);
                return new BaseMessageViewHolder(itemView);
            }
            case MESSAGE_TEXT_RIGHT://接收到对方用户text类型消息，文本结构
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_right_text, parent, false);
                return new TextMessageViewHolder(itemView);
            }
            case MESSAGE_IMAGE_RIGHT://接收到对方用户text类型消息，图片结构
            {
                View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_right_image, parent, false);
                return new ImageMessageViewHolder(itemView);
            }
            default: {
                View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_text, parent, false);
                return new TextMessageViewHolder(itemView);
            }
        }

    }

    /**
     * Fills the shared parts first (time, avatar, unread marker), then the type-specific content.
     * The type is recomputed from the message, so it matches the holder created for the same
     * position.
     */
    @SuppressWarnings({"unchecked", "boxing"})
    public void bindViewHolder(BaseMessageViewHolder holder, int position) {
        //提取集合类，准备显示
        LetterContent content = messages.get(position);
        int type = getItemViewType(position);
        List<?> replyList = null;
        if (content == null) {
            return;
        }

        //时间更新
        String time = content.getReplyTime();
        // If parsing fails, the stack trace is printed and the raw time string is shown. An empty
        // or null time is set as is.
        if (!TextUtils.isEmpty(time)) {
            try {
                time = AppUtils2.getInstance().formatTimestamp(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        holder.sendTimeView.setText(time);

        //头像加载
        if (type == MESSAGE_TEXT_RIGHT || type == MESSAGE_IMAGE_RIGHT) {
            String userIcon = content.getReplierIcon();
            if (!TextUtils.isEmpty(userIcon)) {
                Picasso.with(context).load(userIcon)
                        .resize(90, 90)
                        .placeholder(R.drawable.message_user_default)
                        .error(R.drawable.message_user_default)
                        .centerInside()
                        .into(holder.userHeadView);
            }
        }
        // Read status 1 shows the marker and any other value hides it. INVISIBLE keeps the
        // marker's space in the layout.
        if (holder.redLetterView != null) {
            if (content.getReadStatus() == 1) {
                holder.redLetterView.setVisibility(View.VISIBLE);
            } else {
                holder.redLetterView.setVisibility(View.INVISIBLE);
            }
        }

        switch (type) {
            case MESSAGE_TEXT://当前用户发送消息类型text-MESSAGE_TEXT，显示文字
            case MESSAGE_TEXT_RIGHT://接收到对方用户text类型消息，文本结构
            {
                replyList = content.getReplyContent();
                String str = ((TextReplyContent) replyList.get(0)).getmMessageContent();
                TextMessageViewHolder textHolder = (TextMessageViewHolder) holder;
                // Same pattern as setLinkText's plain mode. Only right-side text that contains a
                // match goes through setLinkText, which takes its regex branch because isComMsg is
                // false there. Left plain text is always shown as is.
                String regex = "(http://|ftp://|https://|www){0,1}[^\u4E00-\u9FA5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4E00-\u9FA5\\s]*";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(str);

                if (matcher.find() && type == MESSAGE_TEXT_RIGHT) {
                    setLinkText(str, textHolder.contentView, content.getIsComMsg());
                } else {
                    textHolder.contentView.setText(str);
                }
                return;
            }
            case MESSAGE_LINK_TEXT: // 当前用户发送消息类型linkText-MESSAGE_LINK_TEXT，显示文字
            {
                // Link-text rows always have isComMsg true, so setLinkText parses the [LINK-S]
                // markup.
                replyList = content.getReplyContent();
                String str = ((TextReplyContent) replyList.get(0)).getmMessageContent();
                TextMessageViewHolder textHolder = (TextMessageViewHolder) holder;
                setLinkText(str, textHolder.contentView, content.getIsComMsg());
                return;
            }
            case MESSAGE_IMAGE: // 当前用户发送消息类型image-MESSAGE_IMAGE，显示图片
            case MESSAGE_IMAGE_RIGHT://接收到对方用户text类型消息，图片结构
            {
                String str = null;
                replyList = content.getReplyContent();
                str = ((ImageReplyContent) replyList.get(0)).getmMessageContent();
                //内容加载
                ImageMessageViewHolder imageHolder = (ImageMessageViewHolder) holder;
                // The position tag is how showImageDialog later finds the tapped message.
                imageHolder.bubbleView.setTag(position);
                if (!TextUtils.isEmpty(str)) {
                    // Content containing http: or https: is loaded by Picasso; right-side images
                    // get "-scale.w.200" appended to the URL first. Anything else is treated as a
                    // local file path and decoded synchronously.
                    if (str.contains("http:") || str.contains("https:")) {
                        Picasso.with(context).load(str + (getItemViewType(position) == MESSAGE_IMAGE_RIGHT ? "-scale.w.200" : "")).placeholder(placeholderDrawable).transform(new SquareImageTransformation()).into(imageHolder.bubbleView);
                    } else {
                        Bitmap myBitmap = loadScaledBitmap(str);
                        if (myBitmap != null) {
                            imageHolder.bubbleView.setImageBitmap(myBitmap);
                        }
                    }
                    //判断进度显示，提示图片显示进度百分比
                    if (content.getProgress() < 100 && imageHolder.bubbleView.getDrawable() != null) {
                        imageHolder.loadingView.setVisibility(View.VISIBLE);
                        imageHolder.progressView.setVisibility(View.VISIBLE);
                        imageHolder.progressView.setText(content.getProgress() + "%");
                        imageHolder.bubbleView.setmLoading(true);
                    } else {
                        imageHolder.loadingView.setVisibility(View.GONE);
                        imageHolder.progressView.setVisibility(View.GONE);
                        imageHolder.bubbleView.setmLoading(false);
                    }
                    //设置监听
                    imageHolder.bubbleView.setOnClickListener(this);
                }
                return;
            }
            case MESSAGE_BOOK: // 当前用户发送消息类型book-MESSAGE_BOOK，显示书籍
            {
                replyList = content.getReplyContent();
                BookReplyContent bookContent = (BookReplyContent) replyList.get(0);
                BookListViewHolder bookListViewHolder = (BookListViewHolder) holder;

                // The description is capped at 140 characters. Its click listener is cleared
                // first, because only the three-book case makes it clickable again.
                bookListViewHolder.descView.setText(truncate(bookContent.getmMessageContent(), 140));
                bookListViewHolder.descView.setOnClickListener(null);

                final List<MessageInfo> messageInfo = bookContent.getmMessageInfo();

                // The layout depends on the book count. One book hides the details link. Two books
                // show it but leave the description unclickable. Three books make both clickable.
                // Any other count returns early, leaving the holder's previous visibility and
                // tags. Each tile's tag is the click content that onClick uses as the book GUID,
                // and the details and description tags are the search keyword. A star grade is
                // halved, so 7 becomes 3.5 stars.
                if (messageInfo.size() == 1) {
                    bookListViewHolder.oneLayout.setVisibility(View.VISIBLE);
                    bookListViewHolder.twoLayout.setVisibility(View.GONE);
                    bookListViewHolder.threeLayout.setVisibility(View.GONE);
                    bookListViewHolder.detailsLayout.setVisibility(View.GONE);

                    bookListViewHolder.oneName.setText(truncate(messageInfo.get(0).getmDescription(), 20));
                    bookListViewHolder.oneStar.setStarLevel(context, (float) messageInfo.get(0).getmStarGrade() / 2);
                    loadImage(bookListViewHolder.oneCover, messageInfo.get(0).getmImageUrl());
                    bookListViewHolder.oneLayout.setOnClickListener(this);
                    bookListViewHolder.oneLayout.setTag(messageInfo.get(0).getmImageClickContent());
                } else if (messageInfo.size() == 2) {
                    bookListViewHolder.oneLayout.setVisibility(View.VISIBLE);
                    bookListViewHolder.twoLayout.setVisibility(View.VISIBLE);
                    bookListViewHolder.threeLayout.setVisibility(View.GONE);
                    bookListViewHolder.detailsLayout.setVisibility(View.VISIBLE);

                    bookListViewHolder.oneName.setText(truncate(messageInfo.get(0).getmDescription(), 20));
                    bookListViewHolder.oneStar.setStarLevel(context, (float) messageInfo.get(0).getmStarGrade() / 2);
                    bookListViewHolder.twoName.setText(truncate(messageInfo.get(1).getmDescription(), 20));
                    bookListViewHolder.twoStar.setStarLevel(context, (float) messageInfo.get(1).getmStarGrade() / 2);

                    loadImage(bookListViewHolder.oneCover, messageInfo.get(0).getmImageUrl());
                    loadImage(bookListViewHolder.twoCover, messageInfo.get(1).getmImageUrl());
                    bookListViewHolder.oneLayout.setOnClickListener(this);
                    bookListViewHolder.twoLayout.setOnClickListener(this);
                    bookListViewHolder.detailsLayout.setOnClickListener(this);
                    bookListViewHolder.detailsLayout.setTag(bookContent.getmMessageKeyword());
                    bookListViewHolder.oneLayout.setTag(messageInfo.get(0).getmImageClickContent());
                    bookListViewHolder.twoLayout.setTag(messageInfo.get(1).getmImageClickContent());
                } else if (messageInfo.size() == 3) {
                    bookListViewHolder.oneLayout.setVisibility(View.VISIBLE);
                    bookListViewHolder.twoLayout.setVisibility(View.VISIBLE);
                    bookListViewHolder.threeLayout.setVisibility(View.VISIBLE);
                    bookListViewHolder.detailsLayout.setVisibility(View.VISIBLE);

                    bookListViewHolder.oneName.setText(truncate(messageInfo.get(0).getmDescription(), 20));
                    bookListViewHolder.oneStar.setStarLevel(context, (float) messageInfo.get(0).getmStarGrade() / 2);
                    bookListViewHolder.twoName.setText(truncate(messageInfo.get(1).getmDescription(), 20));
                    bookListViewHolder.twoStar.setStarLevel(context, (float) messageInfo.get(1).getmStarGrade() / 2);
                    bookListViewHolder.threeName.setText(truncate(messageInfo.get(2).getmDescription(), 20));
                    bookListViewHolder.threeStar.setStarLevel(context, (float) messageInfo.get(2).getmStarGrade() / 2);
                    loadImage(bookListViewHolder.oneCover, messageInfo.get(0).getmImageUrl());
                    loadImage(bookListViewHolder.twoCover, messageInfo.get(1).getmImageUrl());
                    loadImage(bookListViewHolder.threeCover, messageInfo.get(2).getmImageUrl());
                    bookListViewHolder.oneLayout.setOnClickListener(this);
                    bookListViewHolder.twoLayout.setOnClickListener(this);
                    bookListViewHolder.threeLayout.setOnClickListener(this);
                    bookListViewHolder.descView.setOnClickListener(this);
                    bookListViewHolder.detailsLayout.setOnClickListener(this);
                    bookListViewHolder.descView.setTag(bookContent.getmMessageKeyword());
                    bookListViewHolder.detailsLayout.setTag(bookContent.getmMessageKeyword());
                    bookListViewHolder.oneLayout.setTag(messageInfo.get(0).getmImageClickContent());
                    bookListViewHolder.twoLayout.setTag(messageInfo.get(1).getmImageClickContent());
                    bookListViewHolder.threeLayout.setTag(messageInfo.get(2).getmImageClickContent());
                } else {
                    return;
                }
                return;
            }
            case MESSAGE_SINGLE_MEDIA: // 当前用户发送消息类型singleMedia-MESSAGE_SINGLE_MEDIA，显示单一媒体类型
            {
                // The layout's plain tag is the URL to open. The keyed tags carry the message id,
                // reply type, comment flag, topic, click type and click content, which onClick and
                // openMessageUrl read.
                replyList = content.getReplyContent();
                SingleMediaReplyContent singleMediaContent = (SingleMediaReplyContent) replyList.get(0);
                SingleMediaViewHolder singleMediaViewHolder = (SingleMediaViewHolder) holder;
                singleMediaViewHolder.descView.setText(singleMediaContent.getmImageExplanation());
                loadImage(singleMediaViewHolder.coverView, singleMediaContent.getmMessageContent());
                singleMediaViewHolder.coverView.setTag(singleMediaContent.getmMessageContent());
                singleMediaViewHolder.singleMediaLayout.setOnClickListener(this);
                singleMediaViewHolder.singleMediaLayout.setTag(singleMediaContent.getmImageClickContent());

                // onClick unboxes this tag as an Integer for reporting.
                singleMediaViewHolder.singleMediaLayout.setTag(R.id.external_id, content.getMessageID());
                singleMediaViewHolder.singleMediaLayout.setTag(R.id.external_name, "");
                singleMediaViewHolder.singleMediaLayout.setTag(R.id.external_type, ((BaseReplyContent) content.getReplyContent().get(0)).getmMessageType());
                singleMediaViewHolder.singleMediaLayout.setTag(R.id.iscancomment, content.getCanComment());
                singleMediaViewHolder.singleMediaLayout.setTag(R.id.topicName, content.getTopicName());
                singleMediaViewHolder.singleMediaLayout.setTag(R.id.imageClickType, content.getImageClickType());
                singleMediaViewHolder.singleMediaLayout.setTag(R.id.imageClickContent, content.getImageClickContent());
                return;
            }
            case MESSAGE_MUTABLE_MEDIA: // 当前用户发送消息类型mutableMedia-MESSAGE_MUTABLE_MEDIA，显示自定义媒体类型
            {
                // The reply is cast but nothing is displayed for mutable media.
                replyList = content.getReplyContent();
                MutableMediaReplyContent mutableMediaContent = (MutableMediaReplyContent) replyList.get(0);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (messages == null) {
            return 0;
        } else {
            return messages.size();
        }
    }

    /**
     * @param position 扩展方法，方便外部直接获取列表类型，适配不同的item。
     * @return 类型结构
     */
    @Override
    public int getItemViewType(int position) {
        // Each message must have at least one reply content, because the first one decides the
        // type. For example, isComMsg true with "singleMedia" gives 4, while isComMsg false with
        // "book" gives MESSAGE_TEXT_RIGHT.
        LetterContent content = messages.get(position);
        boolean isComMsg = content.getIsComMsg();
        List<?> replyList = content.getReplyContent();
        BaseReplyContent replyContent = (BaseReplyContent) replyList.get(0);
        String type = replyContent.getmMessageType();


        if (isComMsg) {
            if ("text".equals(type)) {
                return MESSAGE_TEXT;
            } else if ("linkText".equals(type)) {
                return MESSAGE_LINK_TEXT;
            } else if ("image".equals(type)) {
                return MESSAGE_IMAGE;
            } else if ("book".equals(type)) {
                return MESSAGE_BOOK;
            } else if ("singleMedia".equals(type)) {
                return MESSAGE_SINGLE_MEDIA;
            } else if ("mutableMedia".equals(type)) {
                return MESSAGE_MUTABLE_MEDIA;
            } else {
                return MESSAGE_TEXT;
            }
        } else {
            if ("text".equals(type)) {
                return MESSAGE_TEXT_RIGHT;
            } else if ("image".equals(type)) {
                return MESSAGE_IMAGE_RIGHT;
            } else {
                return MESSAGE_TEXT_RIGHT;
            }
        }
    }

    /**
     * The cast holds because createMessageViewHolder only returns BaseMessageViewHolder
     * subclasses.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseMessageViewHolder) holder, position);
    }

    @SuppressWarnings("boxing")
    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Image taps are not debounced, while the book, search and
        // single-media branches share the 800 ms lastClickTime check with ContentLinkSpan.
        int id = v.getId();
        switch (id) {
            case R.id.iv_chatcontent:
                ImageView image = (ImageView) v;
                // The bubble's drawable must be a BitmapDrawable. Its bitmap size is passed to the
                // dialog as the image width and height.
                Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                int displayWidth = bitmap.getWidth();
                int displayHeight = bitmap.getHeight();
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // Screen center of the view. For example, a view at (100, 300) with size 200x400
                // gives (200, 500).
                int x = location[0] + v.getWidth() / 2;
                int y = location[1] + v.getHeight() / 2;
                showImageDialog(v, x, y, displayWidth, displayHeight);
                break;
            case R.id.rl_book_one:
            case R.id.rl_book_two:
            case R.id.rl_book_three:
                if (System.currentTimeMillis() - lastClickTime < 800L) {
                    return;
                } else {
                    lastClickTime = System.currentTimeMillis();
                }
                // The tile tag is the message info's click content, set in bindViewHolder and used
                // here as the book GUID. An empty value does nothing.
                String bookGuid = (String) v.getTag();
                if (!StringUtils.isEmpty(bookGuid)) {
                    BookDetailFetcher.fetchBookDetail(bookGuid, new BookDetailFetcher.BookDetailCallback() {
                        @Override
                        public void onDetailSuccess(Book book) {
                            if (book == null) {
                                return;
                            }
                            Intent intent = new Intent(context, BookDetailActivity.class);
                            intent.putExtra("bookGUID", book.getGUID());
                            intent.putExtra("download_source_type", 15);
                            context.startActivity(intent);
                        }

                        @Override
                        public void onDetailFailed(VolleyError error) {
                        }
                    }, false);
                }
                break;
            case R.id.tv_book_desc:
            case R.id.rl_show_details:
                if (System.currentTimeMillis() - lastClickTime < 800L) {
                    return;
                } else {
                    lastClickTime = System.currentTimeMillis();
                }
                // The tag is the message keyword set on the description or details view, and it
                // becomes the search query.
                String keyWord = (String) v.getTag();
                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("searchKey", keyWord);
                context.startActivity(intent);
                break;
            case R.id.rl_single_media:
                if (System.currentTimeMillis() - lastClickTime < 800L) {
                    return;
                } else {
                    lastClickTime = System.currentTimeMillis();
                }
                //如果有imageClickerType或imageClickContnet进入相应地方
                Object imageClickerType = v.getTag(R.id.imageClickType);
                Object imageClickerContnet = v.getTag(R.id.imageClickContent);
                String imageClickerTypeStr = null;
                String imageClickerContnetStr = null;
                if (imageClickerType != null) {
                    imageClickerTypeStr = (String) imageClickerType;
                }
                if (imageClickerContnet != null) {
                    imageClickerContnetStr = (String) imageClickerContnet;
                }
                // The "zone" and "qa" click types require the click content to be a decimal
                // integer string, because it is parsed with Integer.parseInt. The zone branch
                // opens BooksActivity with download source type 6. The qa branch opens
                // ExamActivity only if the network and login check passes.
                if (!TextUtils.isEmpty(imageClickerTypeStr) &&
                        "zone".equals(imageClickerTypeStr)) {
                    Intent classIntent = new Intent(context, BooksActivity.class);
                    classIntent.putExtra("tagId", Integer.parseInt(imageClickerContnetStr));
                    classIntent.putExtra("message_center_param", "letter");
                    classIntent.putExtra("download_source_type", 6);
                    context.startActivity(classIntent);
                } else if (!TextUtils.isEmpty(imageClickerTypeStr) &&
                        "qa".equals(imageClickerTypeStr)) {
                    if (AppUtils2.getInstance().checkNetworkAndLogin(context)) {
                        Intent examIntent = new Intent(context, ExamActivity.class);
                        examIntent.putExtra("qaId", Integer.parseInt(imageClickerContnetStr));
                        context.startActivity(examIntent);
                    }
                } else {
                    // Any other click type opens the URL from the layout's plain tag. A null or
                    // blank URL neither reports nor opens anything.
                    String messgeUrl = (String) v.getTag();
                    int externalId = (Integer) v.getTag(R.id.external_id);
                    if (messgeUrl != null) {
                        if (!"".equals(messgeUrl.trim())) {
                            // The view is reported with the message id, the user id and the
                            // current formatted time before the page opens; the other arguments
                            // are fixed.
                            CollectionManager.getInstance().report(externalId, 0, 0, userId, "", -1, TimeFormatter.getInstance().format(System.currentTimeMillis()));
                            openMessageUrl(messgeUrl, v);
                        }
                    }
                }
                break;
        }
    }

    /**
     * The field is static, so this setter changes the flag for every adapter instance and every
     * ContentLinkSpan.
     */
    public void setSuppressLinkClick(boolean suppressLinkClick) {
        LetterMessageAdapter.suppressLinkClick = suppressLinkClick;
    }

    /**
     * Delegates to createMessageViewHolder, so the holder type always follows getItemViewType's
     * mapping.
     */
    @Override
    public BaseMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }
}
