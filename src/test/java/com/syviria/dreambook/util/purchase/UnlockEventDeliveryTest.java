package com.syviria.dreambook.util.purchase;

import static com.syviria.dreambook.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.server.StandInServer;
import com.syviria.dreambook.util.BookPurchaseManager;
import com.syviria.dreambook.util.account.BookActivationStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A free book's unlock (BookPurchaseManager's rule → DirectUnlockPurchaseMode → PURCHASE_BOOK):
 * the server's yes reaches BusEventDispatcher's success path (canHandleUnlock) and stores the
 * activation; a refusal takes the cancel path (onBookUnlocked) and stores nothing. A price-free
 * book that has activation codes is not free: it gets a pay dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockEventDeliveryTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void onlyTheServersYesUnlocks() throws Exception {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The app's database outlives a test (DatabaseHelper is a singleton): start with no unlocked book.
        BookActivationStore.getInstance().reset(activity);
        final List<String> unlocked = new ArrayList<>();
        final List<String> cancelled = new ArrayList<>();
        BusEventDispatcher.BookListener listener = new BusEventDispatcher.BookListener() {
            @Override
            public boolean canHandleUnlock(BookInfo book) {
                unlocked.add(book.getGUID());
                return true;
            }

            @Override
            public void onBookUnlocked(BookInfo book) {
                cancelled.add(book.getGUID());
            }

            @Override
            public void onBookLocked(BookInfo book) {
            }
        };
        BusEventDispatcher.getInstance().setBookListener(listener);

        // Free by the rule: no price, no activation code, no sale.
        new BookPurchaseManager(activity, book("B0000000-0000-0000-0000-000000000001"), true).requestPurchaseMode();
        assertTrue(waitFor(() -> unlocked.size() == 1));
        assertTrue(BookActivationStore.getInstance().isActivated(activity, "B0000000-0000-0000-0000-000000000001"));

        // No price, but it has activation codes: the code-only pay dialog, no unlock.
        new BookPurchaseManager(activity, book("B0000000-0000-0000-0000-000000000003"), true).requestPurchaseMode();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PaySpecialSaleDialog") != null));
        assertFalse(BookActivationStore.getInstance().isActivated(activity, "B0000000-0000-0000-0000-000000000003"));

        // The server refuses a 30-coin book to a caller with no account and no coins.
        new DirectUnlockPurchaseMode().unlock(book("B0000000-0000-0000-0000-000000000002"), activity, true);
        assertTrue(waitFor(() -> cancelled.size() == 1));
        BusEventDispatcher.getInstance().removeBookListener(listener);
        assertEquals(1, unlocked.size());
        assertFalse(BookActivationStore.getInstance().isActivated(activity, "B0000000-0000-0000-0000-000000000002"));
    }

    private static BookInfo book(String guid) {
        BookInfo book = new BookInfo();
        book.setGUID(guid);
        return book;
    }
}
