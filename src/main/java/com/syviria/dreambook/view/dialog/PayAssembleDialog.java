/*
 * Builds the payment dialog that offers both buying at the regular price and unlocking by
 * activation, on top of the fields of PayBaseDialog. newInstance packs the book, pay type, price,
 * balance, activation type and unlock origin into arguments. onCreate reads them back into the
 * inherited fields. onCreateView inflates the layout, binds every view and then shows the price.
 * The four earning entries and both action areas send their clicks to this dialog as listener.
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
 * Pay at the normal price or unlock with an activation code: both buttons show.
 */
public class PayAssembleDialog extends PayBaseDialog implements View.OnClickListener {

	private RelativeLayout buyLayout;
	private ImageView payTypeIcon;
	private TextView priceText;

	/**
	 * These keys must match the ones initPayData reads. price is an int amount and money is the
	 * user's balance as a float.
	 */
	public static PayAssembleDialog newInstance(BookInfo bookInfo, int payType, int price, float money, int activationType, boolean fromDeblocking) {
		PayAssembleDialog dialog = new PayAssembleDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("pay_type", payType);
		bundle.putInt("pay_price", price);
		bundle.putFloat("remain_money", money);
		bundle.putInt("activationType", activationType);
		bundle.putSerializable("bookInfo", bookInfo);
		bundle.putBoolean("is_external_unlock", fromDeblocking);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Apart from the three fields declared here, every view assigned below is a PayBaseDialog
	 * field. initViews is called last, so it runs only after all of them are set.
	 */
	private void initAssembleViews(View view) {
		payTypeIcon = (ImageView) view.findViewById(R.id.iv_pay_type);
		priceText = (TextView) view.findViewById(R.id.tv_price);
		// This dialog shows no discount, so the old price stays hidden.
		view.findViewById(R.id.tv_old_price).setVisibility(View.GONE);
		balanceText = (TextView) view.findViewById(R.id.tv_remain_money);
		buyLayout = (RelativeLayout) view.findViewById(R.id.rl_purchase);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
		purchaseLayout = (RelativeLayout) view.findViewById(R.id.rl_activate);
		mainActionText = (TextView) view.findViewById(R.id.tv_purchase_content);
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
		buyLayout.setOnClickListener(this);
		purchaseLayout.setOnClickListener(this);
		initViews(view);
	}

	private void initPayData() {
		Bundle bundle = getArguments();
		payType = bundle.getInt("pay_type");
		price = bundle.getInt("pay_price");
		userMxz = bundle.getFloat("remain_money");
		// A missing activationType reads as -1 and a missing unlock flag reads as true.
		activateType = bundle.getInt("activationType", -1);
		bookInfo = (BookInfo) bundle.getSerializable("bookInfo");
		fromDeblocking = bundle.getBoolean("is_external_unlock", true);
	}

	private void showPrice() {
		refreshPayButton();
		buyLayout.setVisibility(View.VISIBLE);
		purchaseLayout.setVisibility(View.VISIBLE);
		// Pay type 1 shows the mxb icon and coin balance, and 2 shows the mxz icon and balance.
		// Any other value leaves the layout's own icon and balance text. The balance is cast to
		// int, so 12.7 shows as 12.
		if (payType == 1) {
			payTypeIcon.setImageResource(R.drawable.mxb_small);
			balanceText.setText(getString(R.string.remain_coin, (int) userMxz));
		} else if (payType == 2) {
			payTypeIcon.setImageResource(R.drawable.mxz);
			balanceText.setText(getString(R.string.remain_mxz, (int) userMxz));
		}
		priceText.setText(getString(R.string.money_count, price));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are read here, before onCreateView, because showPrice depends on payType,
		// price and userMxz.
		initPayData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view the superclass builds is not returned; this dialog's own layout is.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dialog_special_price_layout, container, false);
		// Views must be bound before showPrice writes into them.
		initAssembleViews(view);
		showPrice();
		return view;
	}
}
