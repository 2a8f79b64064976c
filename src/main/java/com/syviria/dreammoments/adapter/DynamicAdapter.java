/*
 * Binds a list of Dynamic feed posts to RecyclerView rows inflated from one layout, showing
 * author, time, text with topics, image grids, a linked book or zone card, like, comment and
 * forward counters, and up to two comments. onCreateViewHolder inflates a DynamicViewHolder, which
 * looks up its child views once and sends clicks to the OnItemClickListener it was given;
 * onBindViewHolder then resets and refills those views from the Dynamic at that position. One
 * NineGridImageViewAdapter instance serves every image grid: it loads pictures through Picasso
 * with BitmapScaleTransform, which shrinks oversized bitmaps, and opens a LetterImageShowDialog
 * when a picture is tapped. The list is shared with the caller, and the two remove methods change
 * it in place and report the removal shifted by a header offset.
 */
package com.syviria.dreammoments.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DefaultCoverHolder;
import com.syviria.dreambook.view.dialog.LetterImageShowDialog;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.DynamicComment;
import com.syviria.dreammoments.util.BookCoverTransform;
import com.syviria.dreammoments.view.widget.NineGridImageView;
import com.syviria.dreammoments.view.widget.PartialClickTextView;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 朋友圈适配器
 */

public class DynamicAdapter extends RecyclerView.Adapter {

    /**
     * Stored as passed in, not copied, so removeItem and removeItemAfterHeader change the caller's
     * list as well; may be null, which getItemCount treats as empty.
     */
    private final List<Dynamic> dynamics;
    /**
     * Used for inflation, resources and Picasso, and cast to Activity in showImageDialog, so it
     * must be an Activity for image taps to work.
     */
    private final Context context;

    /**
     * Handed to each holder at creation time; may stay null, in which case the holder's click
     * handlers do nothing.
     */
    private OnItemClickListener listener;

