// Stand-in for the Egret engine that runs the game's script, not the real engine: it runs no
// script. It keeps the url it is given, the interfaces the game may call by name, and each
// (name, message) sent to the game, where whoever plays the game reaches them.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public String url;
    public final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    public final List<String[]> sent = new ArrayList<>();
    private final FrameLayout root;

    public EgretNativeAndroid(Context context) {
        root = new FrameLayout(context);
    }

    public void initialize(String url) {
        this.url = url;
    }

    public FrameLayout getRootFrameLayout() {
        return root;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        sent.add(new String[]{name, message});
    }
}
