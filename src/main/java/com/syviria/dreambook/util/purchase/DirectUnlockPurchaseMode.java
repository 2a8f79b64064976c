/*
 * Unlocks a book without any dialog by buying it straight through BookPurchaser, then reports the
 * result on the EventBus as BusBookUnlocked, with code 0 on success and 1 on failure.
 */
package com.syviria.dreambook.util.purchase;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.BusBookUnlocked;
import com.syviria.dreambook.model.PurchaseMode;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookPurchaser;
import com.syviria.dreambook.util.account.BookActivationStore;

/**
 * 直接解锁的购买模式
 */
public class DirectUnlockPurchaseMode extends PurchaseMode implements BookPurchaser.PurchaseCallback {

    /**
     * Both fields keep the values from the last unlock call for the callbacks; a second unlock
     * before a callback replaces them.
     */
    protected FragmentActivity activity;
    private BookInfo bookInfo;

    @Override
    public void unlock(BookInfo bookInfo, FragmentActivity activity, boolean isFromRead) {
        this.activity = activity;
        this.bookInfo = bookInfo;
        BookPurchaser.purchaseBook(bookInfo.getGUID(), this, false);
    }

    @Override
    public void onPurchaseFailure() {
        EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 1));
    }

    @Override
    public void onPurchaseDone() {
        // The activation is stored before the event is posted, so subscribers reacting to code 0
        // find the book already saved.
        BookActivationStore.getInstance().saveBook(activity, BookConverter.convert(bookInfo));
        EventBus.getInstance().post(new BusBookUnlocked(bookInfo, 0));
    }
}
