/*
 * Shows a special-price purchase dialog with the discounted price, the struck-through normal price
 * and the user's balance. It has two action rows, a purchase row and an activation row.
 * newInstance stores eleven arguments, onCreate maps them onto inherited fields, and onCreateView
 * binds the views and then decides visibility and text. Which rows appear depends on two boolean
 * flags and, in one case, on bookInfo.isFreeByScan(), so bookInfo must be present.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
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
 * 特价封装的dialog
 */
public class PaySpecialSaleDialog extends PayBaseDialog implements View.OnClickListener {

	private RelativeLayout purchaseLayout4;

	private ImageView payTypeIcon;
	private TextView priceText;
	private TextView oldPriceText;

	/**
	 * The float moeny is stored under remain_money, and discountPrice and normalPrice go to
	 * pay_price and old_pay_price.
	 */
	public static PaySpecialSaleDialog newInstance(BookInfo bookInfo, int payType, int oldPayType, int discountPrice, int normalPrice, float moeny, int activationType, boolean isPayMoney, boolean isPayActivationCode, boolean fromDeblocking, int purchaseMode) {
		PaySpecialSaleDialog dialog = new PaySpecialSaleDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("pay_type", payType);
		bundle.putInt("old_pay_type", oldPayType);
		bundle.putInt("pay_price", discountPrice);
		bundle.putInt("old_pay_price", normalPrice);
		bundle.putFloat("remain_money", moeny);
		bundle.putInt("activationType", activationType);
		bundle.putBoolean("is_pay_money", isPayMoney);
		bundle.putBoolean("is_pay_activationCode", isPayActivationCode);
		bundle.putSerializable("bookInfo", bookInfo);
		bundle.putBoolean("is_external_unlock", fromDeblocking);
		bundle.putInt("activity_type", purchaseMode);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Two rows are bound here. purchaseLayout4 is the rl_purchase row, and the inherited
	 * purchaseLayout is the rl_activate row, which is then treated as the activation option.
	 */
	private void initViews4(View view) {
		payTypeIcon = (ImageView) view.findViewById(R.id.iv_pay_type);
		priceText = (TextView) view.findViewById(R.id.tv_price);
		oldPriceText = (TextView) view.findViewById(R.id.tv_old_price);
		balanceText = (TextView) view.findViewById(R.id.tv_remain_money);
		purchaseLayout4 = (RelativeLayout) view.findViewById(R.id.rl_purchase);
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
		initViews(view);
	}

	/**
	 * Defaults for missing keys are activationType -1, both flags false, is_external_unlock true
	 * and activity_type -1. The old pay type is held in mxzBalanceLimit and the normal price in
	 * unusedCounter, which requestUserInfo later reads for the struck-through text.
	 */
	private void initPayData() {
		Bundle bundle = getArguments();
		payType = bundle.getInt("pay_type");
		mxzBalanceLimit = bundle.getInt("old_pay_type");
		price = bundle.getInt("pay_price");
		unusedCounter = bundle.getInt("old_pay_price");
		userMxz = bundle.getFloat("remain_money");
		activateType = bundle.getInt("activationType", -1);
		unlockFlagF = bundle.getBoolean("is_pay_money", false);
		unlockFlagG = bundle.getBoolean("is_pay_activationCode", false);
		fromDeblocking = bundle.getBoolean("is_external_unlock", true);
		bookInfo = (BookInfo) bundle.getSerializable("bookInfo");
		purchaseMode = bundle.getInt("activity_type", -1);
	}

	/**
	 * Both rows send their clicks to this dialog's onClick.
	 */
	private void requestCoinPurchase() {
		purchaseLayout4.setOnClickListener(this);
		purchaseLayout.setOnClickListener(this);
	}

	private void requestUserInfo() {
		refreshPayButton();

		// Visibility works as follows. When both flags are set, both rows show. When only
		// unlockFlagF is set, the purchase row shows, and the activation row shows only if
		// bookInfo.isFreeByScan() is true. When only unlockFlagG is set, only the activation row
		// shows. When neither flag is set, no branch runs and the rows keep their layout
		// visibility.
		if (unlockFlagF && unlockFlagG) {
			purchaseLayout4.setVisibility(View.VISIBLE);
			purchaseLayout.setVisibility(View.VISIBLE);
		} else {
			if (unlockFlagF && !unlockFlagG) {
				if (!bookInfo.isFreeByScan()) {
					purchaseLayout4.setVisibility(View.VISIBLE);
					purchaseLayout.setVisibility(View.GONE);
				} else {
					purchaseLayout4.setVisibility(View.VISIBLE);
					purchaseLayout.setVisibility(View.VISIBLE);

				}
			} else if (!unlockFlagF && unlockFlagG) {

				purchaseLayout4.setVisibility(View.GONE);
				purchaseLayout.setVisibility(View.VISIBLE);
			}
		}

		// payType 1 or 2 picks the icon and the balance string, and the balance is truncated to
		// int. Any other value leaves these views unchanged.
		if (payType == 1) {
			payTypeIcon.setImageResource(R.drawable.mxb_small);
			priceText.setText(getString(R.string.money_count, price));
			balanceText.setText(getString(R.string.current_remain_mxb, (int) userMxz));
		} else if (payType == 2) {
			payTypeIcon.setImageResource(R.drawable.mxz);
			priceText.setText(getString(R.string.money_count, price));
			balanceText.setText(getString(R.string.current_remain_mxz, (int) userMxz));
		}
		// A purchaseMode of 2 hides the old price whatever the old pay type is. Otherwise old type
		// 1 or 2 picks mxb_gone or mxz_gone, and anything else hides the view. For example, old
		// type 2 with a normal price of 50 formats mxz_gone with 50 and strikes through the whole
		// string.
		if (purchaseMode == 2) {
			oldPriceText.setVisibility(View.GONE);
		} else {
			if (mxzBalanceLimit == 1) {
				SpannableString spanText = new SpannableString(getString(R.string.mxb_gone, unusedCounter));
				spanText.setSpan(new StrikethroughSpan(), 0, getString(R.string.mxb_gone, unusedCounter).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				oldPriceText.setText(spanText);
			} else if (mxzBalanceLimit == 2) {
				SpannableString spanText = new SpannableString(getString(R.string.mxz_gone, unusedCounter));
				spanText.setSpan(new StrikethroughSpan(), 0, getString(R.string.mxz_gone, unusedCounter).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				oldPriceText.setText(spanText);
			} else {
				oldPriceText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPayData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view returned by super is discarded in favour of the special-price layout.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dialog_special_price_layout, container, false);
		initViews4(view);
		requestCoinPurchase();
		requestUserInfo();
		return view;
	}
}
