/*
 * Opens PaySingleDialog with the same arguments as MxbUnlockMode. Only the
 * BookPurchase.MxzPurchase marker interface separates the two modes.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PaySingleDialog;

/**
 * The book can only be bought with diamonds (mxz) at its normal price.
 */
public class MxzUnlockMode extends PurchaseMode implements BookPurchase.MxzPurchase {

    @Override
    public void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isFromRead) {
        PaySingleDialog payDialog = PaySingleDialog.newInstance(bookInfo, getNormalPriceType(),
                getNormalPrice(), getRemainMoneyPrice(), isFromRead);
        // The tag is the same as in the coin mode, so only one such dialog is found under it at a
        // time.
        payDialog.show(activity.getSupportFragmentManager(), "PaySingleDialog");
    }
}
