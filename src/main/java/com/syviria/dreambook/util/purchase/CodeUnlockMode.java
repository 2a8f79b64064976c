package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PaySpecialSaleDialog;

/**
 * The book can only be unlocked with an activation code: the pay dialog shows the activate button
 * alone (activity type 2 hides the struck-through price).
 */
public class CodeUnlockMode extends PurchaseMode implements BookPurchase.ActivateCodePurchase {

    @Override
    public void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isFromRead) {
        PaySpecialSaleDialog payDialog = PaySpecialSaleDialog.
                newInstance(bookInfo, getNormalPriceType(), getNormalPriceType(),
                        getNormalPrice(), getNormalPrice(),
                        getRemainMoneyPrice(), getActivationType(), isPayMoney(),
                        isPayActivationCode(), isFromRead, 2);
        payDialog.show(activity.getSupportFragmentManager(), "PaySpecialSaleDialog");
    }
}
