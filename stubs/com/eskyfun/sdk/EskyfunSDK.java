// Stand-in for the EskyfunSDK (sign-in, billing, Facebook share, role reports), not the real SDK:
// it opens no view and reaches no server. It keeps the listeners it is handed and what each call
// handed it; whoever plays the user answers through the kept listeners.
package com.eskyfun.sdk;

import com.t.common.PaymentParam;
import com.t.listener.AccountListener;
import com.t.listener.FbShareListener;
import com.t.listener.PaymentListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EskyfunSDK {

    private static final EskyfunSDK instance = new EskyfunSDK();
    public AccountListener accountListener;
    public PaymentListener paymentListener;
    public FbShareListener fbShareListener;
    /** How often the login view was asked for; the re-login after an SDK logout asks off the main thread. */
    public volatile int loginViews;
    public int logouts;
    public PaymentParam payment;
    /** Unpaid unless a test's own call sets it. */
    public boolean paid;
    /** Each role report, as its name and arguments. */
    public final List<String> reports = new ArrayList<>();

    public static EskyfunSDK getInstance() {
        return instance;
    }

    public void setAccountListener(AccountListener listener) {
        accountListener = listener;
    }

    public void setPaymentListener(PaymentListener listener) {
        paymentListener = listener;
    }

    public void popLoginView() {
        loginViews++;
    }

    public void logout() {
        logouts++;
    }

    public void paymentDefault(PaymentParam param) {
        payment = param;
        paymentListener.paymentStart(param.productId);
        if (paid) {
            paymentListener.paymentSuccess(param.productId);
        } else {
            paymentListener.paymentFailed("Not paid: this stand-in bills nothing");
        }
    }

    public void shareToFb(FbShareListener listener) {
        fbShareListener = listener;
    }

    public void createGameRole(String serverId, String serverName, String roleId, String roleName, String extra) {
        reports.add("createGameRole" + Arrays.asList(serverId, serverName, roleId, roleName, extra));
    }

    public void roleReport(String extra, String serverId, String serverName, String roleId, String roleName, int level) {
        reports.add("roleReport" + Arrays.asList(extra, serverId, serverName, roleId, roleName, level));
    }

    public void roleLevelUpgrade(String serverId, String serverName, String roleId, String roleName, String level) {
        reports.add("roleLevelUpgrade" + Arrays.asList(serverId, serverName, roleId, roleName, level));
    }

    public void reportGameServer(String serverId, String serverName) {
        reports.add("reportGameServer" + Arrays.asList(serverId, serverName));
    }
}
