/*
 * Shows one dynamic (a post) with its paged comments and the avatars of users who praised it,
 * looked up by the dynamicId intent extra. onCreate registers on the event bus, reads the id,
 * builds the views and list header, wires clicks, then initData starts loadComments and
 * loadPraises; the comments response also carries the dynamic itself, which bindDynamic draws into
 * the header. Praise, comment, delete and report actions change the screen first and then send
 * Volley requests. With no network or a failed request, the action is written to local JSON files
 * of pending operations through operateComment/operateDynamic and cacheComment/cacheDynamic.
 * Comment actions all read selectedCommentIndex, which onItemClick must set before any menu,
 * dialog or request touches a comment.
 */
package com.syviria.dreammoments.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.LoginNewActivity;
import com.syviria.dreambook.activity.ToolbarActivity;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.ResponseHeader;
import com.syviria.dreambook.model.User;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.DefaultCoverHolder;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.LetterImageShowDialog;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.DynamicPopupWindow;
import com.syviria.dreambook.view.widget.FullyLinearLayoutManager;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.syviria.dreammoments.adapter.AvatarAdapter;
import com.syviria.dreammoments.adapter.CommentAdapter;
import com.syviria.dreammoments.adapter.NineGridImageViewAdapter;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.DynamicAvatar;
import com.syviria.dreammoments.model.DynamicComment;
import com.syviria.dreammoments.model.OttoEvent;
import com.syviria.dreammoments.util.BookCoverTransform;
import com.syviria.dreammoments.util.DynamicJsonParser;
import com.syviria.dreambook.util.JsonUtils;
import com.syviria.dreammoments.util.TextFileUtil;
import com.syviria.dreammoments.view.widget.NineGridImageView;
import com.syviria.dreammoments.view.widget.PartialClickTextView;
import com.syviria.report.record.ReportRecorder;
import com.mxrcorp.dzyj.R;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * Acts as its own click listener, as the XRecyclerView loading listener and as the CommentAdapter
 * row listener, so every tap funnels into onClick or onItemClick and all load-more calls into
 * onLoadMore.
 */
public class DynamicDetailActivity extends ToolbarActivity implements View.OnClickListener, XRecyclerView.LoadingListener, CommentAdapter.CommentListener {
    private FrameLayout contentFrame;
    private XRecyclerView commentList;
    private CommentAdapter commentAdapter;
    private RecyclerView avatarRecycler;

    private RelativeLayout commentButton;
    private RelativeLayout transmitButton;
    private RelativeLayout zanButton;
    private CircleImageView avatarView;
    private TextView accountText;
    private TextView timeText;
    private PartialClickTextView contentText;
    private TextView joinQaText;
    private NineGridImageView picGrid;
    private TextView zanCountText;
    private TextView noCommentText;
    private TextView dynamicTypeText;
    private TextView transmitText;
    private TextView bookName;
    private TextView zoneName;
    private TextView transpondBookName;
    private TextView transpondZoneName;
    private RoundedImageView bookCover;      //书籍封面
    private RoundedImageView zoneCover;       //专区封面
    private RoundedImageView transpondBookCover;
    private RoundedImageView transpondZoneCover;
    private StarView bookStar;
    private StarView transpondBookStar;
    private ImageView avatarEnterIcon;
    private ImageView goodSelectIcon;
    private ImageView zanIcon;
    private ImageView transmitIcon;
    private TextView deleteTipText;
    private LinearLayout insideFloatLayout;
    private LinearLayout outsideFloatLayout;
    private LinearLayout transpondLayout;
    private LinearLayout transpondBookLayout;
    private LinearLayout bookInfoLayout;
    private LinearLayout transpondZoneInfo;
    private LinearLayout zoneInfoLayout;
    private LinearLayout zanLayout;

    private PartialClickTextView transpondContentText;
    private NineGridImageView transpondPicGrid;

    private LinearLayout loadFailedView;
    private TextView loadFailedText;
    private RelativeLayout loadingView;
    private RelativeLayout noDynamicView;
    /**
     * Backs the CommentAdapter and is also handed to the dynamic through setDynamicCommentList, so
     * both hold one list; index 0 is the first comment row, two list positions below the top of
     * the recycler.
     */
    private ArrayList<DynamicComment> comments;

    /**
     * Praise avatars shown in the header strip; appended to by loadPraises and changed in place
     * when the user praises or unpraises the dynamic.
     */
    private List<DynamicAvatar> avatars;

    /**
     * Scratch list rebuilt from the pending-comment file on every cacheComment call and then
     * written back in full; it holds no state between calls.
     */
    private List<DynamicComment> unuploadedComments;
    /**
     * Scratch list for pending dynamic operations, rebuilt from its file on every cacheDynamic
     * call in the same way as unuploadedComments.
     */
    private List<Dynamic> unuploadedDynamics;
    /**
     * Comments queued while this screen is open (cache-flagged new comments and deletes that did
     * not reach the server); onDestroy pushes each one into the pending-comment file.
     */
    private List<DynamicComment> cachedComments;

    /**
     * Read once from the "dynamicId" extra, 0 when absent; every request URL and body built here
     * uses it.
     */
    private long dynamicId;
    /**
     * Set only when loadComments gets error code 600002; it stops onPause from posting the updated
     * dynamic and makes finish post a deletion event instead.
     */
    private boolean dynamicDeleted;
    /**
     * Null until the first successful comments response, then replaced by a freshly parsed object
     * on every page; handlers that read it without a null check assume a page has loaded.
     */
    private Dynamic dynamic;

    private PopupWindow popupWindow;
    /**
     * Position of the tapped comment inside comments, set by onItemClick; delete, reply, report
     * and comment-praise code all read it, some of them later in network callbacks.
     */
    private int selectedCommentIndex;
    private AvatarAdapter avatarAdapter;
    private Dialog dialog;
    private View informView;
    /**
     * Chooses where the report reason buttons send: true routes to informDynamic, false to
     * informComment; opening a comment row menu sets it to false.
     */
    private boolean isCommentReport;
    /**
     * Shared by onClick and onItemClick, so a tap on any control within 800 ms of the previous
     * accepted tap is dropped, even across the two handlers.
     */
    private long lastClickTime;

    /**
     * One-based page for the comments request; onLoadMore increments it before fetching, and
     * loadPraises reads it too.
     */
    private int currentPage = 1;
    /**
     * Rows per page for both the comments and the praises request.
     */
    private final int pageSize = 14;
    /**
     * Set by onLoadMore and not cleared in this class, so after the first load-more every
     * loadComments call, retries included, skips the full-screen loading view and the failed view
     * on network errors.
     */
    private boolean isLoadingMore;

    /**
     * Server-reported comment total from the latest page; onLoadMore compares it with
     * loadedCommentCount to decide whether another page exists.
     */
    private int totalCommentCount = 0;
    /**
     * Running count of comments received from the server across pages; comments added or removed
     * locally do not change it.
     */
    private int loadedCommentCount = 0;

    /**
     * Screen y of the comment list, captured once by updateFloatVisibility; -1 means not yet
     * measured.
     */
    private int listTopOnScreen = -1;

    /**
     * Created when the activity is constructed, so its delayed runnables run on the main thread
     * and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Comments removed locally after a report; onPause subtracts it from the dynamic's comment
     * number and resets it.
     */
    private int removedCommentCount;
    /**
     * The comment input dialog currently shown, kept so dealCommentContent can clear and dismiss
     * it when the new comment arrives.
     */
    private MessageComment commentDialog;

    /**
     * Records comment reports that could not be delivered, created in initData.
     */
    private ReportRecorder reportHelper;


