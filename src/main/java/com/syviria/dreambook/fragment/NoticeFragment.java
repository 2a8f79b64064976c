/*
 * Builds the notice tab of the message center from the logged-in user's inbox rows, filtering each
 * through MessageDao and mapping its read flag, then lists them in a RecyclerView with a
 * placeholder when empty. A tap opens a notice; a long press marks it read and offers open or
 * delete in a dialog. The notices list and selectedIndex are shared state: the click handlers set
 * selectedIndex before openNotice or the delete branch reads it, and each list change is followed
 * by notifying the adapter, toggling the empty view and refreshing the host's red dot.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.NewMessageCenterActivity;
import com.syviria.dreambook.adapter.LetterAdapter;
import com.syviria.dreambook.adapter.NoticeAdapter;
import com.syviria.dreambook.bus.BusProvider;
import com.syviria.dreambook.model.Message;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.MessageDao;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知: the notices kept in the inbox (pushed audit results and other notices), newest first.
 * Their read and delete state is kept with MessageDao under tab 2; a notice counts as read at 2.
 */
public class NoticeFragment extends Fragment {

    /**
     * Set in onAttach, where the cast throws ClassCastException if the host is any other activity.
     */
    private NewMessageCenterActivity activity;
    private RecyclerView noticeList;
    private LinearLayout emptyView;
    private NoticeAdapter adapter;
    /**
     * Handed to the adapter once in onCreateView; reload and delete change it in place and then
     * notify, rather than giving the adapter a new list.
     */
    private List<Notice> notices = new ArrayList<>();
    /**
     * Stays 0 until reload or markAllRead reads the login user; markRead and the delete branch use
     * whichever value was read last.
     */
    private int userId = 0;
    /**
     * -1 means nothing is selected; only the click and long-click listeners set it, so openNotice
     * must not run before one of them.
     */
    private int selectedIndex = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (NewMessageCenterActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered with each new view and unregistered in onDestroyView, so refreshTab only
        // fires while noticeList, adapter and emptyView exist.
        BusProvider.getInstance().register(this);
        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        noticeList = (RecyclerView) view.findViewById(R.id.slv_msg_collection_list);
        noticeList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        emptyView = (LinearLayout) view.findViewById(R.id.ll_no_message);
        adapter = new NoticeAdapter(activity, notices);
        adapter.setClickListener(new LetterAdapter.LetterClickListener() {
            @Override
            public void onItemClick(int position) {
                // Store the position first, because openNotice reads it from the field rather than
                // from an argument.
                selectedIndex = position;
                openNotice();
            }
        });
        adapter.setLongClickListener(new LetterAdapter.LetterLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                selectedIndex = position;
                // The notice counts as read as soon as the menu opens, even if the dialog is then
                // dismissed.
                markRead(notices.get(position));
                showItemMenu();
            }
        });
        noticeList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded here rather than in onCreateView so the adapter and empty view both exist before
        // reload touches them.
        reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().unregister(this);
    }

    public void reload() {
        // Re-read on every reload so a change of logged-in user is picked up.
        userId = DatabaseHelper.getInstance(activity).getLoginUserId();
        // Cleared first so repeated reloads rebuild the list instead of appending duplicates.
        notices.clear();
        MessageDao dao = MessageDao.getInstance(activity);
        for (Message message : DatabaseHelper.getInstance(activity).getMessages(DatabaseHelper.TableName.inboxTable, userId)) {
            // Each inbox message is passed to MessageDao under tab 2 with its create date; any
            // message for which that call returns -1 is left out of the list.
            if (dao.insertMessage(userId, message.getMessageID(), 2, message.getCreateDate()) == -1) {
                continue;
            }
            Notice notice = new Notice();
            notice.setmMessageID(message.getMessageID());
            notice.setmMessageTitle(message.getMessageTitle());
            notice.setmMessageURL(message.getMessageUrl());
            notice.setmSenderName(message.getCreaterName());
            notice.setmSenderIcon(message.getMessageThumbImg());
            notice.setmSendTime(message.getCreateDate());
            // Maps the inbox flag to this tab's read value: 1 becomes 2, while 0 or any other
            // value becomes 0, so 2 is the only read state the adapter sees.
            notice.setmHasread(message.getHasread() == 1 ? 2 : 0);
            notices.add(notice);
        }
        adapter.notifyDataSetChanged();
        // The placeholder shows only when no message is listed, which includes an inbox whose rows
        // were all skipped above.
        emptyView.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
        activity.updateRedDot(false, userId);
    }

    private void markRead(Notice notice) {
        // A Message carrying only the ID is passed to markMessageRead; no other field is set.
        Message message = new Message();
        message.setMessageID(notice.getmMessageID());
        DatabaseHelper.getInstance(activity).markMessageRead(message);
        // Records the read in MessageDao too, so both the inbox table and the tab-2 record change.
        MessageDao.getInstance(activity).updateMessageStatus(notice.getmMessageID(), userId, 2, -1, 1);
        // Gives the in-memory copy the same value reload would give, so the row shows as read
        // without a reload.
        notice.setmHasread(2);
        adapter.notifyDataSetChanged();
        activity.updateRedDot(false, userId);
    }

    private void openNotice() {
        // Throws if selectedIndex is still -1 or lies past the end of the list.
        Notice notice = notices.get(selectedIndex);
        // Marked read before the activity starts, so the red dot is already updated when it opens.
        markRead(notice);
        Intent intent = new Intent(activity, MessagePushContentActivity.class);
        intent.putExtra("MessageUrl", notice.getmMessageURL());
        intent.putExtra("mMsgId", notice.getmMessageID());
        // Every notice opens with mCurrentPage set to 4, whatever its content.
        intent.putExtra("mCurrentPage", 4);
        intent.putExtra("mTitleName", notice.getmMessageTitle());
        startActivity(intent);
    }

    private void showItemMenu() {
        // Dialog positions follow this array, 0 to open and 1 to delete, so reordering the items
        // changes which action runs.
        String[] items = {getString(R.string.check_comments), getString(R.string.str_delete)};
        DialogHelper.defaultDialog(activity).getBuilder()
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                        if (position == 0) {
                            openNotice();
                        } else if (position == 1) {
                            // Removes by selectedIndex, which the long press set just before the
                            // dialog opened.
                            Notice notice = notices.remove(selectedIndex);
                            // The deletion is recorded in MessageDao and the list only; the inbox
                            // table in DatabaseHelper is not touched here.
                            MessageDao.getInstance(activity).updateMessageStatus(notice.getmMessageID(), userId, 2, 1, -1);
                            adapter.notifyDataSetChanged();
                            emptyView.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
                            activity.updateRedDot(false, userId);
                        }
                    }
                }).show();
    }

    public void markAllRead() {
        // Re-read so the MessageDao update below uses the current login even if reload has not run
        // yet.
        userId = DatabaseHelper.getInstance(activity).getLoginUserId();
        if (notices.size() > 0) {
            for (Notice notice : notices) {
                notice.setmHasread(2);
                Message message = new Message();
                message.setMessageID(notice.getmMessageID());
                DatabaseHelper.getInstance(activity).markMessageRead(message);
            }
            // Passes true, while the single-notice paths all pass false.
            activity.updateRedDot(true, userId);
            adapter.notifyDataSetChanged();
        }
        // Outside the size check, so this MessageDao update runs even when no notices are listed.
        MessageDao.getInstance(activity).updateMessageStatus("", userId, 2, -1, 1);
    }

    @Subscribe
    public void refreshTab(MyOttoEvent event) {
        // Either flag rebuilds the whole list; events carrying neither are ignored.
        if (event.isStartGetInfo() || event.isRefreshInnerNoticeRedDot()) {
            reload();
        }
    }
}
