/*
 * Renders book comments as RecyclerView rows with avatar, nickname, like state and count, optional
 * star rating, relative time, body text, a reply-count marker and up to two inline replies.
 * onCreateViewHolder and onBindViewHolder delegate to createCommentHolder and bindComment, and the
 * static holder forwards taps on the row container and the delete, like and reply icons to a
 * CommentActionListener together with the row view, the tapped view and the layout position.
 * Visibilities are set in both branches because holders are reused for different comments.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Book comment list adapter
 */
public class BookCommentAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<BookComment> comments;
    /**
     * Handed to each holder when it is created, so it must be set before the list builds its rows;
     * holders made earlier keep whatever listener was current then.
     */
    private CommentActionListener listener;

    public BookCommentAdapter(Context context, List<BookComment> comments) {
        this.context = context;
        this.comments = comments;
    }

    public interface CommentActionListener {
        /**
         * root is the whole row and target the view that was tapped, so one callback can tell
         * delete, like, reply and row taps apart.
         */
        void onCommentAction(View root, View target, int position);
    }

    public BookCommentViewHolder createCommentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.book_comment_content_item, parent, false);
        return new BookCommentViewHolder(view, listener);
    }

    public void setOnCommentClickListener(CommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Fills the holder from comments.get(position); step order matters for the delete icon, whose
     * last write below wins.
     */
    public void bindComment(BookCommentViewHolder holder, int position) {
        BookComment comment = comments.get(position);
        // Cached comments hide all action icons; the delete icon's state set here is later
        // replaced by the owner check, so in the end only the like and reply icons follow this
        // rule.
        if (comment.isCache()) {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.zanIcon.setVisibility(View.GONE);
            holder.commentIcon.setVisibility(View.GONE);
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.zanIcon.setVisibility(View.VISIBLE);
            holder.commentIcon.setVisibility(View.VISIBLE);
        }

        // An empty avatar URL shows the default head directly; otherwise Picasso shows the same
        // drawable while loading and on failure.
        if (TextUtils.isEmpty(comment.getUserAvatar())) {
            holder.avatar.setImageResource(R.drawable.head_default);
        } else {
            Picasso.with(context).load(comment.getUserAvatar()).placeholder(R.drawable.head_default)
                    .error(R.drawable.head_default).into(holder.avatar);
        }

        holder.username.setText(comment.getNickname());
        if (comment.isZan()) {
            holder.zanIcon.setImageResource(R.drawable.select_comment_zan_green_small);
        } else {
            holder.zanIcon.setImageResource(R.drawable.select_comment_zan_gray_small);
        }

        if (comment.getZanCount() > 0) {
            holder.zanCount.setVisibility(View.VISIBLE);
            holder.zanCount.setText(String.valueOf(comment.getZanCount()));
        } else {
            // INVISIBLE keeps the count's space in the layout, unlike GONE, so the icon row does
            // not shift when the count is zero.
            holder.zanCount.setVisibility(View.INVISIBLE);
        }

        // A star number of 0 means no rating, hiding both the label and the stars.
        if (comment.getStarNum() == 0) {
            holder.remark.setVisibility(View.GONE);
            holder.gradeView.setVisibility(View.GONE);
        } else {
            holder.remark.setVisibility(View.VISIBLE);
            holder.gradeView.setVisibility(View.VISIBLE);
            // The float cast keeps halves: a star number of 7 gives 3.5 stars, where integer
            // division would give 3.
            holder.gradeView.setStarLevel(context, (float) comment.getStarNum() / 2);
        }

        holder.time.setText(AppUtils2.getInstance().formatTimeAgo(comment.getTime()));
        holder.content.setText(comment.getContent());

        // Only visibility is set here; the marker's text is not changed by this adapter.
        if (comment.getCommentCount() > 0) {
            holder.replyCount.setVisibility(View.VISIBLE);
        } else {
            holder.replyCount.setVisibility(View.GONE);
        }

        // Only the logged-in user's own comments show the delete icon, whatever the cache state.
        if (comment.getUserID() == DatabaseHelper.getInstance(context).getLoginUserId()) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }

        // A null or empty reply list hides the whole reply block.
        if (comment.getCommentReplyList() == null || comment.getCommentReplyList().size() == 0) {
            holder.replyContainer.setVisibility(View.GONE);
        } else {
            holder.replyContainer.setVisibility(View.VISIBLE);
            // Exactly one reply: the second slot is hidden and only the first is filled.
            if (comment.getCommentReplyList().size() == 1) {
                // 只有一条回复
                holder.firstReplyLayout.setVisibility(View.VISIBLE);
                holder.secondReplyLayout.setVisibility(View.GONE);
                UserCommentContent reply = comment.getCommentReplyList().get(0);
                // When a reply has an old nickname, the reply marker and that name appear after
                // the replier's name; otherwise both are hidden.
                if (TextUtils.isEmpty(reply.getOldNickname())) {
                    holder.firstUsername.setText(reply.getNickname());
                    holder.firstReply.setVisibility(View.GONE);
                    holder.firstOldName.setVisibility(View.GONE);
                } else {
                    holder.firstUsername.setText(reply.getNickname());
                    holder.firstReply.setVisibility(View.VISIBLE);
                    holder.firstOldName.setVisibility(View.VISIBLE);
                    holder.firstOldName.setText(reply.getOldNickname());
                }

                holder.firstContent.setText(reply.getContent());
            } else {
                // 有两条回复
                holder.firstReplyLayout.setVisibility(View.VISIBLE);
                holder.secondReplyLayout.setVisibility(View.VISIBLE);
                UserCommentContent reply1 = comment.getCommentReplyList().get(0);
                if (TextUtils.isEmpty(reply1.getOldNickname())) {
                    holder.firstUsername.setText(reply1.getNickname());
                    holder.firstReply.setVisibility(View.GONE);
                    holder.firstOldName.setVisibility(View.GONE);
                } else {
                    holder.firstUsername.setText(reply1.getNickname());
                    holder.firstReply.setVisibility(View.VISIBLE);
                    holder.firstOldName.setVisibility(View.VISIBLE);
                    holder.firstOldName.setText(reply1.getOldNickname());
                }
                holder.firstContent.setText(reply1.getContent());

                // Same rule as the first reply, applied to the second slot.
                UserCommentContent reply2 = comment.getCommentReplyList().get(1);
                if (TextUtils.isEmpty(reply2.getOldNickname())) {
                    holder.secondUsername.setText(reply2.getNickname());
                    holder.secondReply.setVisibility(View.GONE);
                    holder.secondOldName.setVisibility(View.GONE);
                } else {
                    holder.secondUsername.setText(reply2.getNickname());
                    holder.secondReply.setVisibility(View.VISIBLE);
                    holder.secondOldName.setVisibility(View.VISIBLE);
                    holder.secondOldName.setText(reply2.getOldNickname());
                }
                holder.secondContent.setText(reply2.getContent());
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per comment; the list is read live, so callers must notify the adapter after
        // changing it.
        return comments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindComment((BookCommentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommentHolder(parent, viewType);
    }

    /**
     * Static, so it holds no adapter reference; the listener it needs comes in through the
     * constructor.
     */
    public static class BookCommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout container;
        private CircleImageView avatar; // 用户头像
        private TextView username; // 用户名
        private ImageView deleteIcon; // 删除评论图标
        private ImageView zanIcon; // 点赞图标
        private TextView zanCount; // 点赞个数
        private TextView praiseAnim; // 点赞动画
        private ImageView commentIcon; // 回复图标
        private TextView remark; // 评分字样
        private StarView gradeView; // 评分控件
        private TextView time; // 评论时间
        private TextView content; // 评论内容
        private LinearLayout replyContainer; // 评论回复的容器
        private LinearLayout firstReplyLayout;
        private TextView firstUsername;
        private TextView firstReply;
        private TextView firstOldName;
        private TextView firstContent;
        private LinearLayout secondReplyLayout;
        private TextView secondUsername;
        private TextView secondReply;
        private TextView secondOldName;
        private TextView secondContent;
        private TextView replyCount;
        /**
         * Null when no listener was set at creation, in which case taps are ignored.
         */
        private CommentActionListener listener;

        /**
         * Looks up all child views once so binding only sets data on them.
         */
        public BookCommentViewHolder(View view, CommentActionListener listener) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.ll_container);
            avatar = (CircleImageView) view.findViewById(R.id.civ_img);
            username = (TextView) view.findViewById(R.id.tv_username);
            deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);
            zanIcon = (ImageView) view.findViewById(R.id.iv_zan);
            zanCount = (TextView) view.findViewById(R.id.tv_count_zan);
            praiseAnim = (TextView) view.findViewById(R.id.tv_praise_ani);
            commentIcon = (ImageView) view.findViewById(R.id.iv_comment);
            remark = (TextView) view.findViewById(R.id.tv_remark);
            gradeView = (StarView) view.findViewById(R.id.sv_grade);
            time = (TextView) view.findViewById(R.id.tv_time);
            content = (TextView) view.findViewById(R.id.tv_content);
            replyContainer = (LinearLayout)view.findViewById(R.id.ll_container_reply);
            firstReplyLayout = (LinearLayout)view.findViewById(R.id.ll_reply_first);
            firstUsername = (TextView)view.findViewById(R.id.tv_first_username);
            firstReply = (TextView)view.findViewById(R.id.tv_first_reply);
            firstOldName = (TextView)view.findViewById(R.id.tv_first_oldname);
            firstContent = (TextView)view.findViewById(R.id.tv_first_content);
            secondReplyLayout = (LinearLayout)view.findViewById(R.id.ll_reply_second);
            secondUsername = (TextView)view.findViewById(R.id.tv_second_username);
            secondReply = (TextView)view.findViewById(R.id.tv_second_reply);
            secondOldName = (TextView)view.findViewById(R.id.tv_second_oldname);
            secondContent = (TextView)view.findViewById(R.id.tv_second_content);
            replyCount = (TextView)view.findViewById(R.id.tv_reply_count);

            this.listener = listener;
            // These four views share this holder as their click handler, which passes the clicked
            // view on as the target.
            container.setOnClickListener(this);
            deleteIcon.setOnClickListener(this);
            zanIcon.setOnClickListener(this);
            commentIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getLayoutPosition reports where the row currently appears at tap time.
                listener.onCommentAction(itemView, v, getLayoutPosition());
            }
        }
    }
}
