// Stand-in for the Egret engine's native player types, not the real engine.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** What the game's script reaches by name through the engine. */
    interface INativeInterface {
        void callback(String message);
    }
}
