/*
 * Holds an orientation value with its sts, and whether it came from the login reply or from a live
 * event.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public class WMessageOrientation extends WMessage {
    /**
     * One shared instance: orientation 0, sts 0, not from login.
     */
    public static final WMessageOrientation ZERO = new WMessageOrientation(0, 0, false);
    public final int orientation;
    public final long sts;
    public final boolean fromLogin;

    public WMessageOrientation(int orientation, long sts, boolean fromLogin) {
        super(TYPE_ORIENTATION, 0);
        this.orientation = orientation;
        this.sts = sts;
        this.fromLogin = fromLogin;
    }

    /**
     * The caller sets fromLogin. WMessageLogin.parseOrientations passes true.
     */
    public static WMessageOrientation fromJson(JSONObject jsonObject, boolean fromLogin) {
        // Missing values become 0.
        int orientation = jsonObject.optInt(Keys.ORIENTATION);
        long sts = jsonObject.optLong(Keys.STS);
        return new WMessageOrientation(orientation, sts, fromLogin);
    }
}
