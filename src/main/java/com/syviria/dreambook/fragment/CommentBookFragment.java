/*
 * Shows a paged list of comment messages inside a CommentActivity. Each row pairs a reply (replier
 * name, relative time, reply text) with the user's own comment and the book it concerns.
 * loadComments posts the current pageNo to the comment endpoint, decodes the Body field and
 * appends the parsed models to the shared comments list. It advances the page only while the
 * server reports more pages. Row taps open the book, open a MessageComment reply dialog, or record
 * selectedPosition and show reply/report menus whose handlers later read that same index.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.CommentActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CommentModel;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the XRecyclerView loading listener for paging and as the MessageComment callback, so the
 * reply dialogs it opens report back here.
 */
public class CommentBookFragment extends Fragment implements XRecyclerView.LoadingListener, MessageComment.CommentCallback {

    private CommentAdapter adapter;
    private XRecyclerView recyclerView;
    /**
     * Next page number to request. It starts at 1 and is read when the request body is built. It
     * advances only after a successful response that reports a further page.
     */
    private int pageNo = 1;
    /**
     * Backing list for the adapter, the row holders and the reply/report menus; pages are appended
     * in arrival order and nothing here clears it.
     */
    private List<CommentModel> comments = new ArrayList<>();
    private LinearLayout emptyView;
    private CommentActivity activity;
    /**
     * Holds only the most recently opened reply dialog; the callbacks dismiss it and drop the
     * reference.
     */
    private MessageComment commentDialog;
    /**
     * Index into comments, already shifted by the header offset, of the row whose options menu was
     * opened last; it is -1 until a row's main area is tapped, and the menu and report handlers
     * index comments with it.
     */
    private int selectedPosition = -1;

