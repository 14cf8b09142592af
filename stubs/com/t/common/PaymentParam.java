// Stand-in for the EskyfunSDK's order, not the real SDK: it only keeps what it is given.
package com.t.common;

public class PaymentParam {

    public final String serverId, serverName, roleId, roleName, productId, description, currency, extra;
    public final float amount;

    public PaymentParam(String serverId, String serverName, String roleId, String roleName,
                        String productId, String description, float amount, String currency, String extra) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.productId = productId;
        this.description = description;
        this.amount = amount;
        this.currency = currency;
        this.extra = extra;
    }
}
