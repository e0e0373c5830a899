// Stand-in for the Cocos2d-x plug-in framework's wrapper: main-thread work and the plug-ins' listeners.
package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
    static final List<PluginListener> sListeners = new ArrayList<>();

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }
}
