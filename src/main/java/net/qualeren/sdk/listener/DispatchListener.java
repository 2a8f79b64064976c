package net.qualeren.sdk.listener;

import android.os.Bundle;

/**
 * Receives the result Bundle of an intent handed to the add-on.
 */
public interface DispatchListener {
    void onResult(Bundle result);
}
