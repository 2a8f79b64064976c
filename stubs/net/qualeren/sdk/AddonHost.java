// Stand-in for the recorder's add-on host (a separately loaded host program): it keeps the start-up
// settings, and with no add-on package loaded it has no package context, so Invoker drops its calls.
package net.qualeren.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.qualeren.sdk.listener.DispatchListener;

public class AddonHost {

    private final Context context;
    private final Bundle extra;
    private final Dispatcher dispatcher;

    public AddonHost(Context context, Class<?> addonLauncher, Bundle extra, Dispatcher dispatcher) {
        this.context = context;
        this.extra = extra;
        this.dispatcher = dispatcher;
    }

    public Bundle getExtra() {
        return extra;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    /** The loaded add-on package's context; none is loaded here. */
    public Context getPackageContext() {
        return null;
    }

    public void invokeImpl(Intent intent, DispatchListener listener) {
        if (dispatcher != null) {
            dispatcher.dispatch(intent, listener);
        }
    }

    public void startActivityImpl(Intent intent, DispatchListener listener) {
        invokeImpl(intent, listener);
    }

    /** Restarts the add-on after an update; there is no add-on to restart here. */
    public void setUp() {
    }
}
