/*
 * Connects the game's platform layer to an external account and payment SDK. beforeInit registers
 * the SDK listeners once per instance, fetches a remote config for the Facebook page URL and pops
 * the SDK login view. A successful SDK login stores the user and posts message 0 to
 * loginTokenHandler, which either reports a user switch or fires beforeInitCallback; login later
 * turns the stored user into a JSON token for the game. An SDK logout resets per-user state,
 * notifies the game and reopens the login view after 2.5 seconds.
 */
package com.taldario.androidegret;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.eskyfun.sdk.EskyfunSDK;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.t.common.PaymentParam;
import com.t.common.SdkUser;
import com.t.listener.AccountListener;
import com.t.listener.FbShareListener;
import com.t.listener.PaymentListener;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformInstance extends Platform {

    private static String TAG = "Platform:hkG3";
    public static int zocId = 100;
    public static boolean isDebug = false;
    /**
     * Shared by all instances; used here only by getFacebookUrl to fetch configUrl.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    public static String loadUrl = "https://cdn.game.example/runtime/game.json";
    public static String configUrl = "https://res.game.example/public/res/g3/user-hk.json";
    /**
     * Static so it outlives an instance: initSDK compares it with the current activity, and
     * beforeInit assigns it only after that comparison.
     */
    private static FragmentActivity mActivity = null;
    /**
     * Last role level sent to the SDK; onUpdate compares against it so a level report goes out
     * only on change, and resetData sets it back to 0.
     */
    private int level = 0;
    /**
     * SDK user id from the last successful login, passed as the message object to
     * loginTokenHandler and cleared by resetData.
     */
    private String userToken = null;
    protected SDKCallback payCallback;
    protected SDKCallback loginCallback;
    protected SDKCallback doLogoutCallback;
    protected SDKCallback logoutCallback;
    protected SDKCallback beforeInitCallback;
    private String facebookUrl;
    /**
     * Read and cleared by loginTokenHandler: while true, a successful login is reported through
     * callSwitchUser and beforeInitCallback is not called.
     */
    private boolean isSwitch = false;
    /**
     * Set by the account listener on SDK login; login() builds the game token from it, or reopens
     * the SDK login view while it is null.
     */
    private SdkUser sdkUser = null;
    /**
     * Per-instance guard so initSDK, with its listener registration and config fetch, runs at most
     * once per instance.
     */
    private boolean isSdkInited = false;

    /**
     * Last non-missing role fields seen by report, used to fill gaps in later reports; resetData
     * replaces it with an empty object.
     */
    private UserInfo userInfoTemp = new UserInfo();

    /**
     * Owned by delayLoginSdk, which cancels the old timer before creating a new one, so at most
     * one delayed login is pending.
     */
    Timer timer;
    TimerTask task;

    @Override
    public void doLogout(FragmentActivity activity, SDKCallback sdkCallback) {
        Log.i(TAG, "doLogout");
        doLogoutCallback = sdkCallback;
    }

    private void initSDK() {
        getFacebookUrl();
        // The login result goes through loginTokenHandler, so the callbacks run on the looper of
        // the thread that created this instance, not on the SDK's calling thread.
        EskyfunSDK.getInstance().setAccountListener(new AccountListener() {
            @Override
            public void didLoginSuccess(SdkUser user) {
                sdkUser = user;

                userToken = user.getUserid();

                Message msg = new Message();
                msg.obj = userToken;
                msg.what = 0;
                loginTokenHandler.sendMessage(msg);
            }

            @Override
            public void didLogout() {
                // Order matters: per-user state is cleared before the game is told of the logout,
                // and the login view comes back only 2.5 seconds later.
                resetData();
                callGameLogout();
                delayLoginSdk();
            }
        });

        EskyfunSDK.getInstance().setPaymentListener(new PaymentListener() {

            @Override
            public void setupHelperFailed() {
                Log.i(TAG, "setupHelperFailed");
            }

            @Override
            public void paymentStart(String productId) {

                Log.i(TAG, "paymentStart:" + productId);
            }

            @Override
            public void paymentFailed(String result) {
                Log.i(TAG, "paymentFailed:" + result);
                // 用户取消支付时不提示错误
                if (result.indexOf("User cancelled") <= -1) {
                    // A result such as "User cancelled purchase" contains the phrase, so indexOf
                    // returns 0 and no dialog appears; any other text shows the pay_fail dialog
                    // with the result as detail.
                    showError(PlatformInstance.this.activity, PlatformInstance.this.activity.getString(R.string.pay_fail), result);
                }
            }

            @Override
            public void paymentSuccess(String productId) {
                Log.i(TAG, "paymentSuccess:" + productId);
                Toast.makeText(PlatformInstance.this.activity, PlatformInstance.this.activity.getString(R.string.pay_success), Toast.LENGTH_SHORT).show();
                if (payCallback != null) {
                    // Code 0 with the product id tells the game the purchase succeeded.
                    payCallback.callback(0, productId);
                }
            }

            @Override
            public void otherPaymentFinish() {
                Log.i(TAG, "otherPaymentFinish");
                // Code -4 with an empty string tells the game the payment finished through another
                // flow.
                payCallback.callback(-4, "");
            }
        });
        // Runs only on an instance's first initSDK; if an earlier instance stored a different
        // activity in the static mActivity, the dialog's confirm button finishes this activity and
        // ends the process.
        if (mActivity != null && !mActivity.equals(activity)) {
            Log.d(TAG, "mActivity not the same");
            showError(activity, "需要重新启动游戏", null, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    activity.finish();
                    System.exit(0);
                }
            });
        }
    }

    @Override
    public void beforeInit(FragmentActivity activity, SDKCallback sdkCallback) {
        Log.i(TAG, "beforeInit");
        // Must be set before initSDK, whose listeners, toasts and dialogs use this activity.
        this.activity = activity;
        beforeInitCallback = sdkCallback;
        if (!isSdkInited) {
            initSDK();
            isSdkInited = true;
        }

        // The login view is opened on every beforeInit, not only the first.
        sdkLogin();
        // Assigned after initSDK so the check there still sees the activity stored by an earlier
        // instance.
        mActivity = activity;
    }

    @Override
    public void onCreate(FragmentActivity activity, Bundle bundle) {
        super.onCreate(activity, bundle);
        Log.i(TAG, "android onCreate");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
    }

    @Override
    public void onRestart(FragmentActivity activity) {
        super.onRestart(activity);
        Log.i(TAG, "onRestart");
    }

    @Override
    public void init(FragmentActivity activity, SDKCallback sdkCallback) {

        // No SDK work is needed here: success is reported to the base class and to the caller at
        // once.
        finishInit(0, null);
        sdkCallback.callback(0, "");
    }

    @Override
    public void openForum(String s) {
        Log.i(TAG, "openForum");
    }

    @Override
    public void openGift(String s) {
        Log.i(TAG, "openForum");
    }

    private void reStartGame() {
        Log.i(TAG, "reStartGame!!!");
        // Handler() binds to the calling thread's looper; after 3 seconds resetData runs again and
        // the game receives code 2 through logoutCallback, if one was stored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetData();
                if (logoutCallback != null) {
                    logoutCallback.callback(2, null);
                }
            }
        }, 3000);
    }

    private void resetData() {
        // userInfo is inherited state; clearing it together with the token, level and merge cache
        // keeps the next login from reusing the previous role.
        userInfo = null;
        userToken = null;
        level = 0;
        userInfoTemp = new UserInfo();

    }


    private void sdkLogout() {
        EskyfunSDK.getInstance().logout();
    }

    private void sdkExit(SDKCallback sdkCallback) {
    }

    public void sdkLogin() {
        EskyfunSDK.getInstance().popLoginView();
    }

    /**
     * Returns the value under name, or def when the key is absent; the inner if/else returns def
     * in both branches, so a null def gives null.
     */
    public String getStringForJson(JSONObject jso, String name, String def)
            throws JSONException {
        String thedata = null;
        if (jso.has(name)) {
            thedata = jso.getString(name);
        } else {
            if (def == null) {
                thedata = null;
            } else {
                thedata = def;
            }
        }
        return thedata;
    }


    @Override
    public void login(FragmentActivity activity, SDKCallback sdkCallback) {
        // With a stored SDK user the answer is immediate; otherwise the login view is reopened and
        // the stored callback is not called on that path.
        Log.i(TAG, "start login wan37");
        loginCallback = sdkCallback;
        //将登录结果返回给游戏
        JSONObject jsonObj = new JSONObject();
        JSONObject userLoginRet = new JSONObject();
        String packageName = activity.getPackageName();
        if (sdkUser != null) {
            Log.i(TAG, "login result:" + sdkUser.toString());
            try {
                jsonObj.put("code", 0);
                userLoginRet.put("userid", sdkUser.getUserid());
                userLoginRet.put("token", sdkUser.getToken());
                userLoginRet.put("device", "android");
                userLoginRet.put("packageName", packageName);
                userLoginRet.put("versionName", getVersionName(activity.getApplicationContext()));
                userLoginRet.put("versionCode", getVersionCode(activity.getApplicationContext()));
                // The game receives {"code":0,"token":{userid, token, device "android",
                // packageName, versionName, versionCode}}.
                jsonObj.put("token", userLoginRet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "userLoginRet here:" + userLoginRet.toString());
            // Sent even if a put above failed, carrying whatever fields were added before the
            // exception.
            sdkCallback.callback(0, jsonObj.toString());
            // The screen is kept on only once login has succeeded; logout turns this off.
            setScreenOn(true);
        } else {
            sdkLogin();
        }
    }


    @Override
    public void pay(FragmentActivity activity, PayInfo payInfo, SDKCallback sdkCallback) {
        // Every order field is read with a getter that throws on a missing key; the JSONException
        // is only printed, so the SDK payment is skipped and payCallback gets no result.
        Log.i(TAG, "" + payInfo.cost + "," + payInfo.itemName + "," + payInfo.id);
        Log.i(TAG, "orderInfo:" + payInfo.orderInfo.toString());
        payCallback = sdkCallback;
        JSONObject jsonObject = payInfo.orderInfo;

        try {

            String serverId = jsonObject.getString("serverId");
            String serverName = jsonObject.getString("serverName");
            String roleId = jsonObject.getString("roleId");
            String roleName = jsonObject.getString("roleName");
            String productId = jsonObject.getString("productId");
            String description = jsonObject.getString("desc");
            float amount = (float) jsonObject.getDouble("amount");
            // Currency is fixed; amount is read as a double and narrowed to float, so 4.99 becomes
            // about 4.99f.
            String currency = "USD";
            String extra = jsonObject.getString("extra");
            Log.i(TAG, jsonObject.toString());

            PaymentParam paymentParam = new PaymentParam(serverId, serverName, roleId, roleName,
                    productId, description, amount, currency, extra);
            EskyfunSDK.getInstance().paymentDefault(paymentParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void logout(FragmentActivity activity, SDKCallback sdkCallback) {
        // Order: store the callback, clear state, log out of the SDK, release the screen lock,
        // then after 3 seconds clear again and send code 2.
        Log.i(TAG, "platform.logout()");
        logoutCallback = sdkCallback;
        resetData();
        sdkLogout();
        setScreenOn(false);
        reStartGame();
    }

    @Override
    public void afterLogin() {
        super.afterLogin();
        Log.d(TAG, "afterLogin");
    }

    /**
     * Builds the share result for the game, e.g. code -3 gives an object with code -3 and via
     * "facebook".
     */
    private String makeCallbackArgs(int code) {
        JSONObject args = new JSONObject();
        try {
            args.put("code", code);
            args.put("via", "facebook");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return args.toString();
    }

    private void facebookShare() {
        Log.i(TAG, "facebook share");
        // The game gets code 0 on success, -1 on error and -3 on cancel, all through
        // sendShareCallback.
        EskyfunSDK.getInstance().shareToFb(new FbShareListener() {
            @Override
            public void onShareSuccess(String s) {
                Log.i(TAG, "fb share success");
                sendShareCallback(makeCallbackArgs(0));
            }

            @Override
            public void onShareError(Exception e) {
                Log.e(TAG, "fb share error");
                e.printStackTrace();
                sendShareCallback(makeCallbackArgs(-1));
            }

            @Override
            public void onShareCancel() {
                Log.i(TAG, "fb share cancel");
                sendShareCallback(makeCallbackArgs(-3));
            }
        });
    }

    @Override
    public void share(String s) {
        facebookShare();
    }

    @Override
    public void beforeExit(FragmentActivity activity, SDKCallback<String> sdkCallback) {
        // Answers code 2 at once, without any SDK exit dialog.
        sdkCallback.callback(2, "");
    }

    /**
     * A what of 0 means success and anything else shows a login-failed toast; the account listener
     * is the only sender here and always uses 0.
     */
    private Handler loginTokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "loginTokenHandler handleMessage:" + msg.what);

            if (msg.what != 0) {
                Toast.makeText(activity, "登录失败", Toast.LENGTH_LONG).show();
            } else {
                if (isSwitch) {
                    callSwitchUser();
                    isSwitch = false;
                } else {
                    if (beforeInitCallback != null) {
                        beforeInitCallback.callback(msg.what, null);
                    }
                }
            }

        }
    };


    // 延迟2.5秒后重新弹出SDK登录界面
    private void delayLoginSdk() {
        // Cancelling first keeps repeated logouts from queuing several login pops; Timer(true)
        // runs on a daemon thread, so sdkLogin is called off the main thread.
        if (timer != null) {
            timer.cancel();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                sdkLogin();
            }
        };
        timer = new Timer(true);
        timer.schedule(task, 2500);
    }

    @Override
    public boolean keyDown(FragmentActivity activity, int keyCode, KeyEvent keyEvent) {
        // The back key is consumed and forwarded to the game as __keyback_event, so the system
        // never acts on it; other keys return false.
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                callEgretEvent("__keyback_event", "");

                handled = true;
                break;

            default:
                break;
        }

        return handled;
    }

    @Override
    public void onResume(FragmentActivity activity) {
        super.onResume(activity);
        Log.i(TAG, "onResume");
    }

    @Override
    public void onStart(FragmentActivity activity) {
        super.onStart(activity);
    }

    @Override
    public void onStop(FragmentActivity activity) {
        super.onStop(activity);
        Log.i(TAG, "onStop");
    }

    @Override
    public void onDestroy(FragmentActivity activity) {
        super.onDestroy(activity);
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onPause(FragmentActivity activity) {
        super.onPause(activity);
        Log.i(TAG, "onPause");
    }

    @Override
    public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRegister(FragmentActivity activity, UserInfo userInfo) {
        // The new role is reported with an empty trailing argument.
        EskyfunSDK.getInstance().createGameRole(userInfo.serverId, userInfo.serverName, userInfo.userId, userInfo.name, "");
    }

    @Override
    public void onLogin(FragmentActivity activity, UserInfo userInfo) {
        // Stores the level as the baseline that onUpdate compares against.
        level = userInfo.level;
        Log.i(TAG, "onLogin" + userInfo);
        EskyfunSDK.getInstance().roleReport("", userInfo.serverId, userInfo.serverName, userInfo.userId, userInfo.name, level);
    }

    @Override
    public void onUpdate(FragmentActivity activity, UserInfo userInfo) {
        // E.g. stored level 5 and an update with 6 sends "6" and stores 6; a second update with 6
        // sends nothing.
        if (userInfo.level != level) {
            level = userInfo.level;
            EskyfunSDK.getInstance().roleLevelUpgrade(userInfo.serverId, userInfo.serverName, userInfo.userId, userInfo.name, String.valueOf(level));
        }
    }

    @Override
    public void preCreate(FragmentActivity activity, UserInfo userInfo) {
    }

    @Override
    public void preEnter(FragmentActivity activity, UserInfo userInfo) {
    }

    @Override
    public void onServerSelect(FragmentActivity activity, UserInfo userInfo) {
        EskyfunSDK.getInstance().reportGameServer(userInfo.serverId, userInfo.serverName);
    }

    /**
     * Merges both ways: non-missing fields (non-null strings, non-zero numbers) update
     * userInfoTemp, and missing ones are filled from it, so the caller's userInfo is changed.
     * Since 0 counts as missing, a real level or balance of 0 is replaced by the stored value;
     * e.g. serverId "s1" then null yields "s1" the second time.
     */
    private void report(FragmentActivity activity, UserInfo userInfo, int type) {
        Log.i(TAG, "report:" + userInfo + ", type:" + type);
        if (userInfo.serverId != null) {
            userInfoTemp.serverId = userInfo.serverId;
        } else {
            userInfo.serverId = userInfoTemp.serverId;
        }
        if (userInfo.serverName != null) {
            userInfoTemp.serverName = userInfo.serverName;
        } else {
            userInfo.serverName = userInfoTemp.serverName;
        }
        if (userInfo.userId != null) {
            userInfoTemp.userId = userInfo.userId;
        } else {
            userInfo.userId = userInfoTemp.userId;
        }
        if (userInfo.name != null) {
            userInfoTemp.name = userInfo.name;
        } else {
            userInfo.name = userInfoTemp.name;
        }
        if (userInfo.balance != 0) {
            userInfoTemp.balance = userInfo.balance;
        } else {
            userInfo.balance = userInfoTemp.balance;
        }
        if (userInfo.level != 0) {
            userInfoTemp.level = userInfo.level;
        } else {
            userInfo.level = userInfoTemp.level;
        }
        if (userInfo.createTime != 0) {
            userInfoTemp.createTime = userInfo.createTime;
        } else {
            userInfo.createTime = userInfoTemp.createTime;
        }
    }

    //打开GooglePlayStore评论
    @Override
    public void marketFeedback(FragmentActivity activity, String msg) {

        // Opens the Play Store app's URL handler with a market: link for this package; if that
        // activity is not found, the same page is opened in a browser with ACTION_VIEW.
        String packageName = activity.getPackageName();
        try {
            Intent i = activity.getPackageManager()
                    .getLaunchIntentForPackage("com.android.vending");
            ComponentName cn = new ComponentName("com.android.vending",
                    "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
            i.setComponent(cn);
            i.setData(Uri.parse("market://details?id=" + packageName));
            activity.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id="
                            + packageName)));
        }
    }

    private void getFacebookUrl() {
        // The request is asynchronous; facebookUrl stays null until a response with a "facebook"
        // key arrives, so openUrl does nothing before that or after a failure.
        client.get(configUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "facebook url:" + response.toString());
                try {
                    // A response without this key leaves facebookUrl unchanged; the JSONException
                    // is only printed.
                    PlatformInstance.this.facebookUrl = response.getString("facebook");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i(TAG, "facebook url fail");
                Toast.makeText(activity, "can not get face book id:" + errorResponse, Toast.LENGTH_LONG).show();
                throwable.printStackTrace();
            }
        });
    }

    @Override
    public void openUrl(FragmentActivity activity, String s) {
        Log.i(TAG, "openUrl:" + s + "," + facebookUrl);
        // Only the key "facebook" is handled, mapped to the fetched URL; every other key is
        // ignored.
        if (facebookUrl != null && s.equals("facebook")) {
            super.openUrl(activity, facebookUrl);
        }
    }

}
