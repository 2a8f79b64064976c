/*
 * Unlocks a book by opening PayAssembleDialog. It passes the normal price and its type,
 * getRemainMoneyPrice and the activation type. Unlike the sale dialog, it receives no discount
 * price and no isPayMoney or isPayActivationCode flags.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PayAssembleDialog;

/**
 * The book can be bought with diamonds (mxz) or unlocked with an activation code.
 */
public class MxzCodeUnlockMode extends PurchaseMode implements BookPurchase.ActivateCodePurchase,
        BookPurchase.MxzPurchase {

    @Override
    public void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isFromRead) {
        // isFromRead is passed through unchanged, so the dialog knows whether the unlock began in
        // the reader.
        PayAssembleDialog payAssembleDialog = PayAssembleDialog.newInstance(bookInfo,
                getNormalPriceType(), getNormalPrice(),
                getRemainMoneyPrice(), getActivationType(), isFromRead);
        payAssembleDialog.show(activity.getSupportFragmentManager(), "PayAssembleDialog");
    }
}
