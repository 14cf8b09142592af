package com.taldario.androidegret;

import org.json.JSONObject;

/**
 * An order of the game; orderInfo holds the keys the payment needs.
 */
public class PayInfo {

    public String cost;
    public String itemName;
    public String id;
    public JSONObject orderInfo;
}
