/*
 * Immutable value holding three frame-rate readings: filtered, encoded and camera frames per
 * second.
 */
package com.zenvatix.vkkast;

public class FPSEvent {
    public final int filteredFPS, encodedFPS, cameraFPS;

    public FPSEvent(int filteredFPS, int encodedFPS, int cameraFPS) {
        this.filteredFPS = filteredFPS;
        this.encodedFPS = encodedFPS;
        this.cameraFPS = cameraFPS;
    }
}
