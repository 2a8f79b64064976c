/*
 * Shows a paged list of comment and reply messages inside CommentActivity and lets the user reply
 * to or report each one. loadComments posts the current pageNo and appends the decoded page to
 * comments; it then either advances pageNo or turns off loading more, and the XRecyclerView footer
 * calls it again through onLoadMore. CommentAdapter renders comments, and CommentViewHolder routes
 * taps. The reply icon opens MessageComment directly, the row body stores selectedPosition and
 * offers reply or report, and the parent block opens the message detail page. The report dialogs
 * and requests read the comment at selectedPosition, so a row tap must set it first.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.syviria.dreambook.activity.CommentActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.CommentModel;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.network.UrlUtils;
import com.syviria.dreambook.view.dialog.MessageComment;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentArticleFragment extends Fragment implements XRecyclerView.LoadingListener,MessageComment.CommentCallback{

    /**
     * Set in onAttach; the cast throws ClassCastException for any host other than CommentActivity.
     */
    private CommentActivity activity;

    private XRecyclerView recyclerView;
    private LinearLayout failedLayout;
    /**
     * One-based page index sent with each request; it only grows after a page that reports a next
     * page.
     */
    private int pageNo=1;
    /**
     * Each loaded page is appended and the list is never cleared here, so it outlives a rebuilt
     * view as long as the fragment instance lives.
     */
    private List<CommentModel> comments=new ArrayList<>();
    private CommentAdapter adapter;
    /**
     * Index into comments of the row whose body was last tapped; -1 until the first such tap.
     */
    private int selectedPosition=-1;
    /**
     * Kept so the posting callbacks can dismiss the dialog and then drop the reference.
     */
    private MessageComment messageDialog;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity= (CommentActivity) context;
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_comment_article_layout,container,false);
        initViews(view);
        return  view;
    }



    private void initViews(View view) {
        recyclerView= (XRecyclerView) view.findViewById(R.id.recyclerView);
        failedLayout= (LinearLayout) view.findViewById(R.id.load_failed);
        recyclerView.setLoadingMoreFooterText("");
        recyclerView.setLoadingListener(this);
        // Pull-to-refresh is off and onRefresh is empty, so new pages arrive only through the
        // load-more footer.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreProgressStyle(2);
        LinearLayoutManager layoutManager=new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // An existing adapter means the view is being rebuilt for a fragment that already holds
        // comments, so they are rebound without a request; otherwise the first page is fetched.
        if (adapter!=null){
            recyclerView.setAdapter(adapter);
            updateFailedView();
        }else{
            loadComments();
        }

    }



    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Requests the page that pageNo currently names; once the server reports no next page,
        // loading more is disabled on the list.
        loadComments();
    }

    @Override
    public void onCommentPosted(int totalComment) {

        // Both posting callbacks act only while the dialog is still showing; this one also shows
        // the comment_failed_check_network toast, while the text-carrying variant below only
        // dismisses.
        if (messageDialog != null && messageDialog.isVisible()) {
            messageDialog.dismiss();
            Toast.makeText(activity, R.string.comment_failed_check_network, Toast.LENGTH_SHORT).show();
            messageDialog=null;
        }
    }

    @Override
    public void onCommentPostedWithText(int totalComment, String comment) {
        if (messageDialog != null && messageDialog.isVisible()) {
            messageDialog.dismiss();
            messageDialog=null;
        }
    }

    public void loadComments(){

        // getBody is overridden, so the parameters, including pageNo, are read when Volley builds
        // the request body, not when this method runs.
        MxrJsonRequest jsonRequest=new MxrJsonRequest(Request.Method.POST, URLS.GET_COMMENT, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On a server error the failed view is updated and the load-more footer is
                // completed; the list and pageNo stay as they are.
                if (ResponseChecker.hasError(response)) {
                    updateFailedView();
                    recyclerView.loadMoreComplete();
                    return;
                }
                // The Body field passes through ResponseDecoder before JSON parsing; a
                // JSONException is only printed, leaving the list, pageNo and footer as they were.
                String body = ResponseDecoder.decode(response.optString("Body"));
                JSONObject bodyObject = null;
                try {
                    bodyObject = new JSONObject(body);
                    int hashasNextPage=bodyObject.optInt("hasNextPage");
                    List<CommentModel> dataList=CommentModel.parseList(bodyObject.optJSONArray("dataList"));
                    // Items are appended without checking for duplicates, so a page fetched twice
                    // would appear twice.
                    comments.addAll(dataList);
                    // After every page, CommentActivity's thirdTimestamp is set to the reply time
                    // of the first item in the whole list, not of the latest page.
                    if (comments!=null && comments.size()>0 && CommentActivity.getInstance()!=null){
                        CommentActivity.getInstance().thirdTimestamp=comments.get(0).getReplyTime();
                    }
                    updateFailedView();
                    // A hasNextPage of 0, or a missing key that optInt reads as 0, ends paging;
                    // any other value advances pageNo. For example, page 1 answered with
                    // hasNextPage 1 makes the next load-more request page 2.
                    if (hashasNextPage==0){
                        recyclerView.setNoMore(true);
                        recyclerView.setLoadingMoreEnabled(false);
                    }else{
                        recyclerView.loadMoreComplete();
                        pageNo++;
                    }
                    // The adapter is created on the first successful page; later pages only
                    // trigger a full data-set change.
                    if (adapter==null){
                        adapter=new CommentAdapter();
                        recyclerView.setAdapter(adapter);
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure keeps the list and pageNo unchanged, so the next load-more
                // asks for the same page again.
                LogUtil.logDebug("error");
                updateFailedView();
                recyclerView.loadMoreComplete();
            }
        }){
            @Override
            public byte[] getBody() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // userId and userNickname are read from the host activity when the body is built;
                // the nickname is sent under the deviceId key.
                params.put("userId",activity.userId);
                params.put("deviceId",activity.userNickname);
                params.put("type",1);
                params.put("pageNo",pageNo);
                // Each page asks for 10 items, and type 1 is sent with every page request.
                params.put("pageSize",10);
                return encodeBody(params);
            }
        };
        RequestQueueManager.getInstance().add(jsonRequest);
    }



    class CommentAdapter extends RecyclerView.Adapter{

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            //绑定数据
            CommentViewHolder holder= (CommentViewHolder) viewHolder;
            CommentModel commentModel=comments.get(position);
            String replyTime=commentModel.getReplyTime();
            // Reply times must match this pattern, including milliseconds. A parsed time is
            // replaced by AppUtils2.formatTimeAgo of its epoch milliseconds; a string that fails
            // to parse is shown as it came.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            if (!TextUtils.isEmpty(replyTime)){
                try {
                    Date date = sdf.parse(replyTime);
                    long time = date.getTime();
                    replyTime=AppUtils2.getInstance().formatTimeAgo(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            highlightReplyPrefix(holder.replyMessageView);
            holder.userNameView.setText(commentModel.getReplyerNickName());
            holder.timeView.setText(replyTime);
            holder.titleView.setText(getString(R.string.zixun_text_two)+commentModel.getNoticeName());
            holder.replyMessageView.setText(getString(R.string.reply_you)+commentModel.getReplyedContent());
            // Runs after setText because the new text carries no spans; it colors the character at
            // index 2 of the reply_you prefix followed by the content.
            highlightReplyPrefix(holder.replyMessageView);
            String userIcon=commentModel.getUserIcon();
            // Picasso is called only for a non-empty icon URL, with the default head drawable as
            // placeholder and error image.
            if (!TextUtils.isEmpty(userIcon)){
                Picasso.with(activity).load(userIcon).placeholder(R.drawable.head_default).error(R.drawable.head_default).into(holder.avatarView);
            }
            // The red dot shows only when readStatus equals 1.
            holder.redDotView.setVisibility(commentModel.getReadStatus() == 1 ? View.VISIBLE : View.GONE);
            // With a reply target, the line reads my_reply + name + full-width colon + content and
            // the name is colored. Otherwise it reads me_text + content and only its first
            // character is colored.
            if (!TextUtils.isEmpty(commentModel.getMyReplyToOtherName())){
                holder.myCommentView.setText(getString(R.string.my_reply)+commentModel.getMyReplyToOtherName()+"："+commentModel.getContent());
                highlightNameBeforeColon(holder.myCommentView);
            }else{
                holder.myCommentView.setText(getString(R.string.me_text)+commentModel.getContent());
                highlightFirstCharacter(holder.myCommentView);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(activity).inflate(R.layout.comment_article_item,parent,false);
            CommentViewHolder commentViewHolder=new CommentViewHolder(view);
            return commentViewHolder;
        }
    }

    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private RelativeLayout mainLayout;
        private CircleImageView avatarView;
        private TextView userNameView;
        private TextView timeView;
        private TextView myCommentView;
        private TextView titleView;
        private TextView replyMessageView;
        private ImageView replyButton;
        private ImageView redDotView;
        private LinearLayout parentLayout;
        public CommentViewHolder(View itemView) {
            super(itemView);
            mainLayout= (RelativeLayout) itemView.findViewById(R.id.comment_main);
            avatarView= (CircleImageView) itemView.findViewById(R.id.iv_avatar);
            userNameView= (TextView) itemView.findViewById(R.id.tv_user_name);
            timeView= (TextView) itemView.findViewById(R.id.tv_time);
            myCommentView= (TextView) itemView.findViewById(R.id.tv_my_comment);
            titleView= (TextView) itemView.findViewById(R.id.tv_title);
            replyMessageView= (TextView) itemView.findViewById(R.id.tv_reply_message);
            replyButton= (ImageView) itemView.findViewById(R.id.iv_replay);
            redDotView= (ImageView) itemView.findViewById(R.id.iv_red_comment);
            parentLayout= (LinearLayout) itemView.findViewById(R.id.ll_parent_view);
            // All three clickable views share this holder as their listener, and onClick tells
            // them apart by view id.
            replyButton.setOnClickListener(this);
            mainLayout.setOnClickListener(this);
            parentLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v==null){
                return;
            }
            // Each case subtracts 1 from the adapter position to get the index into comments, so
            // adapter position 1 maps to the first comment.
            switch (v.getId()){
                case R.id.iv_replay:
                    //回复评论 弹出评论框回复评论
                    openReplyDialog(comments.get(this.getAdapterPosition()-1),2);
                    break;
                case R.id.comment_main:
                    // The index is stored because the options and report dialogs read it later,
                    // after this handler has returned.
                    selectedPosition = this.getAdapterPosition() - 1;
                    showReplyOptions();
                    break;
                case R.id.ll_parent_view:
                    if (comments != null) {
                        CommentModel model = comments.get(getAdapterPosition() - 1);
                        // Taps on rows without a detail URL are ignored.
                        if (StringUtils.isNotEmpty(model.getDetailUrl())) {
                            Intent intent = new Intent(activity,MessagePushContentActivity.class);
                            int userId=0;
                            String userNickName="";
                            // Without a live CommentActivity, the signature is built for user id 0
                            // and an empty nickname.
                            if (CommentActivity.getInstance()!=null){
                                userId=CommentActivity.getInstance().userId;
                                userNickName=CommentActivity.getInstance().userNickname;
                            }
                            String signature = DataServiceFacade.getInstance().buildSignature(model.getDetailUrl(),userId,userNickName,0,"");
                            // The signed URL gets user_id appended and then passes through
                            // UrlUtils.appendVersion before it goes to the detail activity;
                            // mCurrentPage is fixed at 4.
                            String content=signature+"&user_id="+userId;
                            intent.putExtra("MessageUrl", UrlUtils.appendVersion(activity, content));
                            intent.putExtra("mMsgId", "" + model.getMsgId());
                            intent.putExtra("mCurrentPage", 4);
                            intent.putExtra("mTitleName",getString(R.string.message_detail));
                            startActivity(intent);
                        }
                    }
                    break;
            }
        }
    }
    /**
     * 显示回复与举报选项
     */
    public void showReplyOptions(){

        // Item 0 opens the reply dialog with comment type 2 and item 1 opens the report dialog;
        // both use the comment at selectedPosition, read when the item is chosen.
        String[] strings=new String[]{getResources().getString(R.string.huifu_pinglun),getResources().getString(R.string.jubaopinglun)};
        DialogHelper.defaultDialog(activity).getBuilder().cancelable(true).canceledOnTouchOutside(true).items(strings).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int position, CharSequence content) {
                CommentModel model = comments.get(selectedPosition);
                if (position==0 ){
                    //回复评论
                    openReplyDialog(model, 2);
                }else if (position == 1) {
                    //举报评论
                    showReportDialog();
                }
            }
        }).show();

    }

    /**
     * 打开评论回复弹层
     * @param myComment  评论
     * @param commentType 评论类型
     */
    public void openReplyDialog(CommentModel myComment,int commentType){
        // A new dialog replaces any earlier one held in messageDialog. Registering this fragment
        // as its callback lets onCommentPosted and onCommentPostedWithText dismiss it.
        messageDialog = MessageComment.newInstance();
        Bundle bundle = new Bundle();
        // The book GUID is added only for message type 2; the other arguments are set for every
        // type, with the comment id passed as a string.
        if (myComment.getMsgType() == 2) {//评论 BOOK——GUID
            bundle.putString("guid",myComment.getBookGUID());
        }
        bundle.putLong("dynamic_id", myComment.getDynamicId());
        bundle.putInt("commentType", commentType);
        bundle.putString("replyedUserName", myComment.getReplyerNickName());//被回复人的昵称
        bundle.putString("conentId", myComment.getCommentId() + "");
        bundle.putInt("msgType", myComment.getMsgType());//消息的类型
        bundle.putInt("mMsgID", myComment.getMsgId());//消息id
        bundle.putInt("mReplyeredID", myComment.replierUserId);//被回复人的id
        messageDialog.setArguments(bundle);
        messageDialog.setCallback(this);
        // Shown through the host activity's fragment manager under the tag "comment".
        messageDialog.show(activity.getSupportFragmentManager(), "comment");
    }

    /**
     * 显示举报原因选项
     */
    private void showReportDialog() {
        // The item order must match getReportReason, which maps the chosen index back to these
        // same string resources.
        String[] strings = new String[]{getResources().getString(R.string.opinion_error), getResources().getString(R.string.attack_error),getResources().getString(R.string.sexy_error),getResources().getString(R.string.others_error)};
        DialogHelper.defaultDialog(activity)
                .getBuilder().cancelable(true)
                .canceledOnTouchOutside(true)
                .items(strings)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        //执行举报
                        if (comments.get(selectedPosition).getMsgType() == 6){
                            //评论举报
                            reportComment(getReportReason(i));
                        }else{
                            //评论的回复举报
                            reportReply(getReportReason(i));
                        }
                    }
                })
                .show();
    }

    private void reportComment(final String reason) {
        // Without a network the report is dropped silently. An error response is also ignored, and
        // only a successful reply shows a toast.
        if (AppUtils2.getInstance().hasNetwork(activity)) {
            final MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST,URLS.INFORM_DYNAMIC_COMMENT,null,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseChecker.hasError(response)) {
                        return;
                    }
                    Toast.makeText(activity,getString(R.string.report_success),Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logDebug(error.toString());
                }
            }){
                @Override
                public byte[] getBody() {
                    // The comment is looked up when the body is built, so the value of
                    // selectedPosition at send time decides which message id is reported.
                    CommentModel model = comments.get(selectedPosition);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // This needs CommentActivity.getInstance() to be non-null, unlike the
                    // detail-link path, which falls back to user id 0.
                    params.put("userId", CommentActivity.getInstance().userId);

                    params.put("reportId",model.getMsgId());
                    params.put("reportReason",reason);

                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().add(request);
        }
    }

    /**
     * Indexes 0 to 2 map to their own reasons; 3 and any other index give others_error.
     */
    private String getReportReason(int position) {
        switch (position) {
            case 0:
                return getString(R.string.opinion_error);
            case 1:
                return getString(R.string.attack_error);
            case 2:
                return getString(R.string.sexy_error);
            default:
                return getString(R.string.others_error);
        }
    }


    /**
     * 评论的回复举报
     */
    private void reportReply(final String reason) {
        // Follows the same flow as reportComment, but posts to COMMENT_REPLY_REPORT and shows
        // accusation_success on success.
        if (AppUtils2.getInstance().hasNetwork(activity)) {
            final MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.COMMENT_REPLY_REPORT, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (ResponseChecker.hasError(response)) {
                        return;
                    }
                    Toast.makeText(activity, R.string.accusation_success, Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.logDebug("error");
                }
            }) {
                @Override
                public byte[] getBody() {
                    CommentModel model = comments.get(selectedPosition);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("msgId", model.getMsgId());
                    params.put("userId", CommentActivity.getInstance().userId);
                    // repType carries the message type, which is never 6 here because type 6 is
                    // routed to reportComment.
                    params.put("repType",model.getMsgType());
                    params.put("repReason",reason);
                    return encodeBody(params);
                }
            };
            RequestQueueManager.getInstance().add(request);
        }
    }


    /**
     * 高亮前面的回复
     */
    private void highlightReplyPrefix(TextView textView){
        // Rebuilds the text as a plain SpannableString, which drops any existing spans, and colors
        // only the character at index 2 with #06779A.
        CharSequence text = textView.getText();

        SpannableString spannable =new SpannableString(text.toString());
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannable);
    }


    /**
     * " : " 前内容高亮处理
     */
    private void highlightNameBeforeColon(TextView textView) {
        final String text = textView.getText().toString();
        // Text shorter than 7 characters is left uncolored. Otherwise indexes 3 up to the first
        // full-width colon are colored; for example, a colon at index 8 colors indexes 3 to 7.
        if (text.length() >= 7) {
            final int index = text.indexOf("：");
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 3, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
    }
    /**
     * 第一个字符，高亮处理
     */
    private void highlightFirstCharacter(TextView textView) {
        final String text = textView.getText().toString();
        SpannableString spannable = new SpannableString(text);
        // Only text of at least 2 characters is recolored, and then only index 0.
        if(spannable.length() >= 2){

            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#06779A")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
    }

    private void updateFailedView(){
        // The failed layout also serves as the empty state: it shows whenever no comment has
        // loaded, whether the request failed or returned an empty page.
        failedLayout.setVisibility((comments != null && comments.size()>0)? View.GONE :  View.VISIBLE);
    }

}
