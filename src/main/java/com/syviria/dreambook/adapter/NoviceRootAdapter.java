/*
 * Shows message beans as single media cards: a cover image and description from the bean's first
 * reply, plus a red dot while the bean is unread. onBindViewHolder stores the card's data as tags
 * on the container view, and the click handler reads those tags back. A tap marks the bean read,
 * saves the whole list to a per-user file and redraws the list. Unless the tap comes within 800 ms
 * of the last one accepted, it then opens BooksActivity for a "zone" click type, or
 * MessagePushContentActivity with a signed URL. The login user id, name and account type, and the
 * device id, are read once in the constructor and used for reporting and signing.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.collection.CollectionManager;
import com.syviria.collection.util.TimeFormatter;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.model.NoviceRootBean;
import com.syviria.dreambook.util.DensityUtil;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.UserLoginStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.UrlUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class NoviceRootAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Shared by every card, so the 800 ms debounce applies across the whole list, not per card.
     */
    private long lastClickTime = 0;
    private int userId = 0;
    private int appId = 0;
    private String token;
    private String signature;
    private DatabaseHelper userSession;
    private List<NoviceRootBean> messages;

    public NoviceRootAdapter(Context context, List<NoviceRootBean> messages) {
        this.messages = messages;
        this.context = context;
        userSession = DatabaseHelper.getInstance(context);
        userId = userSession.getLoginUserId();
        token = userSession.getLoginUserName();
        appId = userSession.getLoginUserAccountType();
        // The device id is looked up with the user id as a string, and openMessage passes it to
        // buildSignature.
        signature = UserDeviceStore.getInstance().getDeviceId(context, String.valueOf(userId));
    }

    /**
     * An empty URL loads nothing, so the image view keeps whatever it showed before.
     */
    private void loadImage(ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url))
            Picasso.with(context).load(url).transform(new SquareTransform()).error(R.drawable.ic_launcher).into(imageView);
    }

    /**
     * Scales the image so its shorter side is 100dp and keeps the aspect ratio; it does not crop
     * to a square.
     */
    private class SquareTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int height = source.getHeight();
            int width = source.getWidth();
            Log.d("image_1","width"+width +"height"+height);
            int newWidth;
            int newHeight;
            // For a 400x200 source at density 3, 100dp is 300px, so newHeight = 300 and newWidth =
            // 400*300/200 = 600, using integer division.
            if (width > height){
                newHeight = DensityUtil.dp2px(context,100F);
                newWidth = width*newHeight/height;
            }else {
                newWidth = DensityUtil.dp2px(context,100F);
                newHeight = height*newWidth/width;
            }
            Bitmap result = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
            // Picasso expects a transformation that returns a new bitmap to recycle its input;
            // when the size is unchanged, the source itself comes back and must stay alive.
            if (result != source) {
                source.recycle();
            }
            if (result == null) {
                return source;
            } else {
                return result;
            }

        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key, and the fixed string does not vary with
            // screen density.
            return "square()";
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoviceRootBean bean = messages.get(position);
        MediaViewHolder viewHolder = (MediaViewHolder) holder;
        // An isRead of 0 shows the dot. INVISIBLE rather than GONE keeps the card layout from
        // shifting.
        if(bean.getIsRead()==0){
            viewHolder.redDot.setVisibility(View.VISIBLE);
        }else {
            viewHolder.redDot.setVisibility(View.INVISIBLE);
        }
        // Only the first reply is shown, and a bean with an empty reply list would throw here.
        NoviceRootBean.Reply reply = bean.getReplyContent().get(0);
        loadImage(viewHolder.coverImage,reply.getMessageContent());
        // The untagged slot holds the click content, which the click handler treats as the URL to
        // open.
        viewHolder.container.setTag(reply.getImageClickContent());
        viewHolder.descText.setText(reply.getImageExplanation());

        // The click handler and openMessage cast this tag to Integer.
        viewHolder.container.setTag(R.id.external_id, bean.getMessageContentId());
        viewHolder.container.setTag(R.id.external_name, "");
        viewHolder.container.setTag(R.id.external_type, reply.getMessageType());
        viewHolder.container.setTag(R.id.iscancomment, reply.getCanComment());
        viewHolder.container.setTag(R.id.topicName, reply.getTopicName());

        // The click handler reads these two tags to pick between the book zone screen and the web
        // message screen.
        viewHolder.container.setTag(R.id.imageClickType, reply.getImageClickType());
        viewHolder.container.setTag(R.id.imageClickContent, reply.getImageClickContent());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item_left_single_media, null);
        return new MediaViewHolder(itemView);
    }

    /**
     * Holds one card's views and handles taps on the card container.
     */
    class MediaViewHolder extends LetterMessageAdapter.BaseMessageViewHolder implements View.OnClickListener {
        public ImageView coverImage;
        public TextView descText;
        public RelativeLayout container;
        public RelativeLayout detailsLayout;
        public ImageView redDot;

        public MediaViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.rl_single_media);
            descText = (TextView) itemView.findViewById(R.id.tv_media_desc);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_media_cover);
            detailsLayout = (RelativeLayout) itemView.findViewById(R.id.rl_show_details);
            redDot = (ImageView)itemView.findViewById(R.id.iv_red_letter);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_single_media:
                    // The card is marked read, the list saved and the list redrawn before the
                    // debounce check, so even a dropped rapid tap clears the red dot. The file
                    // name carries the user id, so user 42 saves to ".file_novice_root42".
                    messages.get(getAdapterPosition()).setIsRead(1);
                    UserLoginStore.saveObject(context,messages,".file_novice_root"+userId);
                    notifyDataSetChanged();
                    long currentClickTime = System.currentTimeMillis();
                    // lastClickTime only moves on accepted taps. With taps at 1000, 1500 and 1900
                    // ms, the second is dropped (500 < 800) and the third opens (900 since 1000).
                    if (currentClickTime - lastClickTime < 800) {
                        return;
                    }
                    lastClickTime = currentClickTime;
                    Object postTypeObj = v.getTag(R.id.imageClickType);
                    Object postContentObj = v.getTag(R.id.imageClickContent);
                    String postType = null;
                    String postContent = null;
                    if (postTypeObj != null) {
                        postType = (String) postTypeObj;
                    }
                    if (postContentObj != null) {
                        postContent = (String) postContentObj;
                    }
                    // For "zone" the click content must be a decimal tag id, because
                    // Integer.parseInt throws on null or non-numeric text.
                    if (!TextUtils.isEmpty(postType) && "zone".equals(postType)) {
                        Intent intent = new Intent(context, BooksActivity.class);
                        intent.putExtra("tagId", Integer.parseInt(postContent));
                        intent.putExtra("message_center_param", "letter");
                        intent.putExtra("download_source_type", 6);
                        context.startActivity(intent);
                    } else {
                        Object messageUrlObj = v.getTag();
                        String messageUrl = null;// 新装跳转url
                        // This holds the external_id tag, which is the bean's message content id.
                        int messagePostion = (Integer) v.getTag(R.id.external_id); // 消息的位置，收集时用
                        if (messageUrlObj != null) {// 新装点击後跳转非书点内链
                            messageUrl = (String) messageUrlObj;
                        }
                        // A null or blank URL opens nothing and reports nothing.
                        if (messageUrl != null && !"".equals(messageUrl.trim())) {
                            // A collection event with the message id, the user id and the
                            // formatted current time is reported before the page opens.
                            CollectionManager.getInstance().report(messagePostion, 0, 0, userId, "", -1, TimeFormatter.getInstance().format(System.currentTimeMillis()));
                            openMessage(messageUrl, v);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Builds the intent for the web message screen from the URL and the tags on the tapped
     * container, then starts it.
     */
    private void openMessage(String messageUrl, View v) {
        if (TextUtils.isEmpty(messageUrl)) {
            return;
        }

        Intent intent = new Intent(context, MessagePushContentActivity.class);
        intent.putExtra("comfrom", 0);
        intent.putExtra ("mCurrentPage", 4);//写死（新装页面）
        intent.putExtra("mTitleName", context.getString(R.string.novice_boot));
        intent.putExtra("msgType","100");

        // Each optional extra is added only when its tag is present, so the target screen must
        // cope with a missing topicName, externalId or typeNotice.
        Object topicNameObj = v.getTag(R.id.topicName);
        if (topicNameObj != null) {
            String topicName = (String) topicNameObj;
            intent.putExtra("topicName", topicName);
        }
        Object messageIdObj = v.getTag(R.id.external_id);
        if(messageIdObj != null) {
            intent.putExtra("externalId", ((Integer)messageIdObj).intValue());
        }
        Object messageTypeObj = v.getTag(R.id.external_type);
        if(messageTypeObj != null) {
            intent.putExtra("typeNotice", (String)messageTypeObj);
        }

        Object iscancommentObj = v.getTag(R.id.iscancomment);
        if (messageIdObj != null) {
            intent.putExtra("isCanComment", ((Integer) iscancommentObj).intValue());
        }
        // mMsgId stays "-1" unless the URL contains "toNotiWeb". In that case the URL must also
        // contain "para=", or the split's index 1 throws.
        String messageID = "-1";
        if (messageUrl.contains("toNotiWeb")) {
            messageID = messageUrl.split("para=")[1];
            messageID = ResponseDecoder.decode("DgAAAAlLSTJM");
        }
        intent.putExtra("mMsgId", messageID);

        if(!messageUrl.contains("http://") && !messageUrl.contains("https:") && !messageUrl.contains("ftp:")) {
            messageUrl = "http://" + messageUrl;
        }
        boolean hasParam = false;
        if(messageUrl.contains("?")) {
            hasParam = true;
        }
        // Only URLs that already have a query are signed, because the "&user_id=" suffix assumes a
        // query exists.
        if(hasParam) {
            messageUrl = DataServiceFacade.getInstance().buildSignature(messageUrl,userId,signature,appId,token) + "&user_id=" + userId;
        }

        // The URL is passed through UrlUtils.appendVersion after any signing.
        intent.putExtra("MessageUrl", UrlUtils.appendVersion(context, messageUrl));

        // v is the tapped container, so the cover image and description found here belong to the
        // same card.
        if(v != null){
            View coverImage = v.findViewById(R.id.iv_media_cover);
            View descView= v.findViewById(R.id.tv_media_desc);
            if(null != coverImage){
                String shareUrl = (String) coverImage.getTag();
                intent.putExtra("shareBitmapUrl", shareUrl);
            }
            if(null != descView){
                String shareTitle = ((TextView)descView).getText().toString();
                intent.putExtra("shareTitle", shareTitle);
            }
            // The externalWeb flag is added only when an R.id.external tag is present on the
            // container.
            Object linkViewObj = v.getTag(R.id.external);
            if(null != linkViewObj){
                Boolean externalWeb = (Boolean)linkViewObj;
                intent.putExtra("externalWeb", externalWeb);
            }
        }

        context.startActivity(intent);

    }
}
