// Stand-in for the EskyfunSDK's signed-in user, not the real SDK.
package com.t.common;

public class SdkUser {

    private final String userid;
    private final String token;

    public SdkUser(String userid, String token) {
        this.userid = userid;
        this.token = token;
    }

    public String getUserid() {
        return userid;
    }

    public String getToken() {
        return token;
    }
}
