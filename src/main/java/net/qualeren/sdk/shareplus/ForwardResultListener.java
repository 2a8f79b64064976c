/*
 * Copies each result bundle into a new Intent's extras and passes that Intent to Invoker.invoke
 * with a null second argument, without reading the bundle.
 */
package net.qualeren.sdk.shareplus;

import android.content.Intent;
import android.os.Bundle;

import net.qualeren.sdk.Invoker;
import net.qualeren.sdk.listener.ResultListener;

public class ForwardResultListener extends ResultListener {
    private static final String TAG = "net.qualeren.sdk.shareplus.a";

    @Override
    public void onResult(Bundle result) {
        final Intent intent = new Intent();
        intent.putExtras(result);
        Invoker.invoke(intent, null);
    }
}
