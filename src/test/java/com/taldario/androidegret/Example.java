package com.taldario.androidegret;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.eskyfun.sdk.EskyfunSDK;
import com.sun.net.httpserver.HttpServer;
import com.t.common.SdkUser;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The short example, run by the README's start command and left out of the test run: starts
 * MainActivity and plays the game through it, printing what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void play() throws Exception {
        HttpServer server = MainActivityTest.serveConfig();
        PlatformInstance.configUrl = MainActivityTest.configAt(server, "/config");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EgretNativeAndroid engine = activity.nativeAndroid;
        System.out.println("engine loads " + engine.url);

        engine.interfaces.get("init").callback("");
        engine.interfaces.get("beforeInit").callback("");
        // The player signs in at the SDK's login view.
        EskyfunSDK.getInstance().accountListener.didLoginSuccess(new SdkUser("player1", "token1"));
        shadowOf(Looper.getMainLooper()).idle();
        engine.interfaces.get("login").callback("");
        engine.interfaces.get("pay").callback("{\"cost\":\"4.99\",\"itemName\":\"gems\",\"id\":\"o1\",\"orderInfo\":"
                + MainActivityTest.ORDER + ",\"extra\":\"x\"}}");

        for (String[] message : engine.sent) {
            System.out.println("game got " + message[0] + ": " + message[1]);
        }
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog shown: " + dialog.getTitleText() + ": " + dialog.getContentText());
        server.stop(0);
    }
}