    /**
     * Callbacks for row clicks: itemView is the whole row, view is the child that was clicked, and
     * postion is the holder's layout position.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, View view, int postion);

        /**
         * Fired when a clickable part of the post or forwarded text is tapped; otherId is the
         * string that PartialClickTextView reports for that part.
         */
        void onTextPartClick(View itemView, View view, int postion, String otherId);
    }

    /**
     * Does not load anything; rows appear once the RecyclerView asks for them through getItemCount
     * and the bind methods.
     */
    public DynamicAdapter(List<Dynamic> dynamics, Context context) {
        this.dynamics = dynamics;
        this.context = context;
    }

    /**
     * One shared instance is set on every NineGridImageView, so it must not hold per-row state; it
     * uses the adapter's context instead of the context passed to its callbacks.
     */
    private final NineGridImageViewAdapter<String> imageLoader = new NineGridImageViewAdapter<String>() {
        @Override
        public void onItemImageClick(Context context, int position, List<String> urls, ImageView imageView) {
            // Copies the URL list into an array because the dialog reads the URLs from a Bundle
            // string array.
            String[] data = new String[urls.size()];
            for (int i = 0; i < urls.size(); i++) {
                data[i] = urls.get(i);
            }
            // The tapped view's size and screen centre are sent to the dialog; for a 200x100 view
            // at screen position (40, 300) the centre is (140, 350).
            int imageWidth = imageView.getWidth();
            int imageHeight = imageView.getHeight();
            int[] location1 = new int[2];
            imageView.getLocationOnScreen(location1);
            int targetX = location1[0] + imageView.getWidth() / 2;
            int targetY = location1[1] + imageView.getHeight() / 2;
            showImageDialog(targetX, targetY, imageWidth, imageHeight, data, position);
        }

        // Any string containing "http:" or "https:" is loaded as a network URL; every other string
        // is treated as a local file path.
        @Override
        public void onDisplayImage(Context context, ImageView imageView, String url) {
            if (url.contains("http:") || url.contains("https:")) {
                // Network images are decoded as RGB_565, which uses two bytes per pixel instead of
                // four; the local-file branch keeps Picasso's default config.
                Picasso.with(DynamicAdapter.this.context).load(url).config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.default_pic).error(R.drawable.default_pic)
                        .transform(new BitmapScaleTransform()).into(imageView);
            } else {
                Picasso.with(DynamicAdapter.this.context).load(new File(url)).error(R.drawable.default_pic)
                        .placeholder(R.drawable.default_pic)
                        .transform(new BitmapScaleTransform()).into(imageView);
            }
        }
    };

    /**
     * 大图显示
     */
    private void showImageDialog(int targetX, int targetY, int width, int height, String[] data, int position) {
        Bundle bundle = new Bundle();
        LetterImageShowDialog imageDialog = new LetterImageShowDialog();
        bundle.putStringArray("urls", data);
        bundle.putInt("initPosition", position);
        bundle.putInt("targetX", targetX);
        bundle.putInt("targetY", targetY);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        imageDialog.setArguments(bundle);
        // The cast throws ClassCastException if context is not an Activity; the framework
        // FragmentManager is used, not the support one.
        imageDialog.show(((Activity) context).getFragmentManager(), "imageDialog");
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        return (dynamics == null) ? 0 : dynamics.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DynamicViewHolder viewHolder = createDynamicViewHolder(parent, viewType);
        return viewHolder;
    }

    /**
     * Inflates with attachToRoot false so the RecyclerView can attach the row itself while the
     * parent's layout params still apply.
     */
    public DynamicViewHolder createDynamicViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).
                inflate(R.layout.dream_group_dynamic_item, parent, false);
        // The listener is captured when the holder is created. Calling setOnItemClickListener
        // afterwards only reaches holders inflated later, not ones already on screen.
        return new DynamicViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates DynamicViewHolder.
        bindHolder((DynamicViewHolder) holder, position);
    }

    /**
     * Positions at or beyond the list size are ignored; the notified position is the list index
     * plus two, so this suits a display that shows two rows before the first post, for example
     * index 0 is reported as row 2.
     */
    public void removeItem(int position) {
        if (position < dynamics.size()) {
            dynamics.remove(position);
            notifyItemRemoved(position + 2);
        }
    }

    /**
     * Same as removeItem, but with an offset of one row, for a display that shows a single header
     * row; index 3 is reported as row 4.
     */
    public void removeItemAfterHeader(int position) {
        if (position < dynamics.size()) {
            dynamics.remove(position);
            notifyItemRemoved(position + 1);
        }
    }

    /**
     * 图片压缩：超出限定尺寸时按原比例缩小
     */
    private class BitmapScaleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {

            double aspectRatio;
            Bitmap result;

            // The limits come from dimension resources, converted to pixels for the current screen
            // density and truncated to int.
            int targetWidth = (int) context.getResources().getDimension(R.dimen.login_register_530);
            int targetHeight = (int) context.getResources().getDimension(R.dimen.login_register_1200);
            int width = 0;
            int height = 0;

            // Zero-sized bitmaps are returned unchanged, which also keeps the divisions below from
            // dividing by zero.
            if (source.getWidth() == 0
                    || source.getHeight() == 0) {
                return source;
            }
            // Images already within both limits are returned as they are, so no new bitmap is
            // created and nothing is recycled.
            if (source.getHeight() <= targetHeight
                    && source.getWidth() <= targetWidth) {
                return source;
            }
            // For a 2000x1000 source with a width limit of 500, aspectRatio is 2.0, so width
            // becomes 500 and height 2000 / 2.0 = 250.
            if (source.getWidth() > source.getHeight()) {
                aspectRatio = (double) source.getWidth()
                        / source.getHeight();
                if (source.getWidth() > targetWidth) {
                    width = targetWidth;
                    height = (int) (width / aspectRatio);
                } else {
                    width = source.getWidth();
                    height = source.getHeight();
                }
            } else {
                // For a 1000x3000 source with a height limit of 1200, aspectRatio is 3.0, so
                // height becomes 1200 and width 1200 / 3.0 = 400.
                aspectRatio = (double) source.getHeight()
                        / source.getWidth();
                if (source.getHeight() > targetHeight) {
                    height = targetHeight;
                    width = (int) (height / aspectRatio);
                } else {
                    width = source.getWidth();
                    height = source.getHeight();
                }
            }
            // Truncation can produce zero for very thin images, for example a 5000x1 image capped
            // at width 500 gives height 0, and createScaledBitmap would throw on that.
            if (width == 0 || height == 0) {
                return source;
            }
            // The final false turns off bilinear filtering, which is cheaper but gives rougher
            // edges when shrinking.
            result = Bitmap.createScaledBitmap(source, width, height, false);
            // Picasso requires a transformation that returns a new bitmap to recycle the source;
            // createScaledBitmap can return the source itself when the size is unchanged, and that
            // bitmap must not be recycled.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Every instance returns the same constant key, so Picasso's memory cache treats all
            // uses of this transformation as one and the same.
            return "desiredWidth" + " " + "desiredHeight";
        }
    }

    /**
     * Holders are recycled, so every view whose state depends on the post is either set explicitly
     * here or first reset to GONE before the matching branch turns it on.
     */
    public void bindHolder(DynamicViewHolder holder, int position) {

        holder.account.setText(dynamics.get(position).getUserName());
        holder.time.setText(AppUtils2.getInstance().formatTimeAgo(dynamics.get(position).getCreateTime()));
        //头像
        RequestCreator imageRequest = (!TextUtils.isEmpty(dynamics.get(position).getUserLogo()))
                ? Picasso.with(context).load(dynamics.get(position).getUserLogo())
                .placeholder(R.drawable.head_default).error(R.drawable.head_default)
                : Picasso.with(context).load(R.drawable.head_default);
        imageRequest.into(holder.avatar);
        // 动态被逻辑删除时显示删除状态
        if (dynamics.get(position).getSrcStatus() == 1) {
            holder.deleteTag.setVisibility(View.VISIBLE);
        } else {
            holder.deleteTag.setVisibility(View.GONE);
        }
        // Action 1 fills the post's own views (dynamicPicGrid, bookInfo, zoneInfo); action 2 marks
        // a forward and fills the transpond views shown inside the forwarded block.
        if (dynamics.get(position).getAction() == 1) {
            holder.dynamicTranspond.setVisibility(View.GONE);
            holder.dynamicType.setText("");

        } else if (dynamics.get(position).getAction() == 2) {

            if (dynamics.get(position).getSrcStatus() == 1) {
                holder.dynamicTranspond.setVisibility(View.GONE);
            } else {
                holder.dynamicTranspond.setVisibility(View.VISIBLE);
            }
            holder.dynamicType.setText(context.getString(R.string.str_transmit));
        }

        // Resets every optional block first, so that a recycled row that last showed a book, zone
        // or pictures does not keep showing them for this post.
        holder.transpondPicGrid.setVisibility(View.GONE);
        holder.dynamicPicGrid.setVisibility(View.GONE);
        holder.bookInfo.setVisibility(View.GONE);
        holder.transpondBookInfo.setVisibility(View.GONE);
        holder.zoneInfo.setVisibility(View.GONE);
        holder.transpondZoneInfo.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(dynamics.get(position).getContentPic())) {
            List<String> dataList = new ArrayList<>();
            // contentPic is a comma-separated list; "a.jpg,b.jpg" gives two grid entries, and an
            // empty piece between two commas is kept as an empty string.
            String[] pics = dynamics.get(position).getContentPic().split(",");
            Collections.addAll(dataList, pics);
            if (dynamics.get(position).getAction() == 1) {
                holder.dynamicPicGrid.setVisibility(View.VISIBLE);
                holder.dynamicPicGrid.setAdapter(imageLoader);
                holder.dynamicPicGrid.setImagesData(dataList);
                // The single-image shape hint is applied only when there is exactly one picture,
                // and only for the codes H, V and S; any other code leaves the grid's current
                // setting.
                if (dataList.size() == 1
                        && !TextUtils.isEmpty(dynamics.get(position).getContentPicType())) {
                    if (dynamics.get(position).getContentPicType().equals("H")) {
                        holder.dynamicPicGrid.setSingleImageType("H");
                    } else if (dynamics.get(position).getContentPicType().equals("V")) {
                        holder.dynamicPicGrid.setSingleImageType("V");
                    } else if (dynamics.get(position).getContentPicType().equals("S")){
                        holder.dynamicPicGrid.setSingleImageType("S");
                    }
                }
            } else if (dynamics.get(position).getAction() == 2) {
                holder.transpondPicGrid.setVisibility(View.VISIBLE);
                holder.transpondPicGrid.setAdapter(imageLoader);
                holder.transpondPicGrid.setImagesData(dataList);
                if (dataList.size() == 1
                        && !TextUtils.isEmpty(dynamics.get(position).getContentPicType())) {
                    if (dynamics.get(position).getContentPicType().equals("H")) {
                        holder.transpondPicGrid.setSingleImageType("H");
                    } else if (dynamics.get(position).getContentPicType().equals("V")) {
                        holder.transpondPicGrid.setSingleImageType("V");
                    } else if (dynamics.get(position).getContentPicType().equals("S")) {
                        holder.transpondPicGrid.setSingleImageType("S");
                    }
                }
            }

        } else {
            holder.transpondPicGrid.setVisibility(View.GONE);
            holder.dynamicPicGrid.setVisibility(View.GONE);
        }

        // Book content type 1 shows a book card and type 2 a zone card; any other value leaves
        // both hidden after the reset above.
        if (dynamics.get(position).getBookContentType() == 1) {
            if (!TextUtils.isEmpty(dynamics.get(position).getContentBookName())) {
                if (dynamics.get(position).getAction() == 1) {
                    holder.bookInfo.setVisibility(View.VISIBLE);
                    // With no cover URL the bundled default drawable is loaded through the same
                    // BookCoverTransform, so both paths are styled the same way.
                    RequestCreator request = (TextUtils.isEmpty(dynamics.get(position).getContentBookLogo()))
                            ? Picasso.with(context).load(R.drawable.book_defalt).transform(new BookCoverTransform())
                            : Picasso.with(context).load(dynamics.get(position).getContentBookLogo())
                            .placeholder(R.drawable.book_defalt)
                            .error(R.drawable.book_defalt).transform(new BookCoverTransform());
                    request.into(holder.bookCover);
                    holder.bookName.setText(dynamics.get(position).getContentBookName());
                    // The stored star level is halved for StarView; a value of 7 becomes 3.5
                    // stars.
                    holder.dynamicHeart.setStarLevel(context,dynamics.get(position)
                            .getContentBookStarlevel() / 2f);
                } else if (dynamics.get(position).getAction() == 2) {
                    holder.transpondBookInfo.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(dynamics.get(position).getContentBookLogo())) {
                        Picasso.with(context).load(R.drawable.book_defalt)
                                .transform(new BookCoverTransform()).into(holder.transpondBookCover);
                    } else {
                        Picasso.with(context).load(dynamics.get(position).getContentBookLogo())
                                .placeholder(R.drawable.book_defalt)
                                .error(R.drawable.book_defalt).transform(new BookCoverTransform())
                                .into(holder.transpondBookCover);
                    }
                    holder.transpondBookName.setText(dynamics.get(position).getContentBookName());
                    holder.transpondHeart.setStarLevel(context,dynamics.get(position)
                            .getContentBookStarlevel() / 2f);
                }
            } else {
                holder.bookInfo.setVisibility(View.GONE);
                holder.transpondBookInfo.setVisibility(View.GONE);
            }

        } else if (dynamics.get(position).getBookContentType() == 2) {
            if (!TextUtils.isEmpty(dynamics.get(position).getContentZoneName())) {
                if (dynamics.get(position).getAction() == 1) {
                    holder.zoneInfo.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(dynamics.get(position).getContentZoneCover())) {
                        // Cancelling first stops a still-running Picasso request from an earlier
                        // bind of this recycled view from replacing the default cover after it is
                        // set.
                        Picasso.with(context).cancelRequest(holder.zoneCover);
                        holder.zoneCover.setImageDrawable(DefaultCoverHolder.getInstance(context).getDefaultCover());
                    } else {
                        Picasso.with(context).load(dynamics.get(position).getContentZoneCover())
                                .placeholder(DefaultCoverHolder.getInstance(context).getDefaultCover())
                                .error(DefaultCoverHolder.getInstance(context).getDefaultCover())
                                .into(holder.zoneCover);
                    }
                    holder.zoneName.setText(dynamics.get(position).getContentZoneName());
                } else if (dynamics.get(position).getAction() == 2) {
                    holder.transpondZoneInfo.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(dynamics.get(position).getContentZoneCover())) {
                        Picasso.with(context).cancelRequest(holder.transpondZoneCover);
                        holder.transpondZoneCover.setImageDrawable(DefaultCoverHolder.getInstance(context).getDefaultCover());
                    } else {
                        Picasso.with(context).load(dynamics.get(position).getContentZoneCover())
                                .placeholder(DefaultCoverHolder.getInstance(context).getDefaultCover())
                                .error(DefaultCoverHolder.getInstance(context).getDefaultCover())
                                .into(holder.transpondZoneCover);
                    }
                    holder.transpondZoneName.setText(dynamics.get(position).getContentZoneName());
                }
            } else {
                holder.zoneInfo.setVisibility(View.GONE);
                holder.transpondZoneInfo.setVisibility(View.GONE);
            }
        }
        // For a post's own text, the content word goes into dynamicContent with its topic names,
        // so topics can be tapped through the partial-click listener.
        if (dynamics.get(position).getAction() == 1) {
            if (!TextUtils.isEmpty(dynamics.get(position).getContentWord())) {
                holder.dynamicContent.setVisibility(View.VISIBLE);
                holder.dynamicContent.setTopicList(dynamics.get(position).getTopicNames());
                holder.dynamicContent.setText(dynamics.get(position).getContentWord());
            } else {
                holder.dynamicContent.setVisibility(View.GONE);
            }
        } else if (dynamics.get(position).getAction() == 2) {
            holder.transpondContent.setVisibility(View.VISIBLE);
            // Builds "srcUserName : contentWord" and colours only the name; for "Ann" and "hi" the
            // text is "Ann : hi" and the span covers characters 0 to 3.
            SpannableStringBuilder style = new SpannableStringBuilder(dynamics.get(position).getSrcUserName() + " : "
                    + dynamics.get(position).getContentWord());
            // A null srcUserName would print "null" in the text and then throw on length(), so
            // forwards need a source user name.
            style.setSpan(new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(context,R.color.text_topic_or_name)),
                    0, dynamics.get(position).getSrcUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.transpondContent.setText(style);
            // The forwarder's own added words, if any, appear in dynamicContent above the
            // forwarded block.
            if (!TextUtils.isEmpty(dynamics.get(position).getRetransmissionWord())) {
                holder.dynamicContent.setVisibility(View.VISIBLE);
                holder.dynamicContent.setTopicList(dynamics.get(position).getTopicNames());
                holder.dynamicContent.setText(dynamics.get(position).getRetransmissionWord());
            } else {
                holder.dynamicContent.setVisibility(View.GONE);
            }
        }
        // Zero shows a text label instead of a number, counts above 999 show the plus_999 string,
        // and others show the number; for example 0, 42 and 1500 show the label, "42" and the
        // plus_999 text.
        int praiseCt = dynamics.get(position).getPraiseNum();
        if (praiseCt == 0) {
            holder.likeCount.setText(context.getString(R.string.str_dianzan));
        } else if (praiseCt > 999) {
            holder.likeCount.setText(R.string.plus_999);
        } else {
            holder.likeCount.setText(String.valueOf(praiseCt));
        }

        // A post the user has praised shows the green icon; otherwise a post that is not uploaded
        // shows the "no" icon, and any other post the gray one.
        if (dynamics.get(position).isHasPraised()) {
            holder.likeIcon.setImageResource(R.drawable.dianzan_green_sel);
        } else {
            if (dynamics.get(position).isNotUpLoad()) {
                holder.likeIcon.setImageResource(R.drawable.dianzan_no);
            } else {
                holder.likeIcon.setImageResource(R.drawable.dianzan_gray_sel);
            }
        }
        // Same zero, capped and plain-number rules as the like counter.
        int commentCt = dynamics.get(position).getCommentNum();
        if (commentCt == 0) {
            holder.commentCount.setText(context.getString(R.string.str_comment));
        } else if (commentCt > 999) {
            holder.commentCount.setText(R.string.plus_999);
        } else {
            holder.commentCount.setText(String.valueOf(commentCt));
        }


        // Same rules again for the forward count, with the forward label used for zero.
        int transfer = dynamics.get(position).getRetransmissionNum();
        if (transfer == 0) {
            holder.transmitCount.setText(context.getString(R.string.str_transmit));
        } else if (transfer > 999) {
            holder.transmitCount.setText(R.string.plus_999);
        } else {
            holder.transmitCount.setText(String.valueOf(transfer));
        }

        // A post that is not uploaded cannot be liked, commented on, forwarded or opened: the
        // layouts are disabled and greyed, so their click listeners do not fire.
        if (dynamics.get(position).isNotUpLoad()) {
            holder.likeLayout.setEnabled(false);
            holder.likeCount.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.share_app_text_color));

            holder.commentLayout.setEnabled(false);
            holder.commentIcon.setImageResource(R.drawable.pinglun_no);
            holder.commentCount.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.share_app_text_color));

            holder.transmitLayout.setEnabled(false);
            holder.transmitIcon.setImageResource(R.drawable.zhuanfa_no);
            holder.transmitCount.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.share_app_text_color));

            holder.groupDynamicLayout.setEnabled(false);
        } else {
            holder.likeLayout.setEnabled(true);
            holder.likeCount.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.text_assistant_color));
            holder.commentLayout.setEnabled(true);
            holder.commentIcon.setImageResource(R.drawable.pinglun_small_sel);
            holder.commentCount.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.text_assistant_color));

            // Even on an uploaded post, forwarding stays disabled when the source was deleted
            // (status 1).
            if (dynamics.get(position).getSrcStatus() == 1) {
                holder.transmitLayout.setEnabled(false);
                holder.transmitIcon.setImageResource(R.drawable.zhuanfa_no);
                holder.transmitCount.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.share_app_text_color));
            } else {
                holder.transmitLayout.setEnabled(true);
                holder.transmitIcon.setImageResource(R.drawable.zhuanfa_small_sel);
                holder.transmitCount.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.text_assistant_color));
            }
            holder.groupDynamicLayout.setEnabled(true);
        }
        // Shows at most two comments: a null or empty list hides the block, one comment fills the
        // first slot only, and two or more fill both slots, ignoring any after the second.
        ArrayList<DynamicComment> commentList = dynamics.get(position).getDynamicCommentList();
        if (commentList != null) {
            if (commentList.size() == 0) {
                holder.hotComment.setVisibility(View.GONE);
            } else if (commentList.size() == 1) {
                DynamicComment comment = commentList.get(0);
                holder.hotComment.setVisibility(View.VISIBLE);
                holder.firstComment.setVisibility(View.VISIBLE);
                holder.secondComment.setVisibility(View.GONE);
                // A comment with a source user name is a reply, so the reply label and the
                // replied-to name are shown between the author and the content.
                if (TextUtils.isEmpty(comment.getSrcUsername())) {
                    holder.firstUsername.setText(comment.getUsername());
                    holder.firstReply.setVisibility(View.GONE);
                    holder.firstOldName.setVisibility(View.GONE);
                } else {
                    holder.firstUsername.setText(comment.getUsername());
                    holder.firstReply.setVisibility(View.VISIBLE);
                    holder.firstOldName.setVisibility(View.VISIBLE);
                    holder.firstOldName.setText(comment.getSrcUsername());
                }
                holder.firstContent.setText(comment.getContent());
            } else {
                holder.hotComment.setVisibility(View.VISIBLE);
                holder.firstComment.setVisibility(View.VISIBLE);
                holder.secondComment.setVisibility(View.VISIBLE);

                DynamicComment comment1 = commentList.get(0);
                if (TextUtils.isEmpty(comment1.getSrcUsername())) {
                    holder.firstUsername.setText(comment1.getUsername());
                    holder.firstReply.setVisibility(View.GONE);
                    holder.firstOldName.setVisibility(View.GONE);
                } else {
                    holder.firstUsername.setText(comment1.getUsername());
                    holder.firstReply.setVisibility(View.VISIBLE);
                    holder.firstOldName.setVisibility(View.VISIBLE);
                    holder.firstOldName.setText(comment1.getSrcUsername());
                }
                holder.firstContent.setText(comment1.getContent());

                DynamicComment comment2 = commentList.get(1);
                if (TextUtils.isEmpty(comment2.getSrcUsername())) {
                    holder.secondUsername.setText(comment2.getUsername());
                    holder.secondReply.setVisibility(View.GONE);
                    holder.secondOldName.setVisibility(View.GONE);
                } else {
                    holder.secondUsername.setText(comment2.getUsername());
                    holder.secondReply.setVisibility(View.VISIBLE);
                    holder.secondOldName.setVisibility(View.VISIBLE);
                    holder.secondOldName.setText(comment2.getSrcUsername());
                }
                holder.secondContent.setText(comment2.getContent());
            }
        } else {
            holder.hotComment.setVisibility(View.GONE);
        }
        // 判断是否为精华
        if (dynamics.get(position).getIsSort() == 1) {
            holder.goodSelect.setVisibility(View.VISIBLE);
        } else {
            holder.goodSelect.setVisibility(View.GONE);
        }
        // 判断是否显示编辑列表
        if (dynamics.get(position).getPublisher() == 1) {
            holder.editList.setVisibility(View.GONE);
        } else {
            holder.editList.setVisibility(View.VISIBLE);
        }
        // 判断是否有参与的问答
        if (dynamics.get(position).getQaId() == 0) {
            holder.joinQa.setVisibility(View.GONE);
        } else {
            holder.joinQa.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up all child views once at creation and acts as the click handler for the tappable
     * areas, forwarding each click with the clicked child so one listener can tell them apart.
     */
    class DynamicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final LinearLayout groupDynamicLayout;
        private final TextView bookName;
        private final RoundedImageView bookCover;
        private final LinearLayout bookInfo;
        private final TextView transpondBookName;
        private final RoundedImageView transpondBookCover;
        private final LinearLayout transpondBookInfo;
        private final LinearLayout dynamicTranspond;
        private final NineGridImageView transpondPicGrid;
        private final PartialClickTextView transpondContent;
        private final NineGridImageView dynamicPicGrid;
        private final PartialClickTextView dynamicContent;
        private final TextView joinQa;
        private final ImageView editList;
        private final TextView dynamicType;
        private final TextView time;
        private final TextView account;
        private final LinearLayout likeLayout;
        private final LinearLayout commentLayout;
        private final LinearLayout transmitLayout;
        private final ImageView likeIcon;
        private final ImageView commentIcon;
        private final ImageView transmitIcon;
        private final TextView likeCount;
        private final TextView commentCount;
        private final TextView transmitCount;
        private final CircleImageView avatar;
        private final TextView deleteTag;
        private final StarView dynamicHeart;
        private final StarView transpondHeart;
        private final LinearLayout transpondZoneInfo;
        private final RoundedImageView transpondZoneCover;
        private final TextView transpondZoneName;
        private final LinearLayout zoneInfo;
        private final RoundedImageView zoneCover;
        private final TextView zoneName;
        private final LinearLayout hotComment;
        private final LinearLayout firstComment;
        private final TextView firstUsername;
        private final TextView firstReply;
        private final TextView firstOldName;
        private final TextView firstContent;
        private final LinearLayout secondComment;
        private final TextView secondUsername;
        private final TextView secondReply;
        private final TextView secondOldName;
        private final TextView secondContent;
        private final ImageView goodSelect;
        /**
         * Copied from the adapter when the holder is created and checked for null before each
         * callback.
         */
        private final OnItemClickListener listener;

        public DynamicViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            bookName = (TextView) itemView.findViewById(R.id.tv_bookname);
            bookCover = (RoundedImageView) itemView.findViewById(R.id.iv_book_cover);
            bookInfo = (LinearLayout) itemView.findViewById(R.id.ll_book_info);
            transpondBookName = (TextView) itemView.findViewById(R.id.tv_transpond_bookname);
            transpondBookCover = (RoundedImageView) itemView.findViewById(R.id.iv_transpond_book_cover);
            transpondBookInfo = (LinearLayout) itemView.findViewById(R.id.ll_transpond_book_info);
            dynamicTranspond = (LinearLayout) itemView.findViewById(R.id.ll_dynamic_transpond);
            transpondPicGrid = (NineGridImageView) itemView.findViewById(R.id.ngi_transpond_pic);
            transpondContent = (PartialClickTextView) itemView.findViewById(R.id.ptv_transpond_content);
            dynamicPicGrid = (NineGridImageView) itemView.findViewById(R.id.ngi_dynamic_pic);
            dynamicContent = (PartialClickTextView) itemView.findViewById(R.id.ptv_dynamic_content);
            joinQa = (TextView) itemView.findViewById(R.id.tv_join_qa);
            editList = (ImageView) itemView.findViewById(R.id.iv_edit_list);
            dynamicType = (TextView) itemView.findViewById(R.id.tv_dynamic_type);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            account = (TextView) itemView.findViewById(R.id.tv_account);
            likeLayout = (LinearLayout) itemView.findViewById(R.id.ll_like);
            commentLayout = (LinearLayout) itemView.findViewById(R.id.ll_comment);
            transmitLayout = (LinearLayout) itemView.findViewById(R.id.ll_transmit);
            likeIcon = (ImageView) itemView.findViewById(R.id.iv_like);
            commentIcon = (ImageView) itemView.findViewById(R.id.iv_comment);
            transmitIcon = (ImageView) itemView.findViewById(R.id.iv_transmit);
            likeCount = (TextView) itemView.findViewById(R.id.tv_like);
            commentCount = (TextView) itemView.findViewById(R.id.tv_comment);
            transmitCount = (TextView) itemView.findViewById(R.id.tv_transmit);
            avatar = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            deleteTag = (TextView) itemView.findViewById(R.id.tv_dynamic_isdelete);
            groupDynamicLayout = (LinearLayout) itemView.findViewById(R.id.ll_dream_group_dynamic);
            dynamicHeart = (StarView) itemView.findViewById(R.id.sv_dynamic_heart);
            transpondHeart = (StarView) itemView.findViewById(R.id.sv_transpond_heart);
            transpondZoneInfo = (LinearLayout) itemView.findViewById(R.id.ll_transpond_zone_info);
            transpondZoneCover = (RoundedImageView) itemView.findViewById(R.id.riv_transpond_zone_cover);
            transpondZoneName = (TextView) itemView.findViewById(R.id.tv_transpond_zone_name);
            zoneInfo = (LinearLayout) itemView.findViewById(R.id.ll_zone_info);
            zoneCover = (RoundedImageView) itemView.findViewById(R.id.riv_zone_cover);
            zoneName = (TextView) itemView.findViewById(R.id.tv_zone_name);
            hotComment = (LinearLayout) itemView.findViewById(R.id.ll_hot_comment);
            firstComment = (LinearLayout) itemView.findViewById(R.id.ll_comment_first);
            firstUsername = (TextView) itemView.findViewById(R.id.tv_first_username);
            firstReply = (TextView) itemView.findViewById(R.id.tv_first_reply);
            firstOldName = (TextView) itemView.findViewById(R.id.tv_first_oldname);
            firstContent = (TextView) itemView.findViewById(R.id.tv_first_content);
            secondComment = (LinearLayout) itemView.findViewById(R.id.ll_comment_second);
            secondUsername = (TextView) itemView.findViewById(R.id.tv_second_username);
            secondReply = (TextView) itemView.findViewById(R.id.tv_second_reply);
            secondOldName = (TextView) itemView.findViewById(R.id.tv_second_oldname);
            secondContent = (TextView) itemView.findViewById(R.id.tv_second_content);
            goodSelect = (ImageView) itemView.findViewById(R.id.iv_good_select);

            // Ten areas share this holder's onClick; the listener tells them apart by the view
            // argument.
            likeLayout.setOnClickListener(this);
            commentLayout.setOnClickListener(this);
            transmitLayout.setOnClickListener(this);
            transpondBookInfo.setOnClickListener(this);
            bookInfo.setOnClickListener(this);
            transpondZoneInfo.setOnClickListener(this);
            zoneInfo.setOnClickListener(this);
            editList.setOnClickListener(this);
            groupDynamicLayout.setOnClickListener(this);
            joinQa.setOnClickListener(this);

            // The id from the text part is passed on together with dynamicContent, so the listener
            // knows the tap came from the post's own text.
            dynamicContent.setOnPartialClickListener(new PartialClickTextView.OnPartialClickListener() {
                @Override
                public void onPartialClick(String dynamicId) {
                    if (DynamicViewHolder.this.listener != null) {
                        // getLayoutPosition gives the row's position in the current layout, which
                        // can differ from the adapter position while updates are still pending.
                        DynamicViewHolder.this.listener.onTextPartClick(itemView, dynamicContent, getLayoutPosition(), dynamicId);
                    }
                }
            });

            // Same forwarding for the forwarded text, passing transpondContent as the clicked
            // view.
            transpondContent.setOnPartialClickListener(new PartialClickTextView.OnPartialClickListener() {
                @Override
                public void onPartialClick(String dynamicId) {
                    if (DynamicViewHolder.this.listener != null) {
                        DynamicViewHolder.this.listener.onTextPartClick(itemView, transpondContent, getLayoutPosition(), dynamicId);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {// 传入被点击的 View，用来区分点击的是哪里
            // Without a listener, taps on the row's areas are ignored.
            if (listener != null) {
                listener.onItemClick(itemView, v, getLayoutPosition());
            }
        }
    }
}
