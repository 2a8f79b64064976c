// Stand-in for the add-on host's PluginContext: the context of a loaded add-on package.
package net.qualeren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class PluginContext extends ContextWrapper {

    private final ClassLoader classLoader;

    public PluginContext(Context base, ClassLoader classLoader) {
        super(base);
        this.classLoader = classLoader;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public PluginContext createPluginContext(Activity activity) {
        return new PluginContext(activity, classLoader);
    }
}
