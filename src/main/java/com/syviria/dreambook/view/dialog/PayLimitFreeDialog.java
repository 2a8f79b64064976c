/*
 * Shows a dialog for a book offered free for a limited time, with its normal price struck through
 * and a purchase row. newInstance packs the arguments into a Bundle, and onCreate copies them into
 * fields inherited from PayBaseDialog. onCreateView then inflates the layout, binds the views,
 * hooks up the purchase row and formats the price. onCreate always runs before onCreateView, so
 * payType and price are already set when the price text is built.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookInfo;

/**
 * 限制免费的dialog
 */
public class PayLimitFreeDialog extends PayBaseDialog implements View.OnClickListener {

	private RelativeLayout purchaseLayout2;
	private TextView priceView;

	/**
	 * Each value is stored under a string key that initPayData must read back with exactly the
	 * same spelling, or the field silently gets its default.
	 */
	public static PayLimitFreeDialog newInstance(BookInfo bookInfo, int payType, int price, int purchaseMode, boolean fromDeblocking) {
		PayLimitFreeDialog dialog = new PayLimitFreeDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("pay_type", payType);
		bundle.putInt("pay_price", price);
		bundle.putSerializable("bookInfo", bookInfo);
		bundle.putInt("activity_type", purchaseMode);
		bundle.putBoolean("is_external_unlock", fromDeblocking);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * The subclass-only views and the inherited progressBar are bound before the shared
	 * initViews(view) call, so they are already set when it runs.
	 */
	private void initViews2(View view) {
		priceView = (TextView) view.findViewById(R.id.tv_price);
		purchaseLayout2 = (RelativeLayout) view.findViewById(R.id.rl_purchase);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
		initViews(view);
	}

	/**
	 * Arguments exist only when the dialog was built through newInstance. A missing
	 * is_external_unlock key gives true, while missing int keys give 0, which requestUserInfo
	 * treats as "hide the price".
	 */
	private void initPayData() {
		Bundle bundle = getArguments();
		payType = bundle.getInt("pay_type");
		price = bundle.getInt("pay_price");
		bookInfo = (BookInfo) bundle.getSerializable("bookInfo");
		purchaseMode = bundle.getInt("activity_type");
		fromDeblocking = bundle.getBoolean("is_external_unlock", true);
	}

	/**
	 * This only registers the dialog as the row's listener, so purchase clicks reach this dialog's
	 * onClick.
	 */
	private void requestCoinPurchase() {
		purchaseLayout2.setOnClickListener(this);
	}

	/**
	 * A payType of 1 picks the mxb_count format and 2 picks mxz_count, and any other value hides
	 * the price view. The strikethrough span runs from 0 to the full formatted length, so the
	 * whole string is struck. For example, price 30 is formatted into the chosen string and every
	 * character is crossed out.
	 */
	private void requestUserInfo() {
		if (payType == 1) {
			SpannableString spanText = new SpannableString(getString(R.string.mxb_count, price));
			spanText.setSpan(new StrikethroughSpan(), 0, getString(R.string.mxb_count, price).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			priceView.setText(spanText);
		} else if (payType == 2) {
			SpannableString spanText = new SpannableString(getString(R.string.mxz_count, price));
			spanText.setSpan(new StrikethroughSpan(), 0, getString(R.string.mxz_count, price).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			priceView.setText(spanText);
		} else {
			priceView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPayData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view built by super is discarded, and this dialog's own inflated layout is returned
		// instead.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dialog_limit_free_layout, container, false);
		initViews2(view);
		requestCoinPurchase();
		requestUserInfo();
		return view;
	}
}
