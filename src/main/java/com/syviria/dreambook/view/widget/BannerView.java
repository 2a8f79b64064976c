/*
 * A banner carousel: setBanner fills a GuideGallery with PressBanner items and binds the page
 * indicator, or shows a static image when the list is empty. A Handler loop on message 0 advances
 * the selection every 5 seconds. Attach, detach and setBanner clear pending ticks before
 * rescheduling, so a second loop isn't started. Tapping an item reports the click to analytics and
 * two reporting services, then opens a screen chosen by the banner type.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.syviria.collection.CollectionManager;
import com.syviria.collection.util.TimeFormatter;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.activity.MessagePushContentActivity;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.adapter.BannerAdapter;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.PressBanner;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.UrlUtils;
import com.syviria.dreambook.view.dialog.BannerWebDialog;
import com.syviria.dreammoments.activity.TopicPageActivity;

import java.util.List;

public class BannerView extends FrameLayout implements View.OnClickListener{
	
	private final int autoScrollInterval = 5000; //自动播放间隔5秒
	private List<PressBanner> banners = null;

	private View galleryParent = null;
	private GuideGallery gallery = null;
	private PageControlView pageControl = null;
	private View bannerImage = null;

	/**
	 * It reschedules before advancing, so at the last item the selection stays put while ticks
	 * continue. With no gallery or adapter it returns without rescheduling, and the loop stops
	 * until setBanner or onAttachedToWindow starts it again.
	 */
	private Handler autoScrollHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(gallery != null){
				if(gallery.getAdapter() == null) {
                    return;
                }
			}else{
				return;
			}
			
			autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollInterval);
			int selectedIndex = gallery.getSelectedItemPosition() + 1;
			if(selectedIndex >= gallery.getAdapter().getCount()) {
                return;
            }
			gallery.setSelection(selectedIndex);
		}
	};
	
	public BannerView(Context context) {
		super(context);
		initView();
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView(){
		// With no parent passed, the root's layout params aren't created by this FrameLayout; the
		// view is added afterwards.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.banner_layout, null);
		this.addView(view);
		
		galleryParent = view.findViewById(R.id.fl_gallery_parent);
		gallery = (GuideGallery) view.findViewById(R.id.image_wall_gallery);
		pageControl = (PageControlView) view.findViewById(R.id.page_control);
		
		bannerImage = view.findViewById(R.id.iv_banner);
		bannerImage.setOnClickListener(this);
		
		// The first tick fires 5 s after construction. setBanner restarts auto-advance if no
		// adapter is set by then.
		autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollInterval);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Clearing first keeps a repeated attach from starting a parallel loop that would advance
		// twice per interval.
		autoScrollHandler.removeMessages(0);
		autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollInterval);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing pending ticks stops the selection from advancing while detached.
		autoScrollHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {
		
	}
	
	public void setBanner(List<PressBanner> banners){
		// An empty or null list keeps the previous banners and adapter and only swaps which view
		// is visible.
		if(banners == null || banners.size() <= 0){
			bannerImage.setVisibility(View.VISIBLE);
			galleryParent.setVisibility(View.GONE);
			return;
		}

		this.banners = banners;
		pageControl.removeAllViews();
		bannerImage.setVisibility(View.GONE);
		galleryParent.setVisibility(View.VISIBLE);
		BannerAdapter adapter = new BannerAdapter(this.banners, getContext());
		gallery.setAdapter(adapter);
		gallery.setSelection(0);
		// Restarts the timer only when attached; otherwise onAttachedToWindow starts it.
		if(getWindowToken() != null){
			autoScrollHandler.removeMessages(0);
			autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollInterval);
		}
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The modulo maps any gallery position into the list, e.g. position 7 with 3
				// banners picks index 1.
				PressBanner banner = BannerView.this.banners.get(position % BannerView.this.banners.size());
				// Banners of type FAIL are ignored before any reporting.
				if(banner.getBannerType() == MXRConstant.BANNER_TYPE.FAIL){
					return;
				}
				AnalyticsTracker.getInstance(BannerView.this.getContext()).trackBannerButton(banner.getBannerID());
				String content = banner.getBannerContent();
				if(banner != null)
				{
                    // Both reports use the banner ID; Integer.parseInt throws
                    // NumberFormatException if that ID isn't a decimal integer.
                    String userIdStr= String.valueOf(DatabaseHelper.getInstance(BannerView.this.getContext()).getLoginUserId());
                    String[] str={UserDeviceStore.getInstance().getDeviceId(BannerView.this.getContext(),userIdStr),banner.getBannerID()};
		            DataServiceFacade.getInstance().reportBannerClick(str);
		            CollectionManager.getInstance().report(Integer.parseInt(banner.getBannerID()), 2,
							0, DatabaseHelper.getInstance(BannerView.this.getContext())
									.getLoginUserId(), "",-1, TimeFormatter.getInstance().format(System.currentTimeMillis()));
				}
				switch(banner.getBannerType()){
				case WEB:
				case UN_KNOW:
					// Inside a FragmentActivity the URL gets the version and user ID appended and
					// opens in MessagePushContentActivity; any other context shows the raw content
					// in a BannerWebDialog.
					if(getContext() instanceof FragmentActivity){
						String strUrl = UrlUtils.appendUserId((FragmentActivity)getContext(), UrlUtils.appendVersion((FragmentActivity)getContext(), content));
						/**
						 * 调用msg_id 信息
						 */
						String msgId ="'";
						try {
							// Takes the text after the first "para=" up to the next "&" or the
							// end, e.g. "?para=abc&x=1" gives "abc". Without "para=", msgId keeps
							// its initial value. Any exception keeps the
							// initial msgId.
							int paraIndex = strUrl.indexOf("para=");
							if(paraIndex != -1){
								String transUrlAfter = strUrl.substring(paraIndex + 5);
								int idxOf_Ampersand = transUrlAfter.indexOf("&"); // &从para后面数起的第一处下标
								int paraLength = idxOf_Ampersand == -1 ? transUrlAfter.length() : idxOf_Ampersand;// &没有就取整个字符串
								transUrlAfter = transUrlAfter.substring(0, paraLength);// 从para后面的字符开始 截取到该&处的字符串
								msgId = ResponseDecoder.decode(transUrlAfter);
							}
						} catch (Exception e) {
						}

						Intent intent=new Intent(getContext(),MessagePushContentActivity.class);
						intent.putExtra("mCurrentPage", 4);
						intent.putExtra("mTitleName", "详情");
						intent.putExtra("mMsgId", msgId);
						intent.putExtra("MessageUrl", strUrl);
						getContext().startActivity(intent);
					}else{
						BannerWebDialog dialog = new BannerWebDialog(BannerView.this.getContext(), content);
						dialog.show();
					}
					break;
				case QA:
					//在线考试
					if(AppUtils2.getInstance().checkNetworkAndLogin(getContext())){
						Intent intent = new Intent(getContext(), ExamActivity.class);
						intent.putExtra("qaId", Integer.parseInt(banner.getBannerContent()));
						getContext().startActivity(intent);
					}
					break;
				case SEARCH:
					Intent intent = new Intent(getContext(), SearchActivity.class);
					intent.putExtra("pressID", "-1");
					intent.putExtra("searchKey", content);
					getContext().startActivity(intent);
					break;
				case BANNER:
					// The host context must be a MainManageActivity or the cast fails; the content
					// is used as the book GUID, and empty content does nothing.
					if(!TextUtils.isEmpty(banner.getBannerContent())){
						StoreBook pdelStoreBook = new StoreBook();
						pdelStoreBook.setGUID(banner.getBannerContent());
						// 下载书籍
						((MainManageActivity)getContext()).downloadStoreBook(pdelStoreBook, 11);
					}
					break;
				case TOPIC:
					Intent intent1 = new Intent(getContext(), TopicPageActivity.class);
					intent1.putExtra("topicName", banner.getBannerContent());
					getContext().startActivity(intent1);
					break;
				case SPECIAL_TOPIC:
					Intent intent2=new Intent(getContext(),BooksActivity.class);
					// The content must parse as an int tag ID.
					intent2.putExtra("tagId", Integer.parseInt(content));
					intent2.putExtra("message_center_param","letter");
					intent2.putExtra("download_source_type", 6);
					getContext().startActivity(intent2);
					break;
				}
			}
		});
		// The indicator gets one page per banner.
		pageControl.bindGallery(gallery, banners.size());
	}
	
}
