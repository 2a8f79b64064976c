/*
 * Shows a single-book purchase dialog with a price, an icon for the currency and the user's
 * remaining balance. It also shows four alternative earning rows. newInstance stores the
 * arguments, onCreate reads them into inherited fields, and onCreateView binds the views,
 * registers click listeners and fills the texts. Because onCreate runs first, payType, price and
 * userMxz are set before requestUserInfo formats them.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookInfo;

/**
 * 单独的付费
 */
public class PaySingleDialog extends PayBaseDialog implements View.OnClickListener {

	private RelativeLayout purchaseLayout3;
	private ImageView payTypeIcon;
	private TextView priceText;

	/**
	 * The balance is passed as a float under remain_money. No activity_type is stored, and
	 * initPayData reads none, so purchaseMode is not set from the arguments here.
	 */
	public static PaySingleDialog newInstance(BookInfo bookInfo, int payType, int price, float money, boolean fromDeblocking) {
		PaySingleDialog dialog = new PaySingleDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("pay_type", payType);
		bundle.putInt("pay_price", price);
		bundle.putFloat("remain_money", money);
		bundle.putSerializable("bookInfo", bookInfo);
		bundle.putBoolean("is_external_unlock", fromDeblocking);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Most of these targets are fields of PayBaseDialog, shared with the other pay dialogs. The
	 * four way layouts each get this dialog as click listener, but only three way images are bound
	 * here. The base initViews(view) runs last, after these fields are filled.
	 */
	private void initViews3(View view) {
		payTypeIcon = (ImageView) view.findViewById(R.id.iv_pay_type);
		priceText = (TextView) view.findViewById(R.id.tv_price);
		balanceText = (TextView) view.findViewById(R.id.tv_remain_money);
		purchaseLayout3 = (RelativeLayout) view.findViewById(R.id.rl_purchase);
		mainActionText = (TextView) view.findViewById(R.id.tv_purchase_content);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
		hintText = (TextView) view.findViewById(R.id.no_enough_text);
		hintView = view.findViewById(R.id.no_enough_layout);
		wayTenLayout = (LinearLayout) view.findViewById(R.id.ll_sign);
		wayNineLayout = (LinearLayout) view.findViewById(R.id.ll_friends_share);
		waySevenLayout = (LinearLayout) view.findViewById(R.id.ll_moments_share);
		wayEightLayout = (LinearLayout) view.findViewById(R.id.ll_feedback);
		wayTenEarnText = (TextView) view.findViewById(R.id.tv_signin_count);
		wayNineEarnText = (TextView) view.findViewById(R.id.tv_share_friend_count);
		waySevenEarnText = (TextView) view.findViewById(R.id.tv_share_moments_count);
		wayEightEarnText = (TextView) view.findViewById(R.id.tv_feedback_count);
		wayTenDescText = (TextView) view.findViewById(R.id.tv_signin);
		wayNineDescText = (TextView) view.findViewById(R.id.tv_share_friend);
		waySevenDescText = (TextView) view.findViewById(R.id.tv_share_moments);
		wayEightDescText = (TextView) view.findViewById(R.id.tv_feedback);
		wayTenImage = (ImageView) view.findViewById(R.id.iv_signin);
		wayNineImage = (ImageView) view.findViewById(R.id.iv_share_friend);
		waySevenImage = (ImageView) view.findViewById(R.id.iv_share_moments);

		wayTenLayout.setOnClickListener(this);
		wayNineLayout.setOnClickListener(this);
		waySevenLayout.setOnClickListener(this);
		wayEightLayout.setOnClickListener(this);
		initViews(view);
	}

	/**
	 * A missing is_external_unlock key yields true. The float balance is kept as-is here and only
	 * truncated when it is displayed.
	 */
	private void initPayData() {
		Bundle bundle = getArguments();
		payType = bundle.getInt("pay_type");
		price = bundle.getInt("pay_price");
		userMxz = bundle.getFloat("remain_money");
		bookInfo = (BookInfo) bundle.getSerializable("bookInfo");
		fromDeblocking = bundle.getBoolean("is_external_unlock", true);
	}

	private void requestCoinPurchase() {
		purchaseLayout3.setOnClickListener(this);
	}

	/**
	 * refreshPayButton runs before the texts are set. payType 1 or 2 picks the icon and the
	 * balance string, while any other value leaves the icon, price and balance as the layout
	 * defines them. The balance is cast to int, which truncates it, so 12.9 shows as 12. Both
	 * currencies format the price with the same money_count string.
	 */
	private void requestUserInfo() {
		refreshPayButton();
		if (payType == 1) {
			payTypeIcon.setImageResource(R.drawable.mxb_small);
			balanceText.setText(getString(R.string.remain_coin, (int) userMxz));
			priceText.setText(getString(R.string.money_count, price));
		} else if (payType == 2) {
			payTypeIcon.setImageResource(R.drawable.mxz);
			balanceText.setText(getString(R.string.remain_mxz, (int) userMxz));
			priceText.setText(getString(R.string.money_count, price));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPayData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The result of super is ignored, and the dialog returns its own inflated layout.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dialog_pay_single_layout, container, false);
		initViews3(view);
		requestCoinPurchase();
		requestUserInfo();
		return view;
	}

}
