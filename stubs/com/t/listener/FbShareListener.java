// Stand-in for the EskyfunSDK's Facebook share listener, not the real SDK.
package com.t.listener;

public interface FbShareListener {

    void onShareSuccess(String postId);

    void onShareError(Exception e);

    void onShareCancel();
}
