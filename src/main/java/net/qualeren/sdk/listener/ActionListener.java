package net.qualeren.sdk.listener;

import android.os.Bundle;

/**
 * A DispatchListener whose results are actions the add-on asks the SDK to run.
 */
public abstract class ActionListener implements DispatchListener {

    @Override
    public void onResult(Bundle result) {
        onAction(result);
    }

    public abstract void onAction(Bundle action);
}
