// Stand-in for the EskyfunSDK's sign-in listener, not the real SDK.
package com.t.listener;

import com.t.common.SdkUser;

public interface AccountListener {

    void didLoginSuccess(SdkUser user);

    void didLogout();
}
