/*
 * Opens PaySpecialSaleDialog with exactly the same arguments as SpecialMxbUnlockMode. Only the
 * BookPurchase.MxzPurchase marker interface differs.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PaySpecialSaleDialog;

/**
 * A sale book that can only be bought with diamonds (mxz), at the discount price.
 */
public class SpecialMxzUnlockMode extends PurchaseMode implements BookPurchase.MxzPurchase {

    @Override
    public void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isFromRead) {
        // The discount price is shown as the price to pay, and the normal price is passed beside
        // it for comparison.
        PaySpecialSaleDialog payDialog = PaySpecialSaleDialog.
                newInstance(bookInfo, getDiscountPriceType(), getNormalPriceType(),
                        getDiscountPrice(), getNormalPrice(),
                        getRemainMoneyPrice(), getActivationType(), isPayMoney(),
                        isPayActivationCode(), isFromRead, getActivityType());
        payDialog.show(activity.getSupportFragmentManager(), "PaySpecialSaleDialog");
    }
}
