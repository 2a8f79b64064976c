/*
 * First-launch guide made of five pages in a ViewPager: three intro pages, an age picker and a
 * closing page. Page changes update a row of pagination dots. Swiping forward is locked on the age
 * page until SelectAgeFragment reports an age through onAgeUpdated. A hidden WebView loads a local
 * page whose script reports a compacted browser user-agent string back into the userAgent field.
 * At startup the app root directory is also prepared on a background thread.
 */
package com.syviria.dreambook.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.NavigationFragment1;
import com.syviria.dreambook.fragment.NavigationFragment2;
import com.syviria.dreambook.fragment.NavigationFragment3;
import com.syviria.dreambook.fragment.NavigationFragment4;
import com.syviria.dreambook.fragment.SelectAgeFragment;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.widget.CanotSlidingViewpager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎页，对应第一次启动时候的切换页面
 */
public class NavigationActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View
		.OnClickListener, SelectAgeFragment.SelectAgeCallback, CanotSlidingViewpager
		.OnScrolledListener {
	/**
	 * With five pages, a limit of 5 keeps every page alive offscreen instead of recreating them on
	 * swipe.
	 */
	private final int pageLimit = 5;

	private int currentPage = 0;

	private boolean destroyed = false;

	private boolean enabled = true;

	/**
	 * viewpager切换页面
	 */
	private CanotSlidingViewpager viewPager;

	private List<Fragment> fragments;

	/**
	 * Stays 0 until onAgeUpdated stores a chosen age. While it is 0, page 3 locks swiping.
	 */
	private int ageSelection=0;

	private LinearLayout dotLayout;

	/**
	 * 添加fragment都在这里了
	 */
	@SuppressLint("InflateParams")
	private void initViewPager() {
		viewPager = (CanotSlidingViewpager) findViewById(R.id.viewpager);
		viewPager.addOnPageChangeListener(this);
		dotLayout = (LinearLayout) findViewById(R.id.ll_dot);
		viewPager.setOffscreenPageLimit(pageLimit);

		fragments = new ArrayList<Fragment>();
		fragments.add(new NavigationFragment1());
		fragments.add(new NavigationFragment2());
		fragments.add(new NavigationFragment3());
		// Sits at index 3, which is the position onPageSelected checks when locking the pager.
		fragments.add(new SelectAgeFragment());
		fragments.add(new NavigationFragment4());

		PageAdapter adapter = new PageAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.setOnScrolledListener(this);
		initWebView();
	}

	class PageAdapter extends FragmentStatePagerAdapter {

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

	}

	private void updateDots(int index) {
		// Only indexes 0 to 4 match the five dots. Re-selecting the current page changes nothing.
		if (index < 0 || index > 4) {
			return;
		}
		if (this.currentPage == index) {
			return;
		}
		// Moving from page 1 to page 2, for example, widens dot 2 and sets it selected, then
		// narrows dot 1 back to the plain style.
		if (dotLayout.getChildAt(index) instanceof ImageView) {
			dotLayout.getChildAt(index).setBackgroundResource(R.drawable.pagination_dot_selected);
			dotLayout.getChildAt(index).getLayoutParams().width = (int) getResources().getDimension
					(R.dimen.login_register_15);
			dotLayout.getChildAt(currentPage).setBackgroundResource(R.drawable.pagination_dot);
			dotLayout.getChildAt(currentPage).getLayoutParams().width = (int) getResources()
					.getDimension(R.dimen.login_register_065);
		}
		this.currentPage = index;
	}

	private WebView webView;
	public String userAgent;

	private void initWebView() {
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsShareBridge(), "androidShare");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The script strips every space from the user agent and keeps text up to and
				// including the last ")". For example, "Mozilla/5.0 (Linux; Android) AppleWebKit"
				// becomes "Mozilla/5.0(Linux;Android)", which is passed to jsMethod.
				String javascript = "javascript:" + "var userAgent = navigator.userAgent.replace(/ /g, \"\");" +
						"var unique = userAgent.substring(0, userAgent.lastIndexOf(\")\") + 1);" +
						"window.androidShare.jsMethod(unique)";
				webView.loadUrl(javascript);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Links are loaded inside this WebView instead of being handed to another app.
				view.loadUrl(url);
				return true;
			}

		});
		webView.loadUrl("file:///android_asset/404.html");
	}

	public class JsShareBridge {
		@JavascriptInterface
		public void jsMethod(String s) {
			// Called from the page's JavaScript, not on the UI thread. It is the only place
			// userAgent is set.
			userAgent = s;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_navigation_layout);
		initViewPager();
		currentPage = 0;
		// Directory setup runs off the UI thread so first-launch disk work does not hold up page
		// rendering.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtils.prepareDirectory(MXRConstant.APP_ROOT_PATH);

			}
		}).start();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		updateDots(position);

		// Landing on the age page with no age yet disables swiping. Every other page, or an
		// already chosen age, re-enables it.
		if(position==3 && this.ageSelection==0)
			viewPager.setScrollble(false);
		else
			viewPager.setScrollble(true);
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onGradeClicked() {

	}

	@Override
	public void onAgeUpdated(int age) {
		// Swiping is re-enabled before advancing. If age is 0, ageSelection stays 0, so going back
		// to page 3 locks it again.
		viewPager.setScrollble(true);
		viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
		this.ageSelection=age;
	}

	@Override
	protected void onPause() {
		// The analytics session is paired with onResume, so each resume has a matching pause.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
