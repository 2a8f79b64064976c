package com.syviria.dreambook.util.purchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The unlock result that DirectUnlockPurchaseMode posts reaches the book listener that
 * BusEventDispatcher, registered on the app's start, hands it to.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockEventDeliveryTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void theUnlockResultReachesTheDispatchersBookListener() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        BusEventDispatcher.BookListener listener = new BusEventDispatcher.BookListener() {
            @Override
            public boolean canHandleUnlock(BookInfo book) {
                calls.add(book.getGUID());
                return true;
            }

            @Override
            public void onBookUnlocked(BookInfo book) {
                calls.add(book.getGUID());
            }

            @Override
            public void onBookLocked(BookInfo book) {
                calls.add(book.getGUID());
            }
        };
        BusEventDispatcher.getInstance().setBookListener(listener);
        BookInfo book = new BookInfo();
        book.setGUID("UNLOCK-1");

        new DirectUnlockPurchaseMode().unlock(book, activity, false);
        for (int i = 0; i < 400 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        BusEventDispatcher.getInstance().removeBookListener(listener);
        assertEquals(1, calls.size());
        assertEquals("UNLOCK-1", calls.get(0));
    }
}
