package com.syviria.dreambook.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.SimpleFragmentPagerAdapter;
import com.syviria.dreambook.bus.BusProvider;
import com.syviria.dreambook.fragment.LetterFragment;
import com.syviria.dreambook.fragment.NoticeFragment;
import com.syviria.dreambook.fragment.ReplyFragment;
import com.syviria.dreambook.model.IMessageListener;
import com.syviria.dreambook.model.MyOttoEvent;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.MessageDao;
import com.syviria.jpush.MyReceiver;

import java.util.ArrayList;

/**
 * 重改版消息界面
 */
public class NewMessageCenterActivity extends ToolbarActivity implements IMessageListener {
	/**
	 * The three tabs are letters, replies and notices, matching selectedTab values 0, 1 and 2.
	 */
	private int userId = 0;
	public int selectedTab = 0;
	private int lastSelectedTab = 0;

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private ArrayList<Fragment> fragments;
	private SimpleFragmentPagerAdapter pagerAdapter;
	private DatabaseHelper messageHelper;
	private String messageType;

	private void bindListeners() {
		toolbar.setNavigationOnClickListener(new NavigationClickListener());
		tabLayout.setOnTabSelectedListener(new TabSelectedListener());
	}

	/**
	 * RESULT_OK signals the caller to refresh. setResult must come before finish to be delivered.
	 */
	private void finishWithResult() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
		super.onBackPressed();
	}

	private void initViews() {
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPager) findViewById(R.id.viewpager_content);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		fragments = new ArrayList<Fragment>();
		fragments.add(new LetterFragment());
		fragments.add(new ReplyFragment());
		fragments.add(new NoticeFragment());
		pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(),
				NewMessageCenterActivity.this, fragments);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 2 keeps all three fragments alive.
		viewPager.setOffscreenPageLimit(2);
		messageHelper = DatabaseHelper.getInstance(this);
		// The login user id is passed as the uId for message counts.
		userId = messageHelper.getLoginUserId();
		refreshRedDots(userId);
		// The starting intent must carry extras. An unknown or missing type leaves tab 0 selected.
		messageType = getIntent().getExtras().getString("mMessageType");
		if ("private-message".equals(messageType)) {
			selectedTab = 0;
		}
		if ("comment-message".equals(messageType)) {
			selectedTab = 1;
		}
		if ("notice-message".equals(messageType)) {
			selectedTab = 2;
		}
		viewPager.setCurrentItem(selectedTab);
		// Registered under the class name, and removed with the same key in onDestroy.
		MyReceiver.addMessageListener(NewMessageCenterActivity.class.getName(), this);
	}
	
	public ReplyFragment getReplyFragment(){
		return (ReplyFragment) fragments.get(1);
	}

	/**
	 * Replaces each tab's custom view with a fresh one from the adapter. updateRedDot and the tab
	 * listener read these custom views, so this must run first.
	 */
	public void refreshRedDots(int uId) {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			View customView = pagerAdapter.getTabView(i);
			tab.setCustomView(customView);
			ImageView redDot = (ImageView) customView.findViewById(R.id.img_has_new_message);
			int count = MessageDao.getInstance(this).getNewMessageCount(uId, i);
			if (count > 0) {
				redDot.setVisibility(View.VISIBLE);
			} else {
				redDot.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With forceHide, only the dot of lastSelectedTab is hidden and no counts are read.
	 */
	public void updateRedDot(boolean forceHide, int uId) {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			ImageView redDot = (ImageView)
					(tabLayout.getTabAt(i).getCustomView().findViewById(R.id.img_has_new_message));
			if (forceHide) {
				if (lastSelectedTab == i) {
					redDot.setVisibility(View.GONE);
				}
			} else {
				int count = MessageDao.getInstance(this).getNewMessageCount(uId, i);
				if (count > 0) {
					redDot.setVisibility(View.VISIBLE);
				} else {
					redDot.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message_center_layout);
		initViews();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		// Posts a red-dot refresh to the bus before the message listener is removed.
		MyOttoEvent ottoEvent = new MyOttoEvent();
		ottoEvent.setRefreshRedDot(true);
		BusProvider.getInstance().post(ottoEvent);
		MyReceiver.removeMessageListener(NewMessageCenterActivity.class.getName());
		super.onDestroy();
	}

	@Override
	public void onReceiveMsg(String msgId, String extra, String privateId) {

	}

	@Override
	public void onReceiveInfo() {

	}

	@Override
	public void onReceiveInfo(String userId) {

	}



	@Override
	public void onReceiveMsg(String bookId, String synId, String title, String content, String schema) {

	}

	class TabSelectedListener implements TabLayout.OnTabSelectedListener {

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			userId = messageHelper.getLoginUserId();
			TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_name);
			textView.setTextColor(getResources().getColor(R.color.text_blue_color));
			// Marks everything in the tab being left as read, then records the newly selected
			// position.
			lastSelectedTab = selectedTab;
			if (selectedTab == 0) {
				((LetterFragment) fragments.get(0)).markAllRead();
			} else if (selectedTab == 1) {
				((ReplyFragment) fragments.get(1)).markAllRead();
			} else if (selectedTab == 2) {
				((NoticeFragment) fragments.get(2)).markAllRead();
			}
			// Positions outside 0..2 leave selectedTab unchanged.
			switch (tab.getPosition()) {
				case 0:
					selectedTab = 0;
					break;
				case 1:
					selectedTab = 1;
					break;
				case 2:
					selectedTab = 2;
					break;
				default:
					break;
			}
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			TextView textView = (TextView) tab.getCustomView().findViewById(R.id.tab_name);
			textView.setTextColor(getResources().getColor(R.color.text_normal_color));
		}
	}

	class NavigationClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finishWithResult();
		}
	}
}
