/*
 * Unlocks a book by showing a dialog that offers both activation-code and Mxb payment, passing on
 * the normal price and its type, the remaining-money price and the activation type held by this
 * mode.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PayAssembleDialog;

/**
 * 组装模式的购买模式(可以猫币购买,可以仅使用激活码购买)
 */
public class AssemblePurchaseMode extends PurchaseMode implements BookPurchase.ActivateCodePurchase,
        BookPurchase.MxbPurchase{

    /**
     * Only builds and shows the dialog; the payment itself is carried out there.
     */
    @Override
    public void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isFromRead) {
        PayAssembleDialog payAssembleDialog = PayAssembleDialog.newInstance(bookInfo,
                getNormalPriceType() , getNormalPrice(),
                getRemainMoneyPrice(), getActivationType(), isFromRead);
        payAssembleDialog.show(activity.getSupportFragmentManager(), "PayAssembleDialog");
    }
}
