/*
 * Holds channel constants; testChannel is true only for one fixed channel name, false for null.
 */
package com.taldario.androidegret;

public class PlatformName {

    public static final String CHANNEL_UC = "uc";

    public static final boolean testChannel(String channel){
        boolean has=false;
        if (channel != null) {
            has = "eskyfun".equals(channel);
        }
        return has;
    }
}
