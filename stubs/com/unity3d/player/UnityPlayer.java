// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): an empty view that keeps the messages sent to the scene; the engine is not rebuilt. Quitting closes the activity that holds the player, the host's part that the engine's quit does.
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    private final Bundle settings = new Bundle();

    public UnityPlayer(ContextWrapper context) {
        super(context);
    }

    /** The player's settings; empty here, so callers get their defaults. */
    public Bundle getSettings() {
        return settings;
    }

    public void init(int glesMode, boolean trueColor8888) {
    }

    public View getView() {
        return this;
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void pause() {
    }

    public void resume() {
    }

    /** The engine's quit ends the app's process, and so the screen; here the screen holding the player finishes. */
    public void quit() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    public void configurationChanged(Configuration newConfig) {
    }

    /** The messages that the scene has received, "object.method(message)" in order; no scene runs here. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** A message to a method of a game object of the Unity scene. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        received.add(gameObject + "." + methodName + "(" + message + ")");
    }
}
