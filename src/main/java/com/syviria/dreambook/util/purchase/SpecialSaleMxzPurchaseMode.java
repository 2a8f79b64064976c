/*
 * Unlocks a special-sale book paid by activation code or Mxz by showing PaySpecialSaleDialog with
 * a sale price and type beside the normal ones, plus the remaining-money price, activation type,
 * payment flags and activity type.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BookPurchase;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.view.dialog.PaySpecialSaleDialog;

/**
 * 特价书的购买模式
 * （特价，普通价，Mxz 购买或联合购买）
 */
public class SpecialSaleMxzPurchaseMode extends PurchaseMode implements BookPurchase.ActivateCodePurchase,
        BookPurchase.MxzPurchase {

    /**
     * Stays false until setDiscounted(true) is called, and is read only when unlock runs.
     */
    private boolean discounted;  // 为 true 时按原价购买

    public void setDiscounted(boolean discounted) {
        this.discounted = discounted;
    }

    @Override
    public void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isFromRead) {
        PaySpecialSaleDialog payDialog = null;
        // When true, both price slots receive the normal type and price, so no sale price is
        // offered; when false, the discount type and price fill the first slot and the normal ones
        // the second.
        if(discounted){
            payDialog = PaySpecialSaleDialog.
                    newInstance(bookInfo, getNormalPriceType(), getNormalPriceType(),
                            getNormalPrice(), getNormalPrice(),
                            getRemainMoneyPrice(), getActivationType(), isPayMoney(),
                            isPayActivationCode(), isFromRead, getActivityType());
        } else {
            payDialog = PaySpecialSaleDialog.
                    newInstance(bookInfo, getDiscountPriceType(), getNormalPriceType(),
                            getDiscountPrice(),getNormalPrice(),
                            getRemainMoneyPrice(), getActivationType(), isPayMoney(),
                            isPayActivationCode(),  isFromRead, getActivityType());
        }
        payDialog.show(activity.getSupportFragmentManager(), "PaySpecialSaleDialog");
    }
}
