package com.taldario.androidegret;

/**
 * The game's role, as its role calls hand it; null or 0 means not given.
 */
public class UserInfo {

    public String serverId;
    public String serverName;
    public String userId;
    public String name;
    public int balance;
    public int level;
    public long createTime;
}
