/*
 * Unlocks a limited-free book by showing PayLimitFreeDialog with the normal price, its type and
 * the activity type; no remaining-money price or activation type is passed.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PayLimitFreeDialog;

/**
 * 限免的购买模式
 */
public class LimitFreePurchaseMode extends PurchaseMode {

    @Override
    public void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isFromRead) {
        PayLimitFreeDialog payLimitFreeDialog = PayLimitFreeDialog.newInstance(bookInfo,
                getNormalPriceType(), getNormalPrice(), getActivityType(), isFromRead);
        payLimitFreeDialog.show(activity.getSupportFragmentManager(), "PayLimitFreeDialog");
    }
}
