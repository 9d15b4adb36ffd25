/*
 * Holds three mutable flags for the camera, the microphone and the stream, all false on creation;
 * the microphone flag records that it is off, not on.
 */
package com.zenvatix.vkkast.overlay;

public class StreamSettings {

    private boolean isCameraOn = false;
    private boolean isMicOff = false;
    private boolean isStreamOn = false;

    public boolean isMicOff() {
        return isMicOff;
    }

    public void setMicOff(boolean micOff) {
        isMicOff = micOff;
    }

    public boolean isCameraOn() {
        return isCameraOn;
    }

    public void setCameraOn(boolean cameraOn) {
        isCameraOn = cameraOn;
    }

    public boolean isStreamOn() {
        return isStreamOn;
    }

    public void setStreamOn(boolean status) {
        isStreamOn = status;
    }
}
