// Stand-in for the EskyfunSDK's payment listener, not the real SDK.
package com.t.listener;

public interface PaymentListener {

    void setupHelperFailed();

    void paymentStart(String productId);

    void paymentFailed(String result);

    void paymentSuccess(String productId);

    void otherPaymentFinish();
}
