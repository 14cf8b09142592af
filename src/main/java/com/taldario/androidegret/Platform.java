/*
 * Base that a channel extends to connect the Egret game to its SDK: the game's requests arrive
 * through the abstract methods, while every lifecycle hook is a no-op except onCreate, which keeps
 * the activity. Subclasses answer requests through the SDKCallback they are handed and push events
 * the game did not ask for through callEgretEvent, which needs the engine MainActivity assigns
 * before onCreate. The helpers show error dialogs, switch the keep-screen-on flag and read the
 * app's own version.
 */
package com.taldario.androidegret;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.egret.egretnativeandroid.EgretNativeAndroid;

/**
 * A channel's bridge between the Egret game and its SDK: MainActivity hands it the game's calls
 * and the activity's lifecycle; events for the game go out through the engine.
 */
public abstract class Platform {

    private static String TAG = "Platform";
    /**
     * Set only in onCreate; setScreenOn dereferences it, so a subclass that overrides onCreate
     * must call super first.
     */
    protected FragmentActivity activity;
    protected UserInfo userInfo;
    /**
     * Assigned from outside by MainActivity, not here; every callEgretEvent needs it.
     */
    protected EgretNativeAndroid nativeAndroid;

    public abstract void init(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void beforeInit(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void login(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void pay(FragmentActivity activity, PayInfo payInfo, SDKCallback sdkCallback);

    public abstract void logout(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void doLogout(FragmentActivity activity, SDKCallback sdkCallback);

    public abstract void beforeExit(FragmentActivity activity, SDKCallback<String> sdkCallback);

    public abstract void share(String s);

    public abstract void openForum(String s);

    public abstract void openGift(String s);

    public abstract void marketFeedback(FragmentActivity activity, String msg);

    /**
     * Returning true tells MainActivity the key was handled; false lets the activity's default
     * handling run.
     */
    public abstract boolean keyDown(FragmentActivity activity, int keyCode, KeyEvent keyEvent);

    public abstract void onRegister(FragmentActivity activity, UserInfo userInfo);

    public abstract void onLogin(FragmentActivity activity, UserInfo userInfo);

    public abstract void onUpdate(FragmentActivity activity, UserInfo userInfo);

    public abstract void preCreate(FragmentActivity activity, UserInfo userInfo);

    public abstract void preEnter(FragmentActivity activity, UserInfo userInfo);

    public abstract void onServerSelect(FragmentActivity activity, UserInfo userInfo);

    /**
     * The only hook with a body, so overrides have to keep calling it.
     */
    public void onCreate(FragmentActivity activity, Bundle bundle) {
        this.activity = activity;
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRestart(FragmentActivity activity) {
    }

    public void onStart(FragmentActivity activity) {
    }

    public void onResume(FragmentActivity activity) {
    }

    public void onPause(FragmentActivity activity) {
    }

    public void onStop(FragmentActivity activity) {
    }

    public void onDestroy(FragmentActivity activity) {
    }

    public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * The game's afterLogin call does nothing unless a subclass overrides this.
     */
    public void afterLogin() {
    }

    /**
     * The default takes the game's message as the address itself and opens it with whatever app
     * handles a VIEW intent for it.
     */
    public void openUrl(FragmentActivity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Only logs; a subclass that needs to act when init ends has to override it.
     */
    protected void finishInit(int code, String msg) {
        Log.i(TAG, "finishInit:" + code + "," + msg);
    }

    /**
     * Passes no listener, so pressing confirm runs no extra code of ours.
     */
    protected void showError(Context context, String title, String content) {
        showError(context, title, content, null);
    }

    protected void showError(Context context, String title, String content,
                             SweetAlertDialog.OnSweetClickListener listener) {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(content)
                .setConfirmClickListener(listener)
                .show();
    }

    /**
     * One-way: the event is sent to the game under this name and nothing comes back.
     */
    protected void callEgretEvent(String name, String data) {
        nativeAndroid.callExternalInterface(name, data);
    }

    protected void callGameLogout() {
        // Sent with an empty string as its data; the tests check for exactly "".
        callEgretEvent("__logout_event", "");
    }

    protected void callSwitchUser() {
        callEgretEvent("__switchuser_event", "");
    }

    protected void sendShareCallback(String args) {
        // The args reach the game unchanged, for example {"code":0,"via":"facebook"} after a
        // successful share.
        callEgretEvent("__share_event", args);
    }

    /**
     * Works on the stored activity's window, so it only works after onCreate.
     */
    protected void setScreenOn(boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected String getVersionName(Context context) {
        // Read from this app's own package; in the tests it gives "1.0".
        return getPackageInfo(context).versionName;
    }

    protected int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for the basic package info only, which is enough for the version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Can't happen: the app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
