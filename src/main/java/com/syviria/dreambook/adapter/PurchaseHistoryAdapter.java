/*
 * Lists purchased books in a RecyclerView, with an optional footer row after the last book that
 * shows one of two indicator groups. Each book row shows title, size in megabytes, publisher,
 * description, a download-state control and an icon for how the book was unlocked. Taps on the
 * download control are handled here: after a 500 ms debounce the row position is read back from
 * the control's tag and a BookDownloader is started for that book. Taps elsewhere on the row go to
 * the listener given to the constructor.
 */
package com.syviria.dreambook.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.purchase.BookDownloader;
import com.syviria.dreambook.view.widget.CircleProgress;

import java.util.List;

public class PurchaseHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

	private PurchaseItemClickListener itemClickListener;

	private AppCompatActivity activity;

	private List<PurchaseBook> books;

	/**
	 * When true, getItemCount adds one slot after the books for the footer.
	 */
	private boolean showFooter;

	/**
	 * Decides which of the two footer groups is visible when the footer is bound.
	 */
	private boolean isLoading = false;

	/**
	 * 防止500毫秒内多次点击
	 */
	private long lastClickTime;

	public PurchaseHistoryAdapter(AppCompatActivity activity, List<PurchaseBook> books, PurchaseItemClickListener itemClickListener) {
		this.activity = activity;
		this.books = books;
		this.itemClickListener = itemClickListener;
	}

	public void setShowFooter(boolean showFooter) {
		this.showFooter = showFooter;
	}

	@Override
	public int getItemCount() {
		return showFooter ? (books.size() + 1) : books.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The footer always sits at index books.size(), one past the last book; that index is only
		// counted when showFooter is set.
		if (position == books.size()) {
			// 底部布局
			return 1;
		}
		// 列表布局
		return 0;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		if (holder instanceof PurchaseViewHolder) {
			PurchaseViewHolder viewHolder = (PurchaseViewHolder) holder;

			PurchaseBook book = books.get(position);
			viewHolder.titleView.setText(AppUtils.getInstance().trimParentheses(book.getBookName()));
			double bookSize = book.getBookSize();
			// Sizes are stored in bytes and shown in units of 1024 squared bytes to two decimals:
			// 5,242,880 gives 5.00MB. The default locale picks the decimal separator.
			String size = String.format("%.2f", bookSize / Math.pow(1024, 2)) + "MB";
			viewHolder.sizeView.setText(size);
			viewHolder.publisherView.setText(book.getPublisherName());

			// Every bind sets the description, so a recycled holder never keeps the previous
			// book's text.
			if (!TextUtils.isEmpty(book.getBookDesc())) {
				viewHolder.descView.setText(book.getBookDesc());
			} else {
				viewHolder.descView.setText("");
			}

			// Load states -1 and 4 share one display, and state 2 shows the download percentage
			// instead of a fixed state.
			switch (book.getLoadState()) {
				case -1:
				case 4:
					viewHolder.downloadProgress.setStateType(-1);
					break;

				case 0:
					viewHolder.downloadProgress.setStateType(0);
					break;

				case 1:
					viewHolder.downloadProgress.setStateType(1);
					break;

				case 2:
					viewHolder.downloadProgress.setProgress(book.getDownloadPercent());
					break;

				case 3:
					viewHolder.downloadProgress.setStateType(3);
					break;
			}

			// 购买方式
			switch (book.getUnlockType()) {
				// Unlock types 0 and 3 share one icon and hide the remaining-times count; types 1,
				// 2 and 4 each show their own icon plus that count.
				case 0:
				case 3:
					viewHolder.surplusView.setVisibility(View.GONE);

					viewHolder.buyWayView.setImageResource(R.drawable.buy_free_way);
					break;
				case 1:
					viewHolder.buyWayView.setImageResource(R.drawable.buy_mxb);
					viewHolder.surplusView.setVisibility(View.VISIBLE);
					viewHolder.surplusView.setText(activity.getResources().getString(R.string.surplus_times, book.getSurplusUnlockTimes()));
					break;
				case 2:
					viewHolder.buyWayView.setImageResource(R.drawable.buy_lock_times);
					viewHolder.surplusView.setVisibility(View.VISIBLE);
					viewHolder.surplusView.setText(activity.getResources().getString(R.string.surplus_times, book.getSurplusUnlockTimes()));
					break;
				case 4:
					viewHolder.buyWayView.setImageResource(R.drawable.buy_mxz);
					viewHolder.surplusView.setVisibility(View.VISIBLE);
					viewHolder.surplusView.setText(activity.getResources().getString(R.string.surplus_times, book.getSurplusUnlockTimes()));
					break;
			}

			// The adapter handles the control's clicks itself; the tag carries the position bound
			// here so onClick can find the book.
			viewHolder.downloadProgress.setOnClickListener(this);
			viewHolder.downloadProgress.setTag(position);

			ImageLoader.getInstance().loadImage(book.getCoverImagePath(), viewHolder.coverView);
		} else {
			FooterViewHolder footerHolder = (FooterViewHolder) holder;
			if (isLoading) {
				footerHolder.loadingView.setVisibility(View.GONE);
				footerHolder.noMoreView.setVisibility(View.VISIBLE);
			} else {
				footerHolder.loadingView.setVisibility(View.VISIBLE);
				footerHolder.noMoreView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// A tap that comes less than 500 ms after the last accepted one is dropped without
		// updating the timestamp.
		if (System.currentTimeMillis() - lastClickTime < 500) {
			return;
		}
		lastClickTime = System.currentTimeMillis();

		switch (view.getId()) {
			case R.id.cp_download_state:
				// The tag was stored as an Integer in onBindViewHolder and is parsed back from its
				// string form.
				int index = Integer.parseInt(view.getTag().toString());
				PurchaseBook book = books.get(index);
				if (book == null) {
					return;
				}
				BookDownloader downloader = new BookDownloader(activity, book);
				downloader.handleLoadState(2);
				break;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Type 1 comes from getItemViewType for the footer slot; its layout params are set by hand
		// because the view is inflated without a parent.
		if (viewType == 1) {
			View view = LayoutInflater.from(activity).inflate(R.layout.search_foot_item, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			FooterViewHolder holder = new FooterViewHolder(view);
			return holder;
		}

		View view = LayoutInflater.from(activity).inflate(R.layout.purchase_history_listview_item, null);
		PurchaseViewHolder holder = new PurchaseViewHolder(view);
		return holder;
	}

	class FooterViewHolder extends RecyclerView.ViewHolder {

		public ViewGroup loadingView;

		public ViewGroup noMoreView;

		public FooterViewHolder(View view) {
			super(view);
			loadingView = (ViewGroup) view.findViewById(R.id.rl_loading);
			noMoreView = (ViewGroup) view.findViewById(R.id.rl_noMore);
		}
	}

	public class PurchaseViewHolder extends RecyclerView.ViewHolder {

		private ImageView coverView = null;

		private TextView titleView = null;

		private TextView sizeView = null;

		private TextView publisherView = null;

		private TextView descView = null;

		private ImageView buyWayView = null;

		private CircleProgress downloadProgress = null;

		private TextView surplusView = null;

		public PurchaseViewHolder(View view) {
			super(view);

			coverView = (ImageView) view.findViewById(R.id.scan_book_icon);
			titleView = (TextView) view.findViewById(R.id.scan_book_title);
			sizeView = (TextView) view.findViewById(R.id.scan_book_size);
			publisherView = (TextView) view.findViewById(R.id.scan_book_press);
			descView = (TextView) view.findViewById(R.id.scan_book_desc);
			buyWayView = (ImageView) view.findViewById(R.id.iv_buy_way);
			coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			downloadProgress = (CircleProgress) view.findViewById(R.id.cp_download_state);
			surplusView = (TextView) view.findViewById(R.id.tv_surplus);
			// Row clicks report getAdapterPosition, which reflects pending changes and is
			// RecyclerView.NO_POSITION (-1) while the row is being removed.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					itemClickListener.onItemClick(view, getAdapterPosition());

				}
			});
		}
	}

	public interface PurchaseItemClickListener {

		/**
		 * Receives the tapped row view and its adapter position.
		 */
		void onItemClick(View view, int index);
	}
}
