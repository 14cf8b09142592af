/*
 * Starts the Egret engine on PlatformInstance.loadUrl, puts its root layout on screen, and
 * registers one external interface per name in CALLS, so each message from the game is logged and
 * routed by call() to the matching Platform method. Answers come back through an SDKCallback that
 * wraps a code and data into JSON and sends it to the game under the same interface name.
 * Lifecycle, new intents, activity results, configuration changes and key presses go to the same
 * platform after the superclass has handled them. The platform gets the engine before any
 * interface is registered and before its own onCreate runs, so it can send events from the start.
 */
package com.taldario.androidegret;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: runs the game in the Egret engine and hands the game's calls and the activity's
 * lifecycle to PlatformInstance.
 */
public class MainActivity extends FragmentActivity {

    private static String TAG = "MainActivity";
    /** The Platform calls the game makes, each through the external interface of that name. */
    private static final String[] CALLS = {"init", "beforeInit", "login", "pay", "logout",
            "doLogout", "beforeExit", "share", "openUrl", "openForum", "openGift", "marketFeedback",
            "afterLogin", "onRegister", "onLogin", "onUpdate", "preCreate", "preEnter",
            "onServerSelect"};
    /**
     * Package-private so the tests can reach the engine and read what it registered and sent.
     */
    EgretNativeAndroid nativeAndroid;
    Platform platform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine has to be initialized before setContentView, because the root layout shown
        // comes from it.
        nativeAndroid = new EgretNativeAndroid(this);
        nativeAndroid.initialize(PlatformInstance.loadUrl);
        setContentView(nativeAndroid.getRootFrameLayout());

        platform = new PlatformInstance();
        // Set before the interfaces exist and before platform.onCreate, since events the platform
        // sends to the game go through this engine.
        platform.nativeAndroid = nativeAndroid;
        // The loop variable is final, so each anonymous callback keeps its own name for logging
        // and routing.
        for (final String name : CALLS) {
            nativeAndroid.setExternalInterface(name, new INativePlayer.INativeInterface() {
                @Override
                public void callback(String message) {
                    Log.i(TAG, name + ":" + message);
                    // A message that is not valid JSON, or a pay message without an orderInfo
                    // object, throws here and is only logged, so the game gets no answer under
                    // that name.
                    try {
                        call(name, message);
                    } catch (JSONException e) {
                        Log.e(TAG, "bad message for " + name, e);
                    }
                }
            });
        }
        // Called last, once every interface is in place; Platform.onCreate stores the activity
        // that later window changes need.
        platform.onCreate(this, savedInstanceState);
    }

    /** Hands one call of the game to the platform; an answer goes back under the same name. */
    private void call(final String name, String message) throws JSONException {
        // A new callback is made per call, so each answer goes back under the name of the call
        // that made it.
        SDKCallback<String> answer = new SDKCallback<String>() {
            @Override
            public void callback(int code, String data) {
                // A LinkedHashMap puts code in before data; for example callback(0, "gems") on a
                // pay call is sent as {"code":0,"data":"gems"} under "pay".
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("code", code);
                result.put("data", data);
                nativeAndroid.callExternalInterface(name, new JSONObject(result).toString());
            }
        };
        // Only the calls that pass answer can ever reply; share, openUrl, openForum, openGift,
        // marketFeedback, afterLogin and the role calls get no answer from this method.
        switch (name) {
            case "init": platform.init(this, answer); break;
            case "beforeInit": platform.beforeInit(this, answer); break;
            case "login": platform.login(this, answer); break;
            case "pay": platform.pay(this, toPayInfo(message), answer); break;
            case "logout": platform.logout(this, answer); break;
            case "doLogout": platform.doLogout(this, answer); break;
            case "beforeExit": platform.beforeExit(this, answer); break;
            case "share": platform.share(message); break;
            case "openUrl": platform.openUrl(this, message); break;
            case "openForum": platform.openForum(message); break;
            case "openGift": platform.openGift(message); break;
            case "marketFeedback": platform.marketFeedback(this, message); break;
            case "afterLogin": platform.afterLogin(); break;
            case "onRegister": platform.onRegister(this, toUserInfo(message)); break;
            case "onLogin": platform.onLogin(this, toUserInfo(message)); break;
            case "onUpdate": platform.onUpdate(this, toUserInfo(message)); break;
            case "preCreate": platform.preCreate(this, toUserInfo(message)); break;
            case "preEnter": platform.preEnter(this, toUserInfo(message)); break;
            case "onServerSelect": platform.onServerSelect(this, toUserInfo(message)); break;
            default: break;
        }
    }

    /**
     * String keys that are missing come out null, but orderInfo is required: getJSONObject throws
     * when it is absent or not an object, and an empty message fails in the constructor.
     */
    private static PayInfo toPayInfo(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        PayInfo payInfo = new PayInfo();
        payInfo.cost = json.optString("cost", null);
        payInfo.itemName = json.optString("itemName", null);
        payInfo.id = json.optString("id", null);
        payInfo.orderInfo = json.getJSONObject("orderInfo");
        return payInfo;
    }

    /**
     * Missing strings come out null and missing numbers 0; for example a role with level 5 and no
     * balance gives balance 0 and createTime 0.
     */
    private static UserInfo toUserInfo(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        UserInfo userInfo = new UserInfo();
        userInfo.serverId = json.optString("serverId", null);
        userInfo.serverName = json.optString("serverName", null);
        userInfo.userId = json.optString("userId", null);
        userInfo.name = json.optString("name", null);
        userInfo.balance = json.optInt("balance");
        userInfo.level = json.optInt("level");
        userInfo.createTime = json.optLong("createTime");
        return userInfo;
    }

    @Override
    protected void onStart() {
        super.onStart();
        platform.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        platform.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        platform.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        platform.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        platform.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        platform.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        platform.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        platform.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        platform.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The platform sees each key first; only when it returns false does the default handling
        // run, so returning true swallows the key.
        return platform.keyDown(this, keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