    /**
     * Empty because initViews turns pull-to-refresh off, so only load-more paging fires.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Called by MessageComment with a result code. If the dialog is still on screen, it is
     * dismissed and a network-failure toast is shown; the code itself is not inspected.
     */
    @Override
    public void onCommentPosted(int code) {
        if (commentDialog != null && commentDialog.isVisible()) {
            commentDialog.dismiss();
            Toast.makeText(activity, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();
            commentDialog = null;
        }
    }

    /**
     * Dismisses a still-visible dialog without any toast; the code and text arguments are not
     * used.
     */
    @Override
    public void onCommentPostedWithText(int code, String str) {
        if (commentDialog != null && commentDialog.isVisible()) {
            commentDialog.dismiss();
            commentDialog = null;
        }
    }

    /**
     * Fired by XRecyclerView when the list is scrolled to its end; loadComments then requests the
     * current pageNo.
     */
    @Override
    public void onLoadMore() {
        loadComments();
    }

    /**
     * Holds one comment_book_item row and routes taps on the reply icon, the book block and the
     * main area.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View myCommentLayout;
        private CircleImageView avatarView;
        private TextView userNameView, timeView, myCommentView, titleView, replyMessageView;
        private ImageView replyButton, redDotView;
        private StarView starView;
        private RoundedImageView bookIconView;
        private LinearLayout parentView;
        private RelativeLayout mainLayout;

        public CommentViewHolder(View itemView) {
            super(itemView);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.comment_main);
            myCommentLayout = itemView.findViewById(R.id.ll_my_comment);
            avatarView = (CircleImageView) itemView.findViewById(R.id.iv_avatar);
            userNameView = (TextView) itemView.findViewById(R.id.tv_user_name);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            myCommentView = (TextView) itemView.findViewById(R.id.tv_my_comment);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            bookIconView = (RoundedImageView) itemView.findViewById(R.id.iv_book_icon);
            replyMessageView = (TextView) itemView.findViewById(R.id.tv_reply_message);
            starView = (StarView) itemView.findViewById(R.id.rb_heart);
            replyButton = (ImageView) itemView.findViewById(R.id.iv_replay);
            redDotView = (ImageView) itemView.findViewById(R.id.iv_red_comment);
            parentView = (LinearLayout) itemView.findViewById(R.id.ll_parent_view);
            replyButton.setOnClickListener(this);
            mainLayout.setOnClickListener(this);
            parentView.setOnClickListener(this);
        }

        /**
         * Each branch subtracts 1 from getAdapterPosition before indexing comments, so the row at
         * position 1 reads comments.get(0).
         */
        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.iv_replay:
                    // 回复
                    final CommentModel model = comments.get(getAdapterPosition() - 1);
                    // Type 4 marks the reply-icon path; the menu path in showReplyOptions passes 2
                    // instead.
                    showCommentDialog(model, 4);
                    break;
                case R.id.ll_parent_view:
                    if (comments != null) {
                        CommentModel commentModel = comments.get(getAdapterPosition() - 1);
                        // Opens the book this comment belongs to, keyed by its GUID.
                        Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                        intent.putExtra("bookGUID", commentModel.getBookGUID());
                        intent.putExtra("download_source_type", 0);
                        startActivity(intent);
                    }
                    break;
                case R.id.comment_main:
                    // Stored so the options and report dialogs, which run later, know which
                    // comment they act on.
                    selectedPosition = getAdapterPosition() - 1;
                    showReplyOptions();
                    break;
            }
        }
    }

    /**
     * Binds comments one-to-one by position and defines no header row of its own.
     */
    class CommentAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CommentViewHolder viewHolder = (CommentViewHolder) holder;
            CommentModel model = comments.get(position);
            String time = model.getReplyTime();
            // Parses the reply time, including milliseconds, to epoch milliseconds and rewrites it
            // as a relative time-ago string. If the time is empty or parsing fails, the raw string
            // is shown as is.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            if (!TextUtils.isEmpty(time)) {
                try {
                    long formatTime = format.parse(time).getTime();
                    time = AppUtils2.getInstance().formatTimeAgo(formatTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            highlightText(viewHolder.replyMessageView);
            viewHolder.userNameView.setText(model.getReplyerNickName());
            viewHolder.timeView.setText(time);
            viewHolder.titleView.setText(model.getBookName());
            viewHolder.replyMessageView.setText(getString(R.string.reply_you) + model.getReplyedContent());
            // Colors the character at index 2 of the reply_you prefix plus the reply text; setSpan
            // needs the text to be at least three characters long.
            highlightText(viewHolder.replyMessageView);
            String avatarUrl = model.getUserIcon();
            if (!TextUtils.isEmpty(avatarUrl)) {
                Picasso.with(activity).load(avatarUrl).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(viewHolder.avatarView);
            }
            String bookIconUrl = model.getBookImage();
            if (!TextUtils.isEmpty(bookIconUrl)) {
                Picasso.with(activity).load(bookIconUrl).placeholder(R.drawable.book_defalt).error(R.drawable.book_defalt).into(viewHolder.bookIconView);
            }
            // A rating of 0 shows five stars; otherwise the stored value is halved with integer
            // division, so 7 shows 3 stars and 10 shows 5.
            if (model.getBookStar() == 0) {
                viewHolder.starView.setStarLevel(activity, 5);
            } else {
                viewHolder.starView.setStarLevel(activity, model.getBookStar() / 2);
            }
            // The red dot shows only for readStatus 1; any other value hides it.
            viewHolder.redDotView.setVisibility(model.getReadStatus() == 1 ? View.VISIBLE : View.GONE);
            // With a reply target, the text reads prefix + name + full-width colon + content and
            // highlightColon colors the name. Without one, it reads me_text + content and only the
            // first character is colored.
            if (!TextUtils.isEmpty(model.getMyReplyToOtherName())) {
                viewHolder.myCommentView.setText(getString(R.string.my_reply) + model.getMyReplyToOtherName() + "：" + model.getContent());
                highlightColon(viewHolder.myCommentView);
            } else {
                viewHolder.myCommentView.setText(getString(R.string.me_text) + model.getContent());
                highlightFirstChar(viewHolder.myCommentView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, since RecyclerView
            // attaches rows itself.
            View view = LayoutInflater.from(activity).inflate(R.layout.comment_book_item, parent, false);
            CommentViewHolder viewHolder = new CommentViewHolder(view);
            return viewHolder;
        }
    }

    /**
     * Sets up the list with pull-to-refresh off and load-more on. If an adapter already exists
     * from an earlier successful load on this fragment instance, it is reattached and the empty
     * view refreshed instead of refetching. Otherwise the first page is requested.
     */
    private void initViews(View view) {
        recyclerView = (XRecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = (LinearLayout) view.findViewById(R.id.load_failed);
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setLoadingListener(this);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreProgressStyle(2);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            updateEmptyView();
        } else {
            loadComments();
        }
    }

    /**
     * Colors index 0 and the range from index 3 up to, but not including, the first full-width
     * colon. For example, in "ABCxyz：hi" the colon is at 6, so "A" and "xyz" are colored. Text
     * shorter than 7 characters stays plain, and the colon must be present, since indexOf
     * returning -1 makes the range invalid for setSpan.
     */
    private void highlightColon(TextView myCommentView) {
        String text = myCommentView.getText().toString();
        if (text.length() >= 7) {
            int blockPosition = text.indexOf("：");
            SpannableString spannableString = new SpannableString(text);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#06779A"));
            ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#06779A"));
            spannableString.setSpan(colorSpan, 3, blockPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(colorSpan1, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            myCommentView.setText(spannableString);
        }
    }

    /**
     * Colors only the first character, and only when the text has at least two characters.
     */
    private void highlightFirstChar(TextView myCommentView) {
        SpannableString spannableString = new SpannableString(myCommentView.getText().toString());
        if (spannableString.length() >= 2) {
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#06779A"));
            spannableString.setSpan(redSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            myCommentView.setText(spannableString);
        }
    }

    /**
     * 回复数据属性高亮显示
     *
     * @param replyContent
     */
    private void highlightText(TextView replyContent) {
        SpannableString spannableString = new SpannableString(replyContent.getText().toString());
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#06779A"));
        // The fixed range [2,3) colors exactly the third character, whatever prefix string
        // precedes it.
        spannableString.setSpan(redSpan, 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        replyContent.setText(spannableString);
    }

    /**
     * 上拉加载
     */
    public void loadComments() {
        MxrJsonRequest commentRequest = new MxrJsonRequest(Request.Method.POST, URLS.GET_COMMENT, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On a server error flag, the empty view is refreshed and the footer spinner
                // stopped, but pageNo stays put, so the next scroll retries the same page.
                if (ResponseChecker.isError(response)) {
                    updateEmptyView();
                    recyclerView.loadMoreComplete();
                    return;
                }
                String body = response.optString("Body");
                // The payload is the decoded Body string, which itself holds JSON with hasNextPage
                // and dataList.
                String dataString = ResponseDecoder.decode(body);
                try {
                    JSONObject object = new JSONObject(dataString);
                    int hasNextPage = object.optInt("hasNextPage");
                    JSONArray array = object.optJSONArray("dataList");
                    List<CommentModel> models = CommentModel.parseList(array);
                    comments.addAll(models);
                    // Publishes the reply time of the list's first item to the static
                    // CommentActivity instance. Because pages are appended, later pages leave this
                    // as the first page's first item.
                    if (comments != null && comments.size() > 0 && CommentActivity.getInstance() != null) {
                        CommentActivity.getInstance().firstTimestamp = comments.get(0).getReplyTime();
                    }
                    updateEmptyView();
                    // hasNextPage 0, or a missing key, which optInt reads as 0, ends paging: the
                    // footer shows no-more and load-more is disabled. Any other value completes
                    // this load and advances pageNo, for example from 1 to 2.
                    if (hasNextPage == 0) {
                        recyclerView.setNoMore(true);
                        recyclerView.setLoadingMoreEnabled(false);
                    } else {
                        recyclerView.loadMoreComplete();
                        pageNo++;
                    }
                    // The adapter is created on the first successful response, which is how
                    // initViews later tells that data was already loaded.
                    if (adapter == null) {
                        adapter = new CommentAdapter();
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network failure, the empty view is shown if nothing has loaded and the
                // spinner is stopped; pageNo is unchanged.
                LogUtil.logDebug("error");
                updateEmptyView();
                recyclerView.loadMoreComplete();
            }
        }) {
            @Override
            public byte[] getBody() {
                // pageSize is fixed at 10 and type at 2, while pageNo is read here at send time.
                HashMap<String, Object> param = new HashMap<>();
                param.put("userId", activity.userId);
                param.put("deviceId", activity.userNickname);
                param.put("type", 2);
                param.put("pageNo", pageNo);
                param.put("pageSize", 10);
                return encodeBody(param);
            }
        };
        RequestQueueManager.getInstance().add(commentRequest);
    }

    /**
     * Shows the failure/empty layout only while no comment has been loaded; once any page arrives
     * it stays hidden, even if a later page fails.
     */
    private void updateEmptyView() {
        if (comments == null || !(comments != null && comments.size() > 0)) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Offers four reasons whose indices match getReportReason; the report targets the comment at
     * selectedPosition.
     */
    private void showReportDialog() {
        String[] itemNames = {
                getResources().getString(R.string.opinion_error),
                getResources().getString(R.string.attack_error),
                getResources().getString(R.string.sexy_error),
                getResources().getString(R.string.others_error)
        };
        DialogHelper.defaultDialog(activity).getBuilder()
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .items(itemNames).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog mMaterialDialog, View v, int which, CharSequence text) {
                        CommentModel model = comments.get(selectedPosition);
                        // msgType 6 goes to the comment-report endpoint; every other type goes to
                        // the reply-report endpoint.
                        if (model.getMsgType() == 6) {
                            // 回复评论举报
                            reportComment(getReportReason(which));
                        } else {
                            // 回复回复举报
                            reportReply(getReportReason(which));
                        }
                    }
                }).show();
    }

    /**
     * 回复回复举报
     */
    private void reportReply(final String reason) {
        if (!AppUtils2.getInstance().hasNetwork(activity)) {
            return;
        }
        final MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_REPORT, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (ResponseChecker.isError(jsonObject)) {
                            return;
                        }
                        Toast.makeText(activity, R.string.accusation_success, Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("error");
            }
        }) {
            @Override
            public byte[] getBody() {
                // Looked up at send time, so it follows whatever selectedPosition holds then.
                CommentModel model = comments.get(selectedPosition);
                HashMap<String, Object> param = new HashMap<>();
                param.put("msgId", model.getMsgId());
                param.put("userId", CommentActivity.getInstance().userId);
                param.put("repType", model.getMsgType());
                param.put("repReason", reason);
                return encodeBody(param);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * 回复评论举报
     */
    private void reportComment(final String reason) {
        if (!AppUtils2.getInstance().hasNetwork(activity)) {
            return;
        }
        final MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.INFORM_DYNAMIC_COMMENT, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (ResponseChecker.isError(jsonObject)) {
                            return;
                        }
                        Toast.makeText(activity, getString(R.string.report_success), Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug(volleyError.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                CommentModel model = comments.get(selectedPosition);
                HashMap<String, Object> param = new HashMap<>();
                // userId comes from the static CommentActivity instance rather than from the
                // attached activity field.
                param.put("userId", CommentActivity.getInstance().userId);
                param.put("reportId", model.getMsgId());
                param.put("reportReason", reason);
                return encodeBody(param);
            }
        };
        RequestQueueManager.getInstance().add(request);
    }

    /**
     * Maps a menu index to its localized reason text. Any index outside 0 to 3 falls back to
     * others_error, the same result as index 3.
     */
    private String getReportReason(int position) {
        String reportReason = getString(R.string.others_error);
        switch (position) {
            case 0:
                // 内容观点错误
                reportReason = getString(R.string.opinion_error);
                break;
            case 1:
                // 人身攻击
                reportReason = getString(R.string.attack_error);
                break;
            case 2:
                // 淫秽色情
                reportReason = getString(R.string.sexy_error);
                break;
            case 3:
                // 其他
                reportReason = getString(R.string.others_error);
                break;
        }
        return reportReason;
    }

    /**
     * Builds a fresh MessageComment for the model and replaces any earlier reference. The book
     * GUID is added only for msgType 2. The fragment registers itself as the callback so the
     * posted-comment callbacks can close the dialog.
     */
    public void showCommentDialog(CommentModel model, int type) {
        commentDialog = MessageComment.newInstance();
        Bundle args = new Bundle();
        if (model.getMsgType() == 2) {
            args.putString("guid", model.getBookGUID());
        }
        args.putLong("dynamic_id", model.getDynamicId());
        args.putInt("commentType", type);
        // The comment id is sent as a string built by concatenation, under the key conentId as
        // spelled.
        args.putString("conentId", "" + model.getCommentId());
        args.putInt("msgType", model.getMsgType());
        args.putInt("mMsgID", model.replyMessageID);
        args.putInt("mReplyeredID", model.replierUserId);
        commentDialog.setArguments(args);
        commentDialog.setCallback(this);
        commentDialog.show(activity.getSupportFragmentManager(), "comment");
    }

    /**
     * Relies on selectedPosition set by the row tap; index 0 opens the reply dialog with type 2
     * and index 1 opens the report reasons.
     */
    public void showReplyOptions() {
        String[] itemNames = {
                getResources().getString(R.string.huifu_pinglun),
                getResources().getString(R.string.jubaopinglun)
        };
        DialogHelper.defaultDialog(activity).getBuilder()
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .items(itemNames).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog mMaterialDialog, View v, int which, CharSequence text) {
                        final CommentModel model = comments.get(selectedPosition);
                        if (which == 0) {
                            showCommentDialog(model, 2);
                        } else if (which == 1) {
                            showReportDialog();
                        }
                    }
                }).show();
    }

    /**
     * Casts the host to CommentActivity, so attaching to any other activity throws
     * ClassCastException. The stored reference feeds inflation, Picasso, dialogs and request
     * parameters.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (CommentActivity) context;
    }

    /**
     * Inflates the list layout and hands it to initViews, which may start the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment_book_layout, container, false);
        initViews(view);
        return view;
    }
}