    /**
     * Sends a DELETE for the given comment id. The id is turned into bytes by
     * ResponseDecoder.encodeBytes and Base64-encoded into the URL; a null encoding is sent as the
     * Base64 of an empty array. On success the selected row is removed; on a server error, a
     * network error or no network, removeFailedComment removes the row and queues the delete
     * instead. The comment count was already lowered by the confirm dialog before this call.
     */
    private void deleteComment(int commentId) {
        if (AppUtils2.getInstance().hasNetwork(this)) {
            byte[] encodeCommentId = ResponseDecoder.encodeBytes(String.valueOf(commentId), true);
            MxrJsonRequest deleteCommentRequest = new MxrJsonRequest(Request.Method.DELETE, String.format(URLS.DELETE_DYNAMIC_COMMENT, dynamicId, Base64.encode(encodeCommentId == null ? new byte[0] : encodeCommentId))

                    , null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A server-side error is treated like a network failure, so the row still
                    // disappears and the delete is queued for later.
                    if (ResponseChecker.isError(response)) {
                        removeFailedComment();
                        return;
                    }
                    if (comments != null && !comments.isEmpty()) {
                        // Removes by selectedCommentIndex at response time, so the index must
                        // still point at the deleted comment when the reply arrives.
                        comments.remove(selectedCommentIndex);
                        if (commentAdapter != null) {
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                    // With the last comment gone the "no comment" text returns and the "no more"
                    // footer is cleared so it does not show under an empty list.
                    if (comments != null && comments.isEmpty()) {
                        noCommentText.setVisibility(View.VISIBLE);
                        commentList.setNoMore(false);
                    } else {
                        noCommentText.setVisibility(View.GONE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logDebug(error.toString());
                    removeFailedComment();
                }
            });
            RequestQueueManager.getInstance().addRequest(deleteCommentRequest);
        } else {
            removeFailedComment();
        }
    }


    /**
     * Picasso transformation that limits how large a loaded picture may be, reading both limits
     * from dimension resources on each call. Landscape images are limited by width only and
     * portrait or square ones by height only, keeping the aspect ratio.
     */
    private class ImageScaleTransform implements Transformation {

        @Override
        public String key() {
            // Picasso adds this key to its cache key, so every image loaded with this transform
            // shares the same suffix; the result depends only on the two dimension resources.
            return "desiredWidth desiredHeight";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = (int) getResources().getDimension(R.dimen.login_register_530);
            int maxHeight = (int) getResources().getDimension(R.dimen.login_register_1200);
            int maxWidth = targetWidth;

            // A zero width or height is returned untouched, which also keeps the ratio divisions
            // below from dividing by zero.
            if (source.getWidth() == 0 || source.getHeight() == 0) {
                return source;
            }

            // 如果图片不超过设置的宽高，则返回原图
            if (source.getHeight() <= maxHeight && source.getWidth() <= maxWidth) {
                return source;
            } else {
                //缩放图片，是大图不至于加载到内存溢出 保证清晰度的情况是双最大限制

                Bitmap result;
                // Wider than tall: only the width is capped. Example with a cap of 530 px: a
                // 1060x530 source gives ratio 2.0, width 530 and height 265.
                if (source.getWidth() > source.getHeight()) {
                    double ratio = source.getWidth() / (double) source.getHeight();
                    int width = 0, height;
                    if (source.getWidth() > maxWidth) {
                        width = maxWidth;
                        height = (int) (width / ratio);
                    } else {
                        width = source.getWidth();
                        height = source.getHeight();
                    }
                    // Integer truncation can make a side 0 for extreme ratios, e.g. width 530 and
                    // ratio 1000 gives height 0; then the source is kept because a zero-size
                    // bitmap cannot be created.
                    if (width != 0 && height != 0) {
                        result = Bitmap.createScaledBitmap(source, width, height, false);
                        // Picasso expects a transformation that returns a new bitmap to recycle
                        // the source; when createScaledBitmap hands back the same object it must
                        // not be recycled.
                        if (result != source) {
                            // Same bitmap is returned if sizes are the same
                            source.recycle();
                        }
                    } else {
                        result = source;
                    }
                } else {
                    // Taller than wide, or square: only the height is capped. Example with a cap
                    // of 1200 px: an 800x2400 source gives ratio 3.0, height 1200 and width 400.
                    double ratio = source.getHeight() / (double) source.getWidth();
                    int width = 0, height;
                    if (source.getHeight() > maxHeight) {
                        height = maxHeight;
                        width = (int) (height / ratio);
                    } else {
                        width = source.getWidth();
                        height = source.getHeight();
                    }
                    if (width != 0 && height != 0) {
                        result = Bitmap.createScaledBitmap(source, width, height, false);
                        if (result != source) {
                            // Same bitmap is returned if sizes are the same
                            source.recycle();
                        }
                    } else {
                        result = source;
                    }
                }
                return result;
            }
        }
    }

    /**
     * Shared by the main and the transpond picture grids: it loads each thumbnail and opens the
     * full-screen viewer on tap.
     */
    private final NineGridImageViewAdapter<String> imageGridListener = new NineGridImageViewAdapter<String>() {
        @Override
        public void onItemImageClick(Context context, int curIndex, List<String> allData, ImageView iv) {
            // The viewer takes its URLs through a Bundle string array, so the list is copied into
            // one.
            String[] data = new String[allData.size()];
            for (int i = 0; i < allData.size(); i++) {
                data[i] = allData.get(i);
            }
            int width = iv.getWidth();
            int height = iv.getHeight();
            int[] location = new int[2];
            iv.getLocationOnScreen(location);

            // Centre of the tapped thumbnail in screen coordinates; it is passed on with the
            // thumbnail size so the viewer knows where the image sits on screen.
            int targetX = location[0] + iv.getWidth() / 2;
            int targetY = location[1] + iv.getHeight() / 2;
            showImageDialog(targetX, targetY, width, height, data, curIndex);
        }

        @Override
        public void onDisplayImage(Context context, ImageView iv, String item) {
            // An empty URL shows the default picture directly and never reaches Picasso.
            if (TextUtils.isEmpty(item)) {
                iv.setImageResource(R.drawable.default_pic);
            } else {
                // A new ImageScaleTransform is created per image; it reads the activity's
                // resources, which is why it is an inner class.
                Picasso.with(context).load(item).placeholder(R.drawable.default_pic).transform(new ImageScaleTransform()).into(iv);

            }
        }
    };

    /**
     * Packs the URLs, start index, tap centre and thumbnail size into the arguments
     * LetterImageShowDialog reads, then shows it with the framework fragment manager under the tag
     * "imageDialog".
     */
    private void showImageDialog(int targetX, int targetY, int width, int height, String[] urls, int initPosition) {
        LetterImageShowDialog imageShowDialog = new LetterImageShowDialog();

        Bundle args = new Bundle();
        args.putStringArray("urls", urls);
        args.putInt("initPosition", initPosition);
        args.putInt("targetX", targetX);
        args.putInt("targetY", targetY);
        args.putInt("width", width);
        args.putInt("height", height);

        imageShowDialog.setArguments(args);

        imageShowDialog.show(getFragmentManager(), "imageDialog");
    }

    /**
     * Handles taps inside a comment row: the praise icon toggles the comment's praise, and a tap
     * on the row itself opens the reply/delete/report menu. Both require login; a logged-out tap
     * opens the login screen and changes nothing.
     */
    @Override
    public void onItemClick(View parentView, View childView, int position) {
        long curClickTime = System.currentTimeMillis();
        if (curClickTime - lastClickTime < 800) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }

        if (!AppUtils2.getInstance().isLoggedIn(this)) {
            gotoLogin();
            return;
        }

        // 由于head占了两个位置，所以需要-2,
        selectedCommentIndex = position - 2;

        // Positions inside the header map below zero; they are clamped so the first comment is
        // used instead of a negative index.
        if (selectedCommentIndex < 0) {
            selectedCommentIndex = 0;
        }


        switch (childView.getId()) {
            // Praise is optimistic: the request is sent first, then the model, icon and counter
            // change at once without waiting for the reply; failures are queued by praiseComment
            // rather than rolled back.
            case R.id.iv_comment_zan:
                if (!comments.get(selectedCommentIndex).isPraise()) {

                    // A comment whose id is 0 cannot be praised; a failure toast is shown and
                    // neither model nor view changes.
                    if (comments.get(selectedCommentIndex).getCommentID() != 0) {
                        praiseComment();

                        comments.get(selectedCommentIndex).setIsPraise(true);
                        ((ImageView) parentView.findViewById(R.id.iv_comment_zan)).setImageResource(R.drawable.dianzan_green_sel);
                        comments.get(selectedCommentIndex).setPraiseNum(comments.get(selectedCommentIndex).getPraiseNum() + 1);
                        // The counter is hidden at 0 and otherwise shows the new number, e.g. 3
                        // praises become 4 and the text reads "4".
                        if (comments.get(selectedCommentIndex).getPraiseNum() == 0) {
                            parentView.findViewById(R.id.tv_zan_count).setVisibility(View.GONE);
                        } else {
                            parentView.findViewById(R.id.tv_zan_count).setVisibility(View.VISIBLE);
                            ((TextView) parentView.findViewById(R.id.tv_zan_count)).setText(String.valueOf(comments.get(selectedCommentIndex).getPraiseNum()));
                        }
                        // Clearing first lets a pulse still running from an earlier tap restart
                        // from the beginning.
                        parentView.findViewById(R.id.tv_comment_praise_ani).clearAnimation();
                        pulseView(parentView.findViewById(R.id.tv_comment_praise_ani));
                    } else {
                        AppUtils2.getInstance().showToast(this, getString(R.string.praise_failed));
                    }
                } else {
                    // Unpraise mirrors praise, with the count clamped at 0 so a stale 0 cannot go
                    // negative; e.g. 1 becomes 0 and the counter is hidden.
                    cancelPraiseComment();
                    comments.get(selectedCommentIndex).setIsPraise(false);
                    ((ImageView) parentView.findViewById(R.id.iv_comment_zan)).setImageResource(R.drawable.dianzan_gray_sel);
                    comments.get(selectedCommentIndex).setPraiseNum(comments.get(selectedCommentIndex).getPraiseNum() - 1);
                    if (comments.get(selectedCommentIndex).getPraiseNum() < 0) {
                        comments.get(selectedCommentIndex).setPraiseNum(0);
                    }
                    if (comments.get(selectedCommentIndex).getPraiseNum() == 0) {
                        parentView.findViewById(R.id.tv_zan_count).setVisibility(View.GONE);
                    } else {
                        parentView.findViewById(R.id.tv_zan_count).setVisibility(View.VISIBLE);
                        ((TextView) parentView.findViewById(R.id.tv_zan_count)).setText(String.valueOf(comments.get(selectedCommentIndex).getPraiseNum()));
                    }
                    parentView.findViewById(R.id.tv_comment_praise_ani).clearAnimation();
                }
                break;
            // The row menu offers delete for the logged-in user's own comments and report for
            // everyone else's; showCommentMenu toggles the two rows.
            case R.id.ll_parent:
                isCommentReport = false;
                View contentView = LayoutInflater.from(this).inflate(R.layout.dreammoments_dynamic_comment_popup_layout, contentFrame, false);
                View popView = contentView.findViewById(R.id.ll_popup_view);
                // Compares the comment's author with the logged-in user id from the local account
                // database.
                if (comments.get(selectedCommentIndex).getUserID() == DatabaseHelper.getInstance(this).getLoginUserId()) {
                    showCommentMenu(contentView, popView, true);
                } else {
                    showCommentMenu(contentView, popView, false);
                }
                break;
        }
    }

    /**
     * Topic tapped inside a comment row (CommentAdapter callback): opens the topic page and marks
     * the source as "DynamicComment".
     */
    @Override
    public void onPartialClick(String topicName) {
        Intent intent = new Intent(this, TopicPageActivity.class);
        intent.putExtra("topicName", topicName);
        intent.putExtra("fromwhere","DynamicComment");
        startActivity(intent);

    }



    /**
     * Pull-to-refresh is disabled in initData, so this callback has nothing to do.
     */
    @Override
    public void onRefresh() {
        //do nothing
    }

    /**
     * Fetches the next page while fewer comments have arrived than the server total. Example:
     * total 30 with 14 per page loads page 2 (28 loaded), then page 3 (30 loaded); the next call
     * only completes the footer.
     */
    @Override
    public void onLoadMore() {
        isLoadingMore = true;
        if (loadedCommentCount < totalCommentCount) {
            currentPage++;
            loadComments();
        } else {
            commentList.loadMoreComplete();
            // "No more" is only shown when there are rows; an empty list keeps the "no comment"
            // text instead.
            if (!comments.isEmpty()) {
                // 设置是否显示 "没有更多内容"
                commentList.setNoMore(true);
            }

        }
    }

    /**
     * Opens the comment input dialog for this dynamic. fromWhere is passed as "commentType" (5
     * from the comment button, 6 for a reply); empty comment id or user name are left out of the
     * arguments, so a new top-level comment carries neither.
     */
    private void showCommentDialog(int fromWhere, String curCommentId, String replyedUserName) {
        commentDialog = MessageComment.newInstance();
        Bundle arguments = new Bundle();
        arguments.putLong("dynamic_id", dynamicId);
        arguments.putInt("commentType", fromWhere);
        if (!TextUtils.isEmpty(curCommentId)) {
            arguments.putString("conentId", curCommentId);
        }
        if (!TextUtils.isEmpty(replyedUserName)) {
            arguments.putString("replyedUserName", replyedUserName);
        }
        arguments.putString("fromwhere", "DynamicDetailActivity");
        arguments.putInt("mCurrentPage", 3);
        commentDialog.setArguments(arguments);
        // Shown with the support fragment manager under the tag "comment"; dealCommentContent
        // dismisses it once the posted comment comes back over the event bus.
        commentDialog.show(getSupportFragmentManager(), "comment");
    }

    /**
     * Gives other components the comment selected by the last row tap; ArrayList.get throws if the
     * list has since shrunk below the index.
     */
    public DynamicComment getSelectedComment() {
        return comments.get(selectedCommentIndex);
    }

    /**
     * Makes the view visible, grows it from 1x to 1.5x around its centre over 500 ms, and hides it
     * again when the animation ends.
     */
    private void pulseView(final View targetView) {
        Animation animation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        targetView.setVisibility(View.VISIBLE);
        targetView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                targetView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Event-bus subscriber for a comment posted from the input dialog. It closes the dialog,
     * queues the comment when it is marked as cached, puts it at the top of the list and raises
     * the dynamic's comment number by one.
     */
    @Subscribe
    public void dealCommentContent(DynamicComment comment) {

        // The input is cleared before dismissing so a reopened dialog does not show the old text.
        if (commentDialog!=null&&commentDialog.isVisible()){
            commentDialog.inputEditText.setText("");
            commentDialog.dismiss();
            commentDialog = null;
        }

        if (comment.isCache()) {

            // A type-10 cached comment is refused with a toast when its srcCommentID is 0 and
            // cachedComments already holds a comment whose id is 0; nothing is added in that case.
            if (comment.getOperateType() == 10) {
                for (DynamicComment item : cachedComments) {
                    if (comment.getSrcCommentID() == item.getCommentID() && item.getCommentID() == 0) {
                        AppUtils2.getInstance().showToast(this, getString(R.string.comment_failed));
                        return;
                    }

                }

            }
            // Queued comments carry the logged-in user's id, logo and name so the pending file can
            // be sent later without this screen.
            User user = DatabaseHelper.getInstance(this).getLoginUser();
            comment.setLoginUserId(user.getUserID());
            comment.setLoginUserLogo(user.getImagePath());
            comment.setLoginUserName(user.getName());
            cachedComments.add(comment);
        }
        // 新评论插入到列表顶部

        comments.add(0, comment);
        // The count can change before the dynamic has loaded, so the null check only skips the
        // count, not the list insert.
        if (dynamic != null) {
            dynamic.setCommentNum(dynamic.getCommentNum() + 1);
        }
        if (commentAdapter != null) {
            commentAdapter.notifyDataSetChanged();
        }
        if (comments.isEmpty()) {
            noCommentText.setVisibility(View.VISIBLE);
        } else {
            noCommentText.setVisibility(View.GONE);
        }

    }

    /**
     * Handles every button on the screen, the comment popup and the report dialog; all of them go
     * through the shared 800 ms tap debounce first.
     */
    @Override
    public void onClick(View v) {
        long curClickTime = System.currentTimeMillis();
        if (curClickTime - lastClickTime < 800) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        switch (v.getId()) {
            case R.id.rl_dynamic_comment:
                // 需要登录验证。
                if (!AppUtils2.getInstance().isLoggedIn(this)) {
                    gotoLogin();
                    return;
                }
                // Code 5 opens the dialog as a new top-level comment with no target comment or
                // reply name.
                showCommentDialog(5, "", "");
                break;
            case R.id.rl_dynamic_transmit:
                // 需要登录验证。
                if (!AppUtils2.getInstance().isLoggedIn(this)) {
                    gotoLogin();
                    return;
                }
                // Code 100 asks the publish screen to forward this dynamic; the whole Dynamic
                // object travels in the extra.
                Intent transmitIntent = new Intent(this, PublishDynamicActivity.class);
                transmitIntent.putExtra("transmit_or_publish_code", 100);
                transmitIntent.putExtra("dynamic", dynamic);
                startActivity(transmitIntent);
                break;
            case R.id.rl_dynamic_zan:

// 需要登录验证。
                if (!AppUtils2.getInstance().isLoggedIn(this)) {
                    gotoLogin();
                    return;
                }
                // Before the first page loads there is no dynamic to praise, so the tap is ignored
                // after the login check.
                if (dynamic == null) {
                    break;
                }
                // Unpraise path: the icon, count and avatar strip change first, then
                // cancelPraiseDynamic runs; a failed request is queued, not undone.
                if (dynamic.isHasPraised()) {
                    dynamic.setHasPraised(false);
                    zanIcon.setImageResource(R.drawable.dianzan_gray_sel);
                    dynamic.setPraiseNum(dynamic.getPraiseNum() - 1);
                    if (dynamic.getPraiseNum() < 0) {
                        dynamic.setPraiseNum(0);
                    }
                    if (dynamic.getPraiseNum() == 0) {
                        avatarRecycler.setVisibility(View.GONE);
                        zanCountText.setText(String.format(getString(R.string.dynamic_zan), 0));
                        avatarEnterIcon.setVisibility(View.GONE);

                    } else {
                        avatarRecycler.setVisibility(View.VISIBLE);
                        zanCountText.setText(String.format(getString(R.string.dynamic_zan), dynamic.getPraiseNum()));
                        // Seven or more praises show the arrow icon, the same threshold at which a
                        // tap on the praise strip opens the full praise list.
                        if (dynamic.getPraiseNum() >= 7) {
                            avatarEnterIcon.setVisibility(View.VISIBLE);
                        } else {
                            avatarEnterIcon.setVisibility(View.GONE);
                        }
                    }
                    // Every avatar belonging to the logged-in user is removed, so duplicates from
                    // the server list go too.
                    Iterator<DynamicAvatar> iterator = avatars.iterator();
                    while (iterator.hasNext()) {
                        DynamicAvatar avatar = iterator.next();
                        if (avatar.getUserID() == DatabaseHelper.getInstance(this).getLoginUserId()) {
                            iterator.remove();
                        }
                    }
                    if (avatars != null && avatars.isEmpty()) {
                        avatarRecycler.setVisibility(View.GONE);
                    } else {
                        avatarRecycler.setVisibility(View.VISIBLE);
                        if (avatarAdapter != null) {
                            avatarAdapter.notifyDataSetChanged();
                        } else {
                            // The adapter may not exist yet when loadPraises has not answered, so
                            // it is created here with the same avatars list.
                            avatarAdapter = new AvatarAdapter(this, avatars);
                            avatarRecycler.setAdapter(avatarAdapter);
                        }
                    }

                    cancelPraiseDynamic();
                } else {
                    // Praise path: the logged-in user's avatar is put first in the strip, and then
                    // praiseDynamic sends the request.
                    dynamic.setHasPraised(true);
                    zanIcon.setImageResource(R.drawable.dianzan_green_sel);
                    dynamic.setPraiseNum(dynamic.getPraiseNum() + 1);
                    if (dynamic.getPraiseNum() == 0) {
                        avatarRecycler.setVisibility(View.GONE);
                        zanCountText.setText(String.format(getString(R.string.dynamic_zan), 0));
                        avatarEnterIcon.setVisibility(View.GONE);
                    } else {
                        avatarRecycler.setVisibility(View.VISIBLE);
                        zanCountText.setText(String.format(getString(R.string.dynamic_zan), dynamic.getPraiseNum()));
                        if (dynamic.getPraiseNum() >= 7) {
                            avatarEnterIcon.setVisibility(View.VISIBLE);
                        } else {
                            avatarEnterIcon.setVisibility(View.GONE);
                        }
                    }
                    DynamicAvatar avatar = new DynamicAvatar();
                    avatar.setUserID(DatabaseHelper.getInstance(this).getLoginUserId());
                    avatar.setUsername(DatabaseHelper.getInstance(this).getLoginUser().getName());
                    avatar.setAvatar(DatabaseHelper.getInstance(this).getLoginUser().getImagePath());
                    avatars.add(0, avatar);
                    if (avatars != null && avatars.isEmpty()) {
                        avatarRecycler.setVisibility(View.GONE);
                    } else {
                        avatarRecycler.setVisibility(View.VISIBLE);
                        if (avatarAdapter != null) {
                            avatarAdapter.notifyDataSetChanged();
                        } else {
                            avatarAdapter = new AvatarAdapter(this, avatars);
                            avatarRecycler.setAdapter(avatarAdapter);
                        }
                    }

                    praiseDynamic();
                }

                break;
            // The comment count is lowered when the user confirms, before deleteComment knows
            // whether the server accepted; a failed delete is queued and the row is removed either
            // way.
            case R.id.btn_comment_delete: {
                dismissPopup();
                dialog = DialogHelper.defaultDialog(this);
                ((MaterialDialog) dialog).getBuilder()
                        .cancelable(false)
                        .content(R.string.sure_to_delete_dynamic_comment)
                        .positiveText(getResources().getString(R.string.confirm_message))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                // 评论数量-1
                                if (dynamic != null) {
                                    dynamic.setCommentNum(dynamic.getCommentNum() - 1);
                                }
                                // Reads selectedCommentIndex when the button is pressed, which
                                // onItemClick set when the popup was opened.
                                deleteComment(comments.get(selectedCommentIndex).getCommentID());
                            }
                        })
                        .negativeText(getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();

                            }
                        }).show();
            }

            break;
            case R.id.btn_comment_reply:
                dismissPopup();
                // A reply passes the target comment's id and author name so the dialog opens in
                // reply mode (type 6).
                showCommentDialog(6, String.valueOf(comments.get(selectedCommentIndex).getCommentID()), comments.get(selectedCommentIndex).getUsername());
                break;
            case R.id.btn_comment_inform:
            // Both report buttons show the same informView inside a new dialog; its reason buttons
            // were bound once in initViews and report through the cases below.
            case R.id.btn_inform:
                dismissPopup();
                MaterialDialog.Builder informBuilder = new MaterialDialog.Builder(this);
                dialog = informBuilder.cancelable(true).canceledOnTouchOutside(true).customView(informView, true).build();
                dialog.show();
                break;
            // Each reason button closes the report dialog and sends the localized reason text, to
            // informDynamic when isCommentReport is true and otherwise to informComment.
            case R.id.btn_opinion_reason:
                dismissDialog();
                if (isCommentReport) {
                    informDynamic(getString(R.string.opinion_error));
                } else {
                    informComment(getString(R.string.opinion_error));

                }

                break;
            case R.id.btn_attack_reason:
                dismissDialog();
                if (isCommentReport) {
                    informDynamic(getString(R.string.attack_error));
                } else {
                    informComment(getString(R.string.attack_error));

                }
                break;
            case R.id.btn_sexy_reason:
                dismissDialog();
                if (isCommentReport) {
                    informDynamic(getString(R.string.sexy_error));
                } else {
                    informComment(getString(R.string.sexy_error));

                }
                break;
            case R.id.btn_others_reason:
                dismissDialog();
                if (isCommentReport) {
                    informDynamic(getString(R.string.others_error));
                } else {
                    informComment(getString(R.string.others_error));

                }
                break;
            case R.id.btn_cancel:
            case R.id.btn_comment_cancel:
                dismissPopup();
                break;
            // Retries the same page that failed; currentPage is not changed on failure.
            case R.id.tv_load_failed:
                loadComments();
                break;
            // Opens the book shown in the header using the dynamic's content book id; it assumes a
            // page has loaded, since the layout is only visible after bindDynamic.
            case R.id.ll_book_info:
                Intent intent = new Intent(this, BookDetailActivity.class);
                intent.putExtra("bookGUID", dynamic.getContentBookId());
                intent.putExtra("download_source_type", 13);

                startActivity(intent);
                break;
            case R.id.ll_transpond_zone_info:

            // Both zone layouts fall through to one handler that opens the zone's book list with
            // its id and name.
            case R.id.ll_zone_info:
                intent = new Intent(this, BooksActivity.class);
                intent.putExtra("tagId", dynamic.getContentZoneId());
                intent.putExtra("tagName", dynamic.getContentZoneName());
                intent.putExtra("dynamicPage", true);
                intent.putExtra("download_source_type", 6);
                startActivity(intent);
                break;
            case R.id.ll_transpond_book_info:
                intent = new Intent(this, BookDetailActivity.class);
                intent.putExtra("bookGUID", dynamic.getContentBookId());
                intent.putExtra("download_source_type", 13);

                startActivity(intent);
                break;
            // Deletes the whole dynamic after confirmation; deleteDynamic closes the screen when
            // the server accepts.
            case R.id.btn_del:
                dismissPopup();
                dialog = DialogHelper.defaultDialog(this);
                ((MaterialDialog) dialog).getBuilder()
                        .cancelable(false)
                        .content(R.string.SureToDeleteThisDynamic)
                        .positiveText(getResources().getString(R.string.confirm_message))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                deleteDynamic();
                            }
                        })
                        .negativeText(getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();

                            }
                        }).show();

                break;
            // Closes any popup and dialog before asking, because this confirm dialog replaces the
            // dialog field.
            case R.id.btn_not_like:
                dismissPopup();
                dismissDialog();
                dialog = DialogHelper.defaultDialog(this);
                ((MaterialDialog) dialog).getBuilder()
                        .cancelable(false)
                        .content(R.string.SureNotLikeThisUser)
                        .positiveText(getResources().getString(R.string.confirm_message))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                notInterestUser();
                            }
                        })
                        .negativeText(getResources().getString(R.string.cancel_message)).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();

                            }
                        }).show();
                break;
            // The praise strip only opens the full praise list from seven praises up, matching
            // when the arrow icon is shown.
            case R.id.ll_zan:
                if (dynamic != null && dynamic.getPraiseNum() >= 7) {
                    intent = new Intent(this, DynamicPraiseActivity.class);
                    intent.putExtra("dynamicId", dynamicId);
                    startActivity(intent);
                }
                break;
            // Opening the exam needs network and login, both checked by checkNetworkAndLogin, and
            // passes the dynamic's qaId.
            case R.id.tv_join_qa:
                if (AppUtils2.getInstance().checkNetworkAndLogin(this)){
                    intent = new Intent(this, ExamActivity.class);
                    intent.putExtra("qaId", dynamic.getQaId());
                    startActivity(intent);
                }
                break;
        }
    }


    /**
     * Finds the activity views, inflates the header that holds the dynamic and the praise strip,
     * and adds it to the comment list. The header is inflated with contentFrame only for layout
     * parameters and not attached, since XRecyclerView owns it after addHeaderView. The praise
     * icon belongs to the activity layout, not the header, and the report view is inflated once
     * and reused for every report dialog.
     */
    private void initViews() {
        contentFrame = ((FrameLayout) findViewById(R.id.fl_content));
        commentList = ((XRecyclerView) findViewById(R.id.xrv_comment));
        commentButton = ((RelativeLayout) findViewById(R.id.rl_dynamic_comment));
        transmitButton = ((RelativeLayout) findViewById(R.id.rl_dynamic_transmit));
        zanButton = ((RelativeLayout) findViewById(R.id.rl_dynamic_zan));
        loadFailedView = ((LinearLayout) findViewById(R.id.load_failed));
        loadFailedText = ((TextView) findViewById(R.id.tv_load_failed));
        loadingView = ((RelativeLayout) findViewById(R.id.rl_loading));
        noDynamicView = ((RelativeLayout) findViewById(R.id.rl_no_dynamic));
        transmitIcon = ((ImageView) findViewById(R.id.iv_transmit));
        transmitText = ((TextView) findViewById(R.id.tv_transmit_text));
        outsideFloatLayout = ((LinearLayout) findViewById(R.id.ll_outside_float));
        View headView = LayoutInflater.from(this).inflate(R.layout.activity_dynamic_detail_header_layout, contentFrame, false);
        headView.findViewById(R.id.iv_edit_list).setVisibility(View.GONE);
        avatarView = (CircleImageView) headView.findViewById(R.id.civ_avatar);
        accountText = (TextView) headView.findViewById(R.id.tv_account);
        timeText = (TextView) headView.findViewById(R.id.tv_time);
        dynamicTypeText = (TextView) headView.findViewById(R.id.tv_dynamic_type);
        contentText = (PartialClickTextView) headView.findViewById(R.id.ptv_dynamic_content);
        joinQaText = (TextView) headView.findViewById(R.id.tv_join_qa);
        picGrid = ((NineGridImageView) headView.findViewById(R.id.ngi_dynamic_pic));
        transpondLayout = (LinearLayout) headView.findViewById(R.id.ll_dynamic_transpond);
        transpondContentText = ((PartialClickTextView) headView.findViewById(R.id.ptv_transpond_content));
        transpondPicGrid = ((NineGridImageView) headView.findViewById(R.id.ngi_transpond_pic));
        transpondBookLayout = ((LinearLayout) headView.findViewById(R.id.ll_transpond_book_info));
        transpondBookCover = ((RoundedImageView) headView.findViewById(R.id.iv_transpond_book_cover));
        transpondBookName = ((TextView) headView.findViewById(R.id.tv_transpond_bookname));
        bookInfoLayout = ((LinearLayout) headView.findViewById(R.id.ll_book_info));
        bookCover = ((RoundedImageView) headView.findViewById(R.id.iv_book_cover));
        bookName = ((TextView) headView.findViewById(R.id.tv_bookname));
        zanLayout = ((LinearLayout) headView.findViewById(R.id.ll_zan));
        avatarRecycler = ((RecyclerView) headView.findViewById(R.id.rv_avatar));
        zanCountText = ((TextView) headView.findViewById(R.id.tv_zan_count));
        avatarEnterIcon = (ImageView) headView.findViewById(R.id.iv_avatar_enter);
        zanIcon = ((ImageView) findViewById(R.id.iv_dynamic_zan));
        bookStar = (StarView) headView.findViewById(R.id.sv_dynamic_heart);
        transpondBookStar = (StarView) headView.findViewById(R.id.sv_transpond_heart);
        deleteTipText = ((TextView) headView.findViewById(R.id.tv_dynamic_isdelete));
        insideFloatLayout = (LinearLayout) headView.findViewById(R.id.ll_inside_float);
        noCommentText = (TextView) headView.findViewById(R.id.tv_no_comment);
        transpondZoneInfo = (LinearLayout) headView.findViewById(R.id.ll_transpond_zone_info);
        transpondZoneCover = (RoundedImageView) headView.findViewById(R.id.riv_transpond_zone_cover);
        transpondZoneName = (TextView) headView.findViewById(R.id.tv_transpond_zone_name);
        zoneInfoLayout = (LinearLayout) headView.findViewById(R.id.ll_zone_info);
        zoneCover = (RoundedImageView) headView.findViewById(R.id.riv_zone_cover);
        zoneName = (TextView) headView.findViewById(R.id.tv_zone_name);
        goodSelectIcon = (ImageView) headView.findViewById(R.id.iv_good_select);
        informView = LayoutInflater.from(this).inflate(R.layout.dialog_inform_dynamic, contentFrame, false);
        informView.findViewById(R.id.btn_opinion_reason).setOnClickListener(this);
        informView.findViewById(R.id.btn_attack_reason).setOnClickListener(this);
        informView.findViewById(R.id.btn_sexy_reason).setOnClickListener(this);
        informView.findViewById(R.id.btn_others_reason).setOnClickListener(this);
        // Layout managers must be set before the header is added and before the first adapter
        // arrives in loadComments.
        initLayoutManagers();
        commentList.addHeaderView(headView);
        // The pinned copy of the in-header bar starts hidden; updateFloatVisibility shows it once
        // the header bar scrolls out of view.
        outsideFloatLayout.setVisibility(View.GONE);
    }

    /**
     * Routes the bottom bar buttons, the retry text and the header links to onClick; the popup and
     * report buttons are bound where those views are shown or inflated.
     */
    private void bindClicks() {
        zanIcon.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        transmitButton.setOnClickListener(this);
        zanButton.setOnClickListener(this);
        loadFailedText.setOnClickListener(this);
        transpondBookLayout.setOnClickListener(this);
        bookInfoLayout.setOnClickListener(this);
        zanLayout.setOnClickListener(this);
        joinQaText.setOnClickListener(this);
        transpondZoneInfo.setOnClickListener(this);
        zoneInfoLayout.setOnClickListener(this);
    }

    /**
     * Draws one dynamic into the header. Action 1 shows the post's own text, book or zone card and
     * pictures; action 2 shows the transpond section with the source author's text and puts the
     * transpond text (retransmission word) in the main text view. Called again for every comments
     * page, so every branch sets visibility both ways rather than relying on the previous state.
     */
    private void bindDynamic(final Dynamic dynamic) {
        if (TextUtils.isEmpty(dynamic.getUserLogo())) {
            avatarView.setImageResource(R.drawable.head_default);
        } else {
            Picasso.with(this).load(dynamic.getUserLogo()).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(avatarView);

        }
        accountText.setText(dynamic.getUserName());
        if (dynamic.getAction() == 1) {
            transpondLayout.setVisibility(View.GONE);
            dynamicTypeText.setText("");
        } else if (dynamic.getAction() == 2) {
            transpondLayout.setVisibility(View.VISIBLE);
            dynamicTypeText.setText(getString(R.string.str_transmit));
        }
        timeText.setText(AppUtils2.getInstance().formatTimeAgo(dynamic.getCreateTime()));

        if (dynamic.getAction() == 1) {
            if (!TextUtils.isEmpty(dynamic.getContentWord())) {
                contentText.setVisibility(View.VISIBLE);
                contentText.setTopicList(dynamic.getTopicNames());
                contentText.setText(dynamic.getContentWord());
            } else {
                contentText.setVisibility(View.GONE);
            }
        } else if (dynamic.getAction() == 2) {
            if (TextUtils.isEmpty(dynamic.getContentWord())) {
                transpondContentText.setVisibility(View.GONE);
            } else {
                transpondContentText.setVisibility(View.VISIBLE);
                // The source author's name is coloured: for a name "abc" the text is "abc : " plus
                // the words, and the span covers characters 0 to 3.
                SpannableStringBuilder builder = new SpannableStringBuilder(dynamic.getSrcUserName() + " : " + dynamic.getContentWord());
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_topic_or_name)), 0, dynamic.getSrcUserName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                transpondContentText.setText(builder);
            }

            if (!TextUtils.isEmpty(dynamic.getRetransmissionWord())) {
                contentText.setVisibility(View.VISIBLE);
                contentText.setTopicList(dynamic.getTopicNames());
                contentText.setText(dynamic.getRetransmissionWord());
            } else {
                contentText.setVisibility(View.GONE);
            }
        }

        // 作品信息
        if (dynamic.getBookContentType() == 1) {
            zoneInfoLayout.setVisibility(View.GONE);
            transpondZoneInfo.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(dynamic.getContentBookName())) {
                if (dynamic.getAction() == 1) {
                    bookInfoLayout.setVisibility(View.VISIBLE);
                    transpondBookLayout.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(dynamic.getContentBookLogo())) {
                        bookCover.setImageResource(R.drawable.book_defalt);
                    } else {
                        Picasso.with(this).load(dynamic.getContentBookLogo()).placeholder(R.drawable.book_defalt).error(R.drawable.book_defalt).transform(new BookCoverTransform()).into(bookCover);
                    }
                    bookName.setText(dynamic.getContentBookName());
                    // The star view takes half the stored level, e.g. a level of 7 shows 3.5
                    // stars.
                    bookStar.setStarLevel(this, dynamic.getContentBookStarlevel() / 2.0f);
                } else if (dynamic.getAction() == 2) {
                    transpondBookLayout.setVisibility(View.VISIBLE);
                    bookInfoLayout.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(dynamic.getContentBookLogo())) {
                        transpondBookCover.setImageResource(R.drawable.book_defalt);
                    } else {
                        Picasso.with(this).load(dynamic.getContentBookLogo()).placeholder(R.drawable.book_defalt).error(R.drawable.book_defalt).transform(new BookCoverTransform()).into(transpondBookCover);
                    }
                    transpondBookName.setText(dynamic.getContentBookName());

                    transpondBookStar.setStarLevel(this, dynamic.getContentBookStarlevel() / 2.0f);
                }
            } else {
                bookInfoLayout.setVisibility(View.GONE);
                transpondBookLayout.setVisibility(View.GONE);
            }

        } else if (dynamic.getBookContentType() == 2) {   // 专区信息
            bookInfoLayout.setVisibility(View.GONE);
            transpondBookLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(dynamic.getContentZoneName())) {
                if (dynamic.getAction() == 1) {
                    zoneInfoLayout.setVisibility(View.VISIBLE);
                    transpondZoneInfo.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(dynamic.getContentZoneCover())) {
                        // Zones without a cover use the shared default cover drawable for the
                        // image, the placeholder and the error image.
                        zoneCover.setImageDrawable(DefaultCoverHolder.getInstance(this).getDefaultCover());
                    } else {
                        Picasso.with(this).load(dynamic.getContentZoneCover()).placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover()).error(DefaultCoverHolder.getInstance(this).getDefaultCover()).into(zoneCover);
                    }
                    zoneName.setText(dynamic.getContentZoneName());
                } else if (dynamic.getAction() == 2) {
                    transpondZoneInfo.setVisibility(View.VISIBLE);
                    zoneInfoLayout.setVisibility(View.GONE);

                    if (TextUtils.isEmpty(dynamic.getContentZoneCover())) {
                        transpondZoneCover.setImageDrawable(DefaultCoverHolder.getInstance(this).getDefaultCover());
                    } else {
                        Picasso.with(this).load(dynamic.getContentZoneCover()).placeholder(DefaultCoverHolder.getInstance(this).getDefaultCover()).error(DefaultCoverHolder.getInstance(this).getDefaultCover()).into(transpondZoneCover);
                    }
                    transpondZoneName.setText(dynamic.getContentZoneName());
                }
            } else {
                zoneInfoLayout.setVisibility(View.GONE);
                transpondZoneInfo.setVisibility(View.GONE);
            }
        }

        // contentPic is a comma-separated URL list, e.g. "a.jpg,b.jpg" gives two grid items; an
        // empty value hides both grids.
        if (TextUtils.isEmpty(dynamic.getContentPic())) {
            transpondPicGrid.setVisibility(View.GONE);
            picGrid.setVisibility(View.GONE);
        } else {
            List<String> dataL = new ArrayList<>();
           Collections.addAll(dataL, dynamic.getContentPic().split(","));

            if (dynamic.getAction() == 1) {
                picGrid.setVisibility(View.VISIBLE);
                transpondPicGrid.setVisibility(View.GONE);
                picGrid.setAdapter(imageGridListener);
                picGrid.setImagesData(dataL);
                // With exactly one picture the grid receives the layout type "H", "V" or "S" from
                // contentPicType; any other value leaves the grid's own default. It reads the
                // field, which loadComments has set to the same object passed in.
                if (dataL.size() == 1) {
                    if (!TextUtils.isEmpty(this.dynamic.getContentPicType())) {
                        if ("H".equals(this.dynamic.getContentPicType())) {
                            picGrid.setSingleImageType("H");
                        } else if ("V".equals(this.dynamic.getContentPicType())) {
                            picGrid.setSingleImageType("V");
                        } else if ("S".equals(this.dynamic.getContentPicType())) {
                            picGrid.setSingleImageType("S");
                        }
                    }
                }

            } else if (dynamic.getAction() == 2) {
                transpondPicGrid.setVisibility(View.VISIBLE);
                picGrid.setVisibility(View.GONE);
                transpondPicGrid.setAdapter(imageGridListener);
                transpondPicGrid.setImagesData(dataL);
                if (dataL.size() == 1) {
                    if (!TextUtils.isEmpty(this.dynamic.getContentPicType())) {
                        if ("H".equals(this.dynamic.getContentPicType())) {
                            transpondPicGrid.setSingleImageType("H");
                        } else if ("V".equals(this.dynamic.getContentPicType())) {
                            transpondPicGrid.setSingleImageType("V");
                        } else if ("S".equals(this.dynamic.getContentPicType())) {
                            transpondPicGrid.setSingleImageType("S");
                        }
                    }
                }
            }
        }
        // Same praise header rules as the praise button: 0 hides the avatars and shows a zero
        // count, and seven or more shows the arrow.
        if (dynamic.getPraiseNum() == 0) {
            avatarRecycler.setVisibility(View.GONE);
            zanCountText.setText(String.format(getString(R.string.dynamic_zan), 0));
            avatarEnterIcon.setVisibility(View.GONE);
        } else {
            avatarRecycler.setVisibility(View.VISIBLE);
            zanCountText.setText(String.format(getString(R.string.dynamic_zan), dynamic.getPraiseNum()));
            if (dynamic.getPraiseNum() >= 7) {
                avatarEnterIcon.setVisibility(View.VISIBLE);
            } else {
                avatarEnterIcon.setVisibility(View.GONE);
            }
        }

        // Topics tapped in the header text open the topic page; unlike comment rows, no
        // "fromwhere" extra is sent.
        contentText.setOnPartialClickListener(new PartialClickTextView.OnPartialClickListener() {
            @Override
            public void onPartialClick(String txt) {
                Intent intent = new Intent(DynamicDetailActivity.this, TopicPageActivity.class);
                intent.putExtra("topicName", txt);
                startActivity(intent);
            }
        });
        transpondContentText.setOnPartialClickListener(new PartialClickTextView.OnPartialClickListener() {
            @Override
            public void onPartialClick(String txt) {
                Intent intent = new Intent(DynamicDetailActivity.this, TopicPageActivity.class);
                intent.putExtra("topicName", txt);
                startActivity(intent);
            }
        });
        if (dynamic.isHasPraised()) {
            zanIcon.setImageResource(R.drawable.dianzan_green_sel);
        } else {
            zanIcon.setImageResource(R.drawable.dianzan_gray_sel);
        }
        // A srcStatus of 1 hides the book card and transpond section, shows the delete notice and
        // greys out and disables the forward button.
        if (dynamic.getSrcStatus() == 1) {
            bookInfoLayout.setVisibility(View.GONE);
            transpondLayout.setVisibility(View.GONE);
            deleteTipText.setVisibility(View.VISIBLE);
            transmitIcon.setImageResource(R.drawable.dynamic_transmit_gray);
            transmitText.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
            transmitButton.setEnabled(false);
        }

        if (dynamic.getIsSort() == 1) {
            goodSelectIcon.setVisibility(View.VISIBLE);
        } else {
            goodSelectIcon.setVisibility(View.GONE);
        }
        if (dynamic.getQaId()==0) {
            joinQaText.setVisibility(View.GONE);
        } else {
            joinQaText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the lists before the two requests start so their callbacks can append at once, sets
     * up the comment list footer and listener, and fires loadComments and loadPraises in parallel.
     */
    private void initData() {
        comments = new ArrayList<>();
        avatars = new ArrayList<>();
        unuploadedComments = new ArrayList<>();
        unuploadedDynamics = new ArrayList<>();
        cachedComments = new ArrayList<>();
        reportHelper = new ReportRecorder(this);
        toolbar.setTitle(getString(R.string.dynamic_detail));
        commentList.setLoadingMoreFooterText(getString(R.string.have_no_more_comment));
        commentList.setLoadingListener(this);
        // Only load-more is used; onRefresh is a no-op.
        commentList.setPullRefreshEnabled(false);
        commentList.setLoadingMoreProgressStyle(5);
        loadComments();
        loadPraises();
    }

    /**
     * Keeps the pinned bar in step with the header both while scrolling and after any relayout of
     * the in-header bar, such as when bindDynamic changes the header's height.
     */
    private void addScrollListeners() {
        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateFloatVisibility();
            }
        });

        insideFloatLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateFloatVisibility();
            }
        });
    }

    /**
     * Shows the pinned bar once the in-header bar has scrolled above the top of the list.
     * currentTop is the bar's offset from the list top plus the toolbar margin, so the test comes
     * down to bar y below list top. Example: list top 200, margin 56, bar at 180 gives 180 - 200 +
     * 56 = 36, below 56, so the pinned bar is shown.
     */
    private void updateFloatVisibility() {

        int[] location = new int[2];
        // The list's own position is read once and cached, because it does not move while the
        // content scrolls.
        if (listTopOnScreen == -1) {
            commentList.getLocationOnScreen(location);
            listTopOnScreen = location[1];
        }

        insideFloatLayout.getLocationOnScreen(location);

        int marginTop = (int) getResources().getDimension(R.dimen.toolbar_top);
        int currentTop = location[1] - listTopOnScreen + marginTop;
        int elevate = marginTop;

        if (currentTop < elevate) {
            outsideFloatLayout.setVisibility(View.VISIBLE);
            // Laid out directly at the toolbar margin, so it does not wait for a layout pass after
            // becoming visible.
            outsideFloatLayout.layout(0, marginTop, outsideFloatLayout.getWidth(), marginTop + outsideFloatLayout.getHeight());
        } else {
            outsideFloatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Vertical list for comments; the avatar strip uses FullyLinearLayoutManager laid out
     * horizontally.
     */
    private void initLayoutManagers() {
        LinearLayoutManager commentLayoutManager = new LinearLayoutManager(this);
        commentList.setLayoutManager(commentLayoutManager);
        FullyLinearLayoutManager avatarLayoutManager = new FullyLinearLayoutManager(this);
        avatarLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarRecycler.setLayoutManager(avatarLayoutManager);
    }

    /**
     * Fetches one page of comments, which also carries the dynamic. Offline, it waits 2 s and then
     * shows the failed view. A server error with code 600002 shows the no-dynamic view and sets
     * dynamicDeleted; other errors show the failed view. On success the dynamic is re-parsed and
     * rebound, the page's comments are appended, and the adapter is created on the first page and
     * refreshed after that.
     */
    private void loadComments() {

        // Load-more shows its own footer, so the full-screen loading view is only for
        // non-load-more calls.
        if (!isLoadingMore) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (!AppUtils2.getInstance().hasNetwork(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    commentList.loadMoreComplete();
                    loadingView.setVisibility(View.GONE);
                    loadFailedView.setVisibility(View.VISIBLE);
                }
            }, 2000);
            return;
        }
        // The logged-in user id goes into the URL encoded by ResponseDecoder and then Base64; a
        // null encoding is sent as the Base64 of an empty array.
        byte[]  earb=   ResponseDecoder.encodeBytes(String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId()), true);
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_DYNAMIC_COMMENT + dynamicId + "/comments?uid=" +
                Base64.encode(earb == null ? new byte[0] : earb) + "&page=" + currentPage + "&rows=" + pageSize, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The footer spinner is stopped before any branch so it never keeps spinning after
                // a reply.
                commentList.loadMoreComplete();
                if (ResponseChecker.isError(response)) {
                    ResponseHeader header = ResponseChecker.getHeader(response);
                    if (header != null && header.getErrCode() == 600002) {
                        loadingView.setVisibility(View.GONE);
                        noDynamicView.setVisibility(View.VISIBLE);
                        dynamicDeleted = true;
                    } else {
                        loadingView.setVisibility(View.GONE);
                        loadFailedView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // The Body field is decoded by ResponseDecoder before JSON parsing; malformed JSON
                // only prints the stack trace and leaves the loading view as it is.
                String data = ResponseDecoder.decode(response.optString("Body"));
                try {
                    JSONObject object = new JSONObject(data);
                    JSONObject dynamicObject = object.optJSONObject("dynamic");
                    dynamic = DynamicJsonParser.parseDynamic(dynamicObject);
                    bindDynamic(dynamic);
                    JSONObject commentObject = object.optJSONObject("comments");
                    // The total is overwritten on every page; onLoadMore compares it with the
                    // running loaded count.
                    totalCommentCount = commentObject.optInt("total");
                    JSONArray commentArray = commentObject.optJSONArray("list");

                    // Counted before the loop, so loadedCommentCount tracks server rows even if
                    // individual entries are sparse.
                    loadedCommentCount = loadedCommentCount + commentArray.length();
                    for (int i = 0; i < commentArray.length(); i++) {
                        DynamicComment comment = new DynamicComment();
                        JSONObject commentO = commentArray.optJSONObject(i);
                        comment.setCommentID(commentO.optInt("id"));
                        comment.setDynamicID(commentO.optInt("dynamicId"));
                        comment.setUserID(commentO.optInt("userId"));
                        comment.setUsername(JsonUtils.getString(commentO, "userName"));
                        comment.setUserAvatar(JsonUtils.getString(commentO,"userLogo"));
                        comment.setCreateTime(commentO.optLong("createTime"));
                        comment.setContent(JsonUtils.getString(commentO,"content"));

                        comment.setPraiseNum(commentO.optInt("praiseNum"));

                        comment.setSrcUserID(commentO.optInt("srcUserId"));
                        comment.setSrcUsername(JsonUtils.getString(commentO,"srcUserName"));
                        comment.setSrcCommentID(commentO.optInt("srcId"));
                        comment.setSrcContent(JsonUtils.getString(commentO,"srcContent"));
                        // A missing hasPraised value counts as not praised.
                        comment.setIsPraise(commentO.optBoolean("hasPraised", false));
                        comments.add(comment);
                    }
                    // Hands the same list to the dynamic, so its comment list and the adapter see
                    // the same rows.
                    dynamic.setDynamicCommentList(comments);
                    if (commentAdapter != null) {
                        commentAdapter.notifyDataSetChanged();
                    } else {
                        // The adapter and its row listener are attached once; later pages only
                        // notify it.
                        commentAdapter = new CommentAdapter(DynamicDetailActivity.this, comments);
                        commentList.setAdapter(commentAdapter);
                        commentAdapter.setListener(DynamicDetailActivity.this);
                    }
                    addScrollListeners();

                    if (comments.isEmpty()) {
                        noCommentText.setVisibility(View.VISIBLE);
                    } else {
                        noCommentText.setVisibility(View.GONE);
                    }
                    loadFailedView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error, comments already loaded stay visible; the adapter is still
                // created here when the first page failed, so the list can draw its header.
                if (commentAdapter != null) {
                    commentAdapter.notifyDataSetChanged();
                } else {
                    commentAdapter = new CommentAdapter(DynamicDetailActivity.this, comments);
                    commentList.setAdapter(commentAdapter);
                    commentAdapter.setListener(DynamicDetailActivity.this);
                }
                commentList.loadMoreComplete();
                if (comments.isEmpty()) {
                    noCommentText.setVisibility(View.VISIBLE);
                } else {
                    noCommentText.setVisibility(View.GONE);
                }
                loadingView.setVisibility(View.GONE);
                // A failed load-more leaves the existing rows on screen instead of the failed
                // view.
                if (!isLoadingMore) {
                    loadFailedView.setVisibility(View.VISIBLE);
                }
                MxrJsonRequest.handleNetworkError(DynamicDetailActivity.this, error);

            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Fetches praise avatars once, from initData, with the current page and page size, so at most
     * 14 are requested. Server errors are ignored silently; on success the avatars are appended
     * and the strip is hidden when the list is empty.
     */
    private void loadPraises() {
        byte[] earb=ResponseDecoder.encodeBytes(String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId()),true);

        // Built the same way as the comments URL, with the encoded user id then page and rows.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_DYNAMIC_PRAISE_LIST +
                dynamicId + "/praises?uid=" + Base64.encode(earb == null ? new byte[0] : earb) + "&page=" + currentPage + "&rows=" + pageSize, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (ResponseChecker.isError(response)) {
                    return;
                }
                String data = ResponseDecoder.decode(response.optString("Body"));
                try {
                    JSONObject object=new JSONObject(data);
                    JSONArray array=object.optJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        DynamicAvatar avatar = new DynamicAvatar();
                        JSONObject avatarO = array.optJSONObject(i);
                        avatar.setUserID(avatarO.optInt("userId"));
                        avatar.setUsername(JsonUtils.getString(avatarO,"userName"));
                        avatar.setAvatar(JsonUtils.getString(avatarO,"userLogo"));
                        avatars.add(avatar);
                    }
                        if (avatarAdapter != null) {
                            avatarAdapter.notifyDataSetChanged();
                        } else {
                            avatarAdapter = new AvatarAdapter(DynamicDetailActivity.this, avatars);
                            avatarRecycler.setAdapter(avatarAdapter);
                        }
                        if (avatars != null && avatars.isEmpty()) {
                            avatarRecycler.setVisibility(View.GONE);
                        } else {
                            avatarRecycler.setVisibility(View.VISIBLE);
                        }
                    } catch(JSONException e){
                        e.printStackTrace();
                    }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the adapter is still created or refreshed so any avatars
                // already added locally are drawn.
                if (avatarAdapter != null) {
                    avatarAdapter.notifyDataSetChanged();
                } else {
                    avatarAdapter = new AvatarAdapter(DynamicDetailActivity.this, avatars);
                    avatarRecycler.setAdapter(avatarAdapter);
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(request);
    }


    /**
     * A missing extra gives dynamicId 0, which is then used in every URL as it is.
     */
    private void readIntent() {
        Intent intent = getIntent();
        dynamicId = intent.getLongExtra("dynamicId", 0);
    }


    //实现点赞语义：
    //  1：点赞失败时写入缓存，界面保持点赞成功
    //  2：取消点赞失败时同样写入缓存，界面保持取消成功

    private void praiseDynamic() {
        // The body is built in getBody when Volley sends, with the user's id, logo and name from
        // the local account. A server error, a network error and no network all queue the praise
        // through operateDynamic(3); cancelPraiseDynamic queues code 4, and cacheDynamic lets a 3
        // and a 4 for the same dynamic cancel out.
        if (AppUtils2.getInstance().hasNetwork(this)) {
            MxrJsonRequest praiseRequest = new MxrJsonRequest(Request.Method.POST, URLS.DYNAMIC_PRAISE_URL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (ResponseChecker.isError(jsonObject)) {
                        operateDynamic(3);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logDebug("error");
                    operateDynamic(3);
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("userId", DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUserId());
                    params.put("dynamicId", dynamicId);
                    params.put("userLogo", DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUser().getImagePath());
                    params.put("userName", DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUser().getName());
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(praiseRequest);
        } else {
            operateDynamic(3);
        }
    }

    private void cancelPraiseDynamic() {
        // Sends a DELETE with the encoded user id in the URL; every failure path queues code 4.
        if (AppUtils2.getInstance().hasNetwork(this)) {
            byte[] earb=ResponseDecoder.encodeBytes(String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId()),true);

            MxrJsonRequest cancelPraiseRequest = new MxrJsonRequest(Request.Method.DELETE, URLS.CANCEL_DYNAMIC_PRAISE_URL +
                    dynamicId + "/unlike?uid=" + Base64.encode(earb == null ? new byte[0] : earb), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (ResponseChecker.isError(jsonObject)) {
                        operateDynamic(4);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logDebug("error");
                    operateDynamic(4);
                }
            });
            RequestQueueManager.getInstance().addRequest(cancelPraiseRequest);
        } else {
            operateDynamic(4);

        }

    }

    /**
     * Asks the server to hide this author's dynamics for the logged-in user; both ids are passed
     * through ResponseDecoder.encodeString without Base64. There is no network check and errors
     * are ignored; the screen closes only on success. The dynamic must already be loaded because
     * its author id is read here.
     */
    private void notInterestUser() {

        MxrJsonRequest notInterestRequest = new MxrJsonRequest(Request.Method.DELETE, URLS.NOT_INTEREST_USER_DYNAMIC + ResponseDecoder.encodeString(String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId()), true) +
                "&tuid=" + ResponseDecoder.encodeString(String.valueOf(dynamic.getUserId()), true), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (ResponseChecker.isError(jsonObject)) {

                    return;
                }
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        RequestQueueManager.getInstance().addRequest(notInterestRequest);

    }

    /**
     * Deletes this dynamic. Success closes the screen through finish, which posts the deletion
     * event only when dynamicDeleted was set by loadComments. A server error, a network error and
     * no network queue code 5 through operateDynamic and keep the screen open.
     */
    private void deleteDynamic() {
        if (AppUtils2.getInstance().hasNetwork(this)) {
            MxrJsonRequest deleteRequest = new MxrJsonRequest(Request.Method.DELETE, String.format(URLS.DELETE_DYNAMIC, dynamicId) +
                    ResponseDecoder.encodeString(String.valueOf(DatabaseHelper.getInstance(this).getLoginUserId()), true), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (ResponseChecker.isError(jsonObject)) {
                        operateDynamic(5);
                        return;
                    }
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logDebug(error.getMessage());
                    operateDynamic(5);
                }
            });
            RequestQueueManager.getInstance().addRequest(deleteRequest);
        } else {
            operateDynamic(5);
        }
    }

    /**
     * Code 1 is passed as the "type" extra, and the login screen slides up with no exit animation
     * for this screen.
     */
    private void gotoLogin() {
        Intent finstIntent = new Intent(DynamicDetailActivity.this, LoginNewActivity.class);
        finstIntent.putExtra("type", 1);
        startActivity(finstIntent);
        overridePendingTransition(R.anim.anim_login_up, 0);
    }

    /**
     * Reports the selected comment with the given reason. Every outcome removes it from the list,
     * and failures (server error, network error, no network) also record the report with type 3
     * through reportHelper; only a successful reply shows the success toast. selectedCommentIndex
     * is read again in getBody and in the callbacks, so the selection must not change before they
     * run.
     */
    private void informComment(final String reason) {
        if (AppUtils2.getInstance().hasNetwork(this)) {
            MxrJsonRequest informRequest = new MxrJsonRequest(Request.Method.POST, URLS.INFORM_DYNAMIC_COMMENT, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {

                    if (ResponseChecker.isError(jsonObject)) {
                        reportHelper.record(3, comments.get(selectedCommentIndex).getCommentID(), reason);
                        removeCommentLocal();
                        return;
                    }
                    removeCommentLocal();
                    Toast.makeText(DynamicDetailActivity.this, getString(R.string.report_success), Toast.LENGTH_SHORT).show();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logDebug(error.toString());
                    reportHelper.record(3, comments.get(selectedCommentIndex).getCommentID(), reason);
                    removeCommentLocal();
                }
            }) {
                @Override
                public byte[] getBody() {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("userId", DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUserId());
                    params.put("reportId", comments.get(selectedCommentIndex).getCommentID());
                    params.put("reportReason", reason);
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().addRequest(informRequest);
        } else {
            reportHelper.record(3, comments.get(selectedCommentIndex).getCommentID(), reason);
            removeCommentLocal();
        }
    }

    /**
     * Sends a report for the whole dynamic with no network check; success and failure only log,
     * and the screen does not change.
     */
    private void informDynamic(final String reason) {
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.INFORM_DYNAMIC, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug(error.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userId", DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUserId());
                params.put("reportId", dynamicId);
                params.put("reportReason", reason);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().addRequest(request);
    }

    /**
     * Removal after a report; unlike deletes, it counts into removedCommentCount so onPause lowers
     * the comment number then instead of at once.
     */
    private void removeCommentLocal() {
        if (comments != null && !comments.isEmpty()) {
            comments.remove(selectedCommentIndex);
            removedCommentCount++;
            if (commentAdapter != null) {
                commentAdapter.notifyDataSetChanged();
            }
        }
        // As with deletes, an empty list brings back the "no comment" text and clears the "no
        // more" footer.
        if (comments != null && comments.isEmpty()) {
            noCommentText.setVisibility(View.VISIBLE);
            commentList.setNoMore(false);
        } else {
            noCommentText.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the praise for the selected comment. The comment object is captured first, so a
     * failure queues that comment even if the selection moves before the reply; offline, code 7 is
     * queued right away for the current selection.
     */
    private void praiseComment() {
        if (!AppUtils2.getInstance().hasNetwork(this)) {
            operateComment(7);
            return;
        }
        final DynamicComment praisedComment = comments.get(selectedCommentIndex);
        MxrJsonRequest commentZanRequest = new MxrJsonRequest(Request.Method.POST, URLS.DYNAMIC_COMMENT_PRAISE,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (ResponseChecker.isError(jsonObject)) {
                    operateComment(7, praisedComment);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug(error.toString());
                operateComment(7, praisedComment);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> commentZanParams = new HashMap<String, Object>();
                commentZanParams.put("id", comments.get(selectedCommentIndex).getCommentID());
                commentZanParams.put("uid", DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUserId());
                commentZanParams.put("dyId", dynamicId);
                commentZanParams.put("userName", DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUser().getName());
                commentZanParams.put("userLogo", DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUser().getImagePath());
                return encodeBody(commentZanParams);
            }
        };
        RequestQueueManager.getInstance().addRequest(commentZanRequest);
    }

    /**
     * Undoes a comment praise. The comment is captured as in praiseComment, and any failure queues
     * code 8, which cacheComment pairs against an earlier 7 for the same id.
     */
    private void cancelPraiseComment() {
        if (!AppUtils2.getInstance().hasNetwork(this)) {
            operateComment(8);
            return;
        }
        final DynamicComment unpraisedComment = comments.get(selectedCommentIndex);
        MxrJsonRequest cancelCommentZanRequest = new MxrJsonRequest(Request.Method.POST, URLS.CANCEL_DYNAMIC_COMMENT_PRAISE, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (ResponseChecker.isError(jsonObject)) {
                    operateComment(8, unpraisedComment);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug(error.toString());
                operateComment(8, unpraisedComment);
            }
        }) {
            @Override
            public byte[] getBody() {
                HashMap<String, Object> cancelPraiseParams = new HashMap<String, Object>();
                cancelPraiseParams.put("id", comments.get(selectedCommentIndex).getCommentID());
                cancelPraiseParams.put("uid", DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUserId());
                return encodeBody(cancelPraiseParams);
            }
        };
        RequestQueueManager.getInstance().addRequest(cancelCommentZanRequest);
    }

    /**
     * Called when a comment delete cannot reach the server. The comment is read before it is
     * removed from the list, stamped with the logged-in user, and queued with operate type 11 in
     * cachedComments, unless a queued comment with the same createTime exists.
     */
    private void removeFailedComment() {
        DynamicComment newComment = comments.get(selectedCommentIndex);

        User user = DatabaseHelper.getInstance(DynamicDetailActivity.this).getLoginUser();
        newComment.setLoginUserId(user.getUserID());
        newComment.setLoginUserLogo(user.getImagePath());
        newComment.setLoginUserName(user.getName());
        if (comments != null && !comments.isEmpty()) {
            comments.remove(selectedCommentIndex);
            if (commentAdapter != null) {
                commentAdapter.notifyDataSetChanged();
            }

        }
        if (comments.isEmpty()) {
            noCommentText.setVisibility(View.VISIBLE);
            commentList.setNoMore(false);
        } else {
            noCommentText.setVisibility(View.GONE);
        }

        // With an empty queue there is nothing to match, so the delete is queued directly.
        if (cachedComments.isEmpty()) {
            newComment.setOperateType(11);
            cachedComments.add(newComment);
        } else {
            // A comment that is itself still queued (posted offline) cancels out: it is dropped
            // from the queue and no delete is queued for it.
            boolean wasQueued = false;
            Iterator<DynamicComment> iterator = cachedComments.iterator();
            while (iterator.hasNext()) {
                DynamicComment curCachedComment = iterator.next();
                // Matches on createTime because a comment posted offline may have no server id
                // yet.
                if (newComment.getCreateTime() == curCachedComment.getCreateTime()) {
                    iterator.remove();
                    wasQueued = true;
                }
            }
            if (!wasQueued) {
                newComment.setOperateType(11);
                cachedComments.add(newComment);
            }
        }
    }

    /**
     * Safe to call when no popup was ever shown; it only dismisses one that is showing.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Creates a new popup for each row tap, slides its menu in and anchors it at the bottom of the
     * comment list. A tap on the content outside the menu slides the menu out and dismisses the
     * popup 200 ms later, leaving time for the slide-out animation; the menu buttons handle their
     * own clicks.
     */
    private void showPopup(final View contentView, final View popupview) {
        popupWindow = new DynamicPopupWindow(DynamicDetailActivity.this, contentView);
        Animation animation = AnimationUtils.loadAnimation(DynamicDetailActivity.this, R.anim.push_bottom_in);
        popupview.startAnimation(animation);
        popupWindow.showAtLocation(commentList, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(DynamicDetailActivity.this, R.anim.push_bottom_out);
                popupview.startAnimation(animation);
                contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The popup may already be gone by then, for example after a menu button
                        // called dismissPopup.
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                }, 200);

            }
        });
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * When the server reported the dynamic deleted, an OttoEvent marked as deleted, with this
     * dynamic's id as srcId, is posted before closing. A failure to post is ignored.
     */
    @Override
    public void finish() {
        if (dynamicDeleted) {
            OttoEvent ottoEvent=new OttoEvent();
            ottoEvent.setDynamicIsDelete(true);
            ottoEvent.setSrcId(dynamicId);
            try{
                EventBus.getInstance().post(ottoEvent);
            }catch (Exception e){
            }
        }
        super.finish();
    }

    /**
     * Shortcut that queues an operation for the comment at the current selection.
     */
    private void operateComment(int operateCode) {
        operateComment(operateCode, comments.get(selectedCommentIndex));
    }

    /**
     * Sets the operate code and the logged-in user on the comment itself, then merges it into the
     * pending-comment file.
     */
    private void operateComment(int operateCode, DynamicComment newComment) {
        newComment.setOperateType(operateCode);
        User user = DatabaseHelper.getInstance(this).getLoginUser();
        newComment.setLoginUserId(user.getUserID());
        newComment.setLoginUserLogo(user.getImagePath());
        newComment.setLoginUserName(user.getName());
        cacheComment(newComment, operateCode);
    }

    /**
     * Changes the screen's own dynamic object, so the operate type and user fields stay on it and
     * reach listeners through the onPause event as well.
     */
    private void operateDynamic(int operateCode) {
        dynamic.setOperateType(operateCode);
        User user = DatabaseHelper.getInstance(this).getLoginUser();
        dynamic.setLoginUserId(user.getUserID());
        dynamic.setLoginUserLogo(user.getImagePath());
        dynamic.setLoginUserName(user.getName());
        cacheDynamic(dynamic, operateCode);

    }

    /**
     * Reloads the pending-comment file, merges one comment and writes the whole list back. Text
     * that fails to parse as JSON leaves the list empty, so the file is rewritten with just the
     * new entry. Codes 7 and 8 toggle: an entry with the same comment id is removed instead of
     * adding a new one. Example: id 42 queued as 7 while offline, then a failed unpraise queues 8
     * for 42, which removes the first entry and adds nothing.
     */
    private void cacheComment(final DynamicComment comment, int operateCode) {

        unuploadedComments.clear();
        // 将缓存中的读取出来
        String jsonData = TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE);
        boolean isSameData = false;
        try {
            JSONObject commentObject = new JSONObject(jsonData);
            JSONArray commentArray = commentObject.optJSONArray("list");
            if (commentArray != null && commentArray.length() > 0) {
                for (int i = 0; i < commentArray.length(); i++) {
                    JSONObject dynamicObject = commentArray.optJSONObject(i);
                    DynamicComment curComment = BookJsonBuilder.getInstance().parseDynamicComment(dynamicObject);
                    unuploadedComments.add(curComment);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 已经存在则删除
        if (operateCode == 7 || operateCode == 8) {
            Iterator<DynamicComment> iterator = unuploadedComments.iterator();
            while (iterator.hasNext()) {
                DynamicComment curCachedComment = iterator.next();
                if (comment.getCommentID() == curCachedComment.getCommentID()) {
                    iterator.remove();
                    isSameData = true;
                }
            }
            if (!isSameData) {
                unuploadedComments.add(comment);
            }
        } else {
            // All other codes append, so the same comment can appear more than once.
            unuploadedComments.add(comment);
        }


        saveCommentCache();

    }

    /**
     * Same merge as cacheComment for the pending-dynamic file, but codes 3 and 4 match entries by
     * clientUuid instead of a numeric id.
     */
    private void cacheDynamic(final Dynamic dynamic, int operateCode) {

        unuploadedDynamics.clear();
        // 将缓存中的读取出来
        String jsonData = TextFileUtil.readFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE);
        boolean isSameData = false;
        try {
            JSONObject dynamicObject = new JSONObject(jsonData);
            JSONArray dynamicArray = dynamicObject.optJSONArray("list");
            if (dynamicArray != null && dynamicArray.length() > 0) {
                for (int i = 0; i < dynamicArray.length(); i++) {
                    JSONObject dynamicObject1 = dynamicArray.optJSONObject(i);
                    Dynamic curComment = DynamicJsonParser.parseDynamic(dynamicObject1);
                    unuploadedDynamics.add(curComment);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 已经存在则删除
        if (operateCode == 3 || operateCode == 4) {
            Iterator<Dynamic> iterator = unuploadedDynamics.iterator();
            while (iterator.hasNext()) {
                Dynamic curDynamic = iterator.next();
                // equals is called on the current dynamic's clientUuid, so that value must be
                // non-null for the toggle to run.
                if (dynamic.getClientUuid().equals(curDynamic.getClientUuid())) {
                    iterator.remove();
                    isSameData = true;
                }
            }
            if (!isSameData) {
                unuploadedDynamics.add(dynamic);
            }
        } else {
            unuploadedDynamics.add(dynamic);
        }


        saveDynamicCache();

    }


    /**
     * Writes every pending dynamic as a JSON object built from its toString text. If one entry
     * fails to parse, the put of "list" is skipped and the file is written as an object without a
     * list.
     */
    private void saveDynamicCache() {
        JSONObject listObject = new JSONObject();
        JSONArray dynamicArray = new JSONArray();
        try {
            for (int i = 0; i < unuploadedDynamics.size(); i++) {
                JSONObject curDynamic = new JSONObject(unuploadedDynamics.get(i).toString());
                dynamicArray.put(curDynamic);
            }
            listObject.put("list", dynamicArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //缓存到本地文件
        TextFileUtil.writeFile(MXRConstant.UNUPLOAD_DYNAMIC_DATA_FILE, listObject.toString());
    }

    /**
     * Same serialization for pending comments; a parse failure likewise writes an object without
     * "list".
     */
    private void saveCommentCache() {
        JSONObject listObject = new JSONObject();
        JSONArray commentArray = new JSONArray();
        try {
            for (int i = 0; i < unuploadedComments.size(); i++) {
                JSONObject curComment = new JSONObject(unuploadedComments.get(i).toString());
                commentArray.put(curComment);
            }
            listObject.put("list", commentArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //缓存到本地文件
        TextFileUtil.writeFile(MXRConstant.UNUPLOAD_DYNAMIC_COMMENT_DATA_FILE, listObject.toString());
    }

    /**
     * Shows the comment popup, binds its four buttons to onClick and shows either the delete row
     * (own comment) or the report row (anyone else's).
     */
    private void showCommentMenu(final View contentView, final View popView, boolean deleteVisibility) {
        showPopup(contentView, popView);

        contentView.findViewById(R.id.btn_comment_reply).setOnClickListener(this);
        contentView.findViewById(R.id.btn_comment_delete).setOnClickListener(this);
        contentView.findViewById(R.id.btn_comment_inform).setOnClickListener(this);
        contentView.findViewById(R.id.btn_comment_cancel).setOnClickListener(this);
        if (deleteVisibility) {
            contentView.findViewById(R.id.ll_comment_delete).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.ll_comment_inform).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.ll_comment_delete).setVisibility(View.GONE);
            contentView.findViewById(R.id.ll_comment_inform).setVisibility(View.VISIBLE);
        }
    }



    /**
     * Registering on the bus first lets dealCommentContent receive comments at any time;
     * readIntent must run before initData because every request URL needs dynamicId, and initViews
     * before bindClicks because the views must exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_detail_layout);
        EventBus.getInstance().register(this);
        readIntent();
        initViews();
        bindClicks();
        initData();
    }

    /**
     * Pushes every comment queued during this visit into the pending-comment file with its own
     * operate code before leaving the bus; comments with codes 7 or 8 go through the toggle merge
     * like any other.
     */
    @Override
    protected void onDestroy() {
        dismissPopup();
        dismissDialog();
        for (DynamicComment comment : cachedComments) {
            cacheComment(comment, comment.getOperateType());
        }
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Posts the current dynamic (event type 3) so other screens can update, with the comment
     * number lowered by comments removed after reports. Example: 5 comments with 2 removed posts
     * 3; a result below 1 is stored as 0. The counter is reset so the next pause does not subtract
     * again. Nothing is posted when the dynamic was reported deleted or never loaded.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!dynamicDeleted) {
            if (dynamic != null) {
                int curCommentCount = dynamic.getCommentNum() - removedCommentCount;
                if (curCommentCount > 0) {
                    dynamic.setCommentNum(curCommentCount);
                } else {
                    dynamic.setCommentNum(0);

                }
                removedCommentCount = 0;
                OttoEvent ottoEvent=new OttoEvent();
                ottoEvent.setDynamic(dynamic);
                ottoEvent.setType(3);
                try{
                    EventBus.getInstance().post(ottoEvent);
                }catch (Exception e){
                }
            }
        }
    }
}
