// Stand-in for the add-on host's Dispatcher: no add-on package is loaded, so intents reach no handler.
package net.qualeren.sdk;

import android.content.Intent;

import net.qualeren.sdk.listener.DispatchListener;

public class Dispatcher {

    public void dispatch(Intent intent, DispatchListener listener) {
    }
}
