/*
 * Robolectric tests that play the game against MainActivity: each test builds a fresh activity,
 * calls the game's interfaces directly, acts as the user through the listeners kept on the shared
 * EskyfunSDK object, and reads the answers the engine recorded in engine.sent. A loopback HTTP
 * server, started once for the class, serves the config that PlatformInstance.configUrl points at.
 * Because the SDK object is a singleton whose counters and fields carry over between tests, tests
 * read a value before acting and compare against it afterwards. Work that PlatformInstance posts
 * to the main looper only runs when the test idles that looper.
 */
package com.taldario.androidegret;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.eskyfun.sdk.EskyfunSDK;
import com.sun.net.httpserver.HttpServer;
import com.t.common.SdkUser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game against MainActivity: calls through the engine's interfaces, the user at the
 * stand-in SDK, and a config server of its own on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String FACEBOOK = "https://facebook.example/game";
    /**
     * Left without its closing brace on purpose: callers add either ,"extra":"x"} to send a full
     * order or just } to leave the extra key out.
     */
    static final String ORDER = "{\"serverId\":\"s1\",\"serverName\":\"S1\",\"roleId\":\"r1\","
            + "\"roleName\":\"Bob\",\"productId\":\"gems\",\"desc\":\"100 gems\",\"amount\":4.99";
    /**
     * One server serves the whole class; each test only repoints configUrl at it.
     */
    private static HttpServer server;
    /**
     * The same instance across all tests, so counts such as loginViews are read first and compared
     * as relative changes.
     */
    private final EskyfunSDK sdk = EskyfunSDK.getInstance();
    private MainActivity activity;
    private EgretNativeAndroid engine;

    /** Serves /config with the Facebook page, and a 404 for any other path, on loopback. */
    static HttpServer serveConfig() throws IOException {
        // Port 0 lets the system pick a free port, and configAt reads it back; backlog 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any other path, such as /missing, gets a 404 whose body is {}; the failing-config
            // test expects that body in its toast.
            boolean found = exchange.getRequestURI().getPath().equals("/config");
            byte[] body = (found ? "{\"facebook\":\"" + FACEBOOK + "\"}" : "{}").getBytes();
            // The length is sent in the headers before the body is written, and close ends the
            // exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String configAt(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @BeforeClass
    public static void startServer() throws IOException {
        server = serveConfig();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void start() {
        // Reset on every test because one test points it at /missing and the field is static.
        PlatformInstance.configUrl = configAt(server, "/config");
        // setup() drives the activity through create, start and resume, so onCreate's interfaces
        // exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.nativeAndroid;
    }

    private void game(String name, String message) {
        engine.interfaces.get(name).callback(message);
    }

    /** The last message the game got under that name, or null. */
    private String sent(String name) {
        String message = null;
        // Scans every recorded message and keeps the last match, so after two pay answers (0, then
        // -4) it returns the -4 one.
        for (String[] m : engine.sent) {
            if (m[0].equals(name)) {
                message = m[1];
            }
        }
        return message;
    }

    /**
     * Needs an answer to exist under that name; the code comes from the JSON that MainActivity's
     * callback builds.
     */
    private int code(String name) throws JSONException {
        return new JSONObject(sent(name)).getInt("code");
    }

    /**
     * Idling runs the beforeInit answer that the sign-in posts to the main looper.
     */
    private void signIn() {
        game("beforeInit", "");
        sdk.accountListener.didLoginSuccess(new SdkUser("u1", "t1"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pay(String order) {
        game("pay", "{\"cost\":\"4.99\",\"itemName\":\"gems\",\"id\":\"o1\",\"orderInfo\":" + order + "}");
    }

    private boolean screenOn() {
        // Checks the single window flag that setScreenOn adds or clears.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so
        // results posted from background work get delivered; on timeout it returns quietly and the
        // assertion that follows fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startLoadsTheGameAndInitAnswersZero() throws JSONException {
        assertEquals(PlatformInstance.loadUrl, engine.url);
        assertSame(engine.getRootFrameLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        game("init", "");
        assertEquals(0, code("init"));
    }

    @Test
    public void beforeInitOpensTheLoginViewAndAnswersOnceTheUserSignsIn() throws JSONException {
        int views = sdk.loginViews;
        game("beforeInit", "");
        assertEquals(views + 1, sdk.loginViews);
        // No answer may be sent before the user signs in at the login view.
        assertNull(sent("beforeInit"));
        sdk.accountListener.didLoginSuccess(new SdkUser("u1", "t1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, code("beforeInit"));
    }

    @Test
    public void loginAnswersTheUsersTokenAndKeepsTheScreenOn() throws JSONException {
        signIn();
        game("login", "");
        // The login answer's data is itself a JSON string, so it is parsed twice to reach the
        // token.
        JSONObject answer = new JSONObject(new JSONObject(sent("login")).getString("data"));
        assertEquals(0, answer.getInt("code"));
        JSONObject token = answer.getJSONObject("token");
        assertEquals("u1", token.getString("userid"));
        assertEquals("t1", token.getString("token"));
        assertEquals("1.0", token.getString("versionName"));
        assertTrue(screenOn());
    }

    @Test
    public void loginWithNoSignedInUserOnlyOpensTheLoginView() {
        int views = sdk.loginViews;
        game("login", "");
        assertEquals(views + 1, sdk.loginViews);
        assertNull(sent("login"));
    }

    @Test
    public void unpaidOrderReachesTheSdkAndShowsPayFail() {
        game("beforeInit", "");
        pay(ORDER + ",\"extra\":\"x\"}");
        assertEquals("gems", sdk.payment.productId);
        assertEquals(4.99f, sdk.payment.amount, 0);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pay_fail), dialog.getTitleText());
        // The dialog shows the failure message the SDK reported, word for word.
        assertEquals("Not paid: this stand-in bills nothing", dialog.getContentText());
        assertNull(sent("pay"));
    }

    @Test
    public void paidOrderToastsAndAnswersTheProductAndAnotherPathAnswersMinusFour() throws JSONException {
        game("beforeInit", "");
        // The finally resets the flag so later tests on the shared SDK see unpaid orders again,
        // even if pay throws.
        sdk.paid = true;
        try {
            pay(ORDER + ",\"extra\":\"x\"}");
        } finally {
            sdk.paid = false;
        }
        assertEquals(activity.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        assertEquals("gems", new JSONObject(sent("pay")).getString("data"));
        assertEquals(0, code("pay"));
        // A payment finished by another route answers -4, and sent() picks it over the earlier 0.
        sdk.paymentListener.otherPaymentFinish();
        assertEquals(-4, code("pay"));
    }

    @Test
    public void cancelShowsNoErrorAndAnOrderMissingAKeyStartsNothing() {
        game("beforeInit", "");
        Dialog before = ShadowDialog.getLatestDialog();
        // A cancel must not add a dialog: the latest dialog stays the same object as before.
        sdk.paymentListener.paymentFailed("User cancelled");
        assertSame(before, ShadowDialog.getLatestDialog());
        // Cleared first so an order left over from an earlier test can't satisfy the check below.
        sdk.payment = null;
        pay(ORDER + "}");
        assertNull(sdk.payment);
    }

    @Test
    public void logoutFromTheGameLogsOutAndAnswersTwoThreeSecondsLater() throws JSONException {
        signIn();
        game("login", "");
        int logouts = sdk.logouts;
        game("logout", "");
        assertEquals(logouts + 1, sdk.logouts);
        assertFalse(screenOn());
        // The answer is posted with a 3000 ms delay: none at 2900 ms, code 2 once another 100 ms
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(sent("logout"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, code("logout"));
    }

    @Test
    public void logoutFromTheSdkTellsTheGameAndReopensTheLoginViewLater() throws InterruptedException {
        signIn();
        int views = sdk.loginViews;
        // The game is told at once with an empty event, while the login view comes back later from
        // work off the main thread, hence waitFor.
        sdk.accountListener.didLogout();
        assertEquals("", sent("__logout_event"));
        assertEquals(views, sdk.loginViews);
        waitFor(() -> sdk.loginViews > views);
        assertEquals(views + 1, sdk.loginViews);
    }

    @Test
    public void shareResultsReachTheGame() {
        game("share", "any");
        sdk.fbShareListener.onShareSuccess("post1");
        assertEquals("{\"code\":0,\"via\":\"facebook\"}", sent("__share_event"));
        sdk.fbShareListener.onShareError(new Exception("share failed"));
        assertEquals("{\"code\":-1,\"via\":\"facebook\"}", sent("__share_event"));
        sdk.fbShareListener.onShareCancel();
        assertEquals("{\"code\":-3,\"via\":\"facebook\"}", sent("__share_event"));
    }

    @Test
    public void openUrlOpensTheFacebookPageOnlyOnceTheConfigHasLoaded() throws InterruptedException {
        game("openUrl", "facebook");
        // Before beforeInit no config has been fetched, so there is no address to open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        game("beforeInit", "");
        // Calls openUrl again each round until the background config fetch has landed; peek leaves
        // the intent in place for the get below.
        waitFor(() -> {
            game("openUrl", "facebook");
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(FACEBOOK, opened.getDataString());
        // Only the facebook name has an address in the config, so forum opens nothing.
        game("openUrl", "forum");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aConfigThatFailsToLoadShowsAToastAndOpensNothing() throws InterruptedException {
        PlatformInstance.configUrl = configAt(server, "/missing");
        game("beforeInit", "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the server's {} body, which shows the 404 response reached the
        // platform.
        assertEquals("can not get face book id:{}", ShadowToast.getTextOfLatestToast());
        game("openUrl", "facebook");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesToTheGameAndIsConsumed() {
        // Back is consumed and sent to the game as an empty event, while a plain letter key falls
        // through to the default handling and returns false.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("", sent("__keyback_event"));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void beforeExitAnswersTwo() throws JSONException {
        game("beforeExit", "");
        assertEquals(2, code("beforeExit"));
    }

    @Test
    public void roleCallsReportToTheSdkAndAnUnchangedLevelIsNotReported() {
        // Left open so each call adds its own level and closing brace.
        String role = "{\"serverId\":\"s1\",\"serverName\":\"S1\",\"userId\":\"r1\",\"name\":\"Bob\",\"level\":";
        int before = sdk.reports.size();
        game("onRegister", role + "1}");
        game("onLogin", role + "5}");
        game("onUpdate", role + "5}");
        game("onUpdate", role + "6}");
        game("onServerSelect", role + "6}");
        // onUpdate at level 5 matches the level reported at login and is dropped, while level 6
        // goes out as a level upgrade; createGameRole gets an empty extra.
        assertEquals(Arrays.asList("createGameRole[s1, S1, r1, Bob, ]", "roleReport[, s1, S1, r1, Bob, 5]",
                        "roleLevelUpgrade[s1, S1, r1, Bob, 6]", "reportGameServer[s1, S1]"),
                sdk.reports.subList(before, sdk.reports.size()));
    }

    @Test
    public void marketFeedbackOpensThePlayStorePage() {
        // Registers a store app with a launcher filter so the platform finds the store installed
        // and opens its page through the store's URL handler.
        ComponentName store = new ComponentName("com.android.vending", "Store");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, launcher);
        game("marketFeedback", "");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.finsky.activities.LaunchUrlHandlerActivity", opened.getComponent().getClassName());
        assertEquals("market://details?id=com.taldario.androidegret", opened.getDataString());
    }

    @Test
    public void aSecondActivityAsksThePlayerToRestart() {
        game("beforeInit", "");
        Dialog before = ShadowDialog.getLatestDialog();
        // A second MainActivity running while the first is alive shows a new dialog on its
        // beforeInit; assertNotSame makes sure the dialog is new.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        second.nativeAndroid.interfaces.get("beforeInit").callback("");
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertEquals("需要重新启动游戏", dialog.getTitleText());
    }

    @Test
    public void channelAndJsonHelpers() throws JSONException {
        assertTrue(PlatformName.testChannel("eskyfun"));
        assertFalse(PlatformName.testChannel(PlatformName.CHANNEL_UC));
        // A null channel is rejected rather than throwing.
        assertFalse(PlatformName.testChannel(null));
        PlatformInstance platform = (PlatformInstance) activity.platform;
        JSONObject json = new JSONObject("{\"a\":\"1\"}");
        // The default is returned only for missing keys, and a null default comes back as null.
        assertEquals("1", platform.getStringForJson(json, "a", "d"));
        assertEquals("d", platform.getStringForJson(json, "b", "d"));
        assertNull(platform.getStringForJson(json, "b", null));
    }
}
