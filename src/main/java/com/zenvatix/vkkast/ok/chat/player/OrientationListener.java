/*
 * Single callback that receives a WMessageOrientation, the message carrying an orientation field.
 */
package com.zenvatix.vkkast.ok.chat.player;

import com.zenvatix.vkkast.ok.chat.websocket.WMessageOrientation;

public interface OrientationListener {

    void onOrientation(WMessageOrientation orientation);

}
