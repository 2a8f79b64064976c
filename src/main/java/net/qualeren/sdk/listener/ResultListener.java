package net.qualeren.sdk.listener;

import android.os.Bundle;

/**
 * Receives the recorder's result Bundles from ResultReceiver.
 */
public abstract class ResultListener {
    public abstract void onResult(Bundle result);
}
