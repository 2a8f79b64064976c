package com.syviria.dreambook.util.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syviria.dreambook.model.BookActivation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local unlock gate (BookDownloader, the store lists, the AR reader): a book opens only while
 * the Activation table holds its row in state 0; the AR reader's stored "not activated" answer
 * (the table's default 201000) keeps it locked.
 */
@RunWith(RobolectricTestRunner.class)
public class BookActivationGateTest {

    @Test
    public void onlyAStoredActivationInState0OpensTheBook() {
        Context context = RuntimeEnvironment.getApplication();
        BookActivationStore store = BookActivationStore.getInstance();
        assertFalse(store.isActivated(context, "GATE-1"));

        // The AR reader stores the server's "not activated" answer as it comes.
        store.saveActivation(context, activation("GATE-1", 201000));
        assertFalse(store.isActivated(context, "GATE-1"));

        // A valid activation code turns the same book's row to state 0.
        store.saveActivation(context, activation("GATE-1", 0));
        assertTrue(store.isActivated(context, "GATE-1"));
    }

    private static BookActivation activation(String guid, int state) {
        BookActivation activation = new BookActivation();
        activation.setBookGUID(guid);
        activation.setActivatState(state);
        return activation;
    }
}
