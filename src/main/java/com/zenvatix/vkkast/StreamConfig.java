/*
 * Chooses encoder settings for the current device: a bitrate range, frame size, frame rate, and
 * whether to use MediaCodec and surface capture. getSettingsForDevice puts the longer screen side
 * in height and marks the stream SD when either side is at or below the high thresholds or the
 * network is slow. It then looks up a preset for a few LG and Asus models and forces the
 * no-MediaCodec preset when the stored codec flag is off. Otherwise it falls back to the HD
 * preset, and for SD it shrinks only the frame size. The codec flag lives in the "PREF_CODEC"
 * preferences, and once restrictMediaCodecOnDevice clears it, every later call gets the
 * no-MediaCodec preset.
 */
package com.zenvatix.vkkast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.utils.InetHelper;

public class StreamConfig {
    public static final int MIN_BITRATE = 1200_000;
    public static final int MAX_BITRATE = 6000_000;


    public static final int MIN_BITRATE_LOW = 900_000;
    public static final int MIN_BITRATE_HIGH = 1200_000;

    public static final int MAX_BITRATE_LOW = 3500_000;
    public static final int MAX_BITRATE_HIGH = 3500_000;

    public static final int HEIGHT_ULTRA_LOW = 320;
    public static final int HEIGHT_LOW = 576;
    public static final int HEIGHT_HIGH = 1280;

    public static final int WIDTH_ULTRA_LOW = 240;
    public static final int WIDTH_LOW = 320;
    public static final int WIDTH_HIGH = 720;

    public static final int FPS_ULTRA_LOW = 24;
    public static final int FPS_LOW = 24;
    public static final int FPS_HIGH = 48;


    /**
     * Mutable static defaults that start at the high values; nothing in this class reads or
     * changes them.
     */
    public static int HEIGHT = HEIGHT_HIGH;
    public static int WIDTH = WIDTH_HIGH;
    public static int FPS = FPS_HIGH;

    public int minBitrate;
    public int maxBitrate;
    public int height;
    public int width;
    public int fps;
    public boolean useMediaCodec;
    public boolean decodeFromSurface;

    @Override
    public String toString() {
        return "StreamConfig{" +
                "minBitrate=" + minBitrate +
                ", maxBitrate=" + maxBitrate +
                ", height=" + height +
                ", width=" + width +
                ", fps=" + fps +
                ", useMediaCodec=" + useMediaCodec +
                ", decodeFromSurface=" + decodeFromSurface +
                '}';
    }

    public StreamConfig(int minBitrate, int maxBitrate, int height, int width, int fps, boolean useMediaCodec, boolean decodeFromSurface) {
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        this.height = height;
        this.width = width;
        this.fps = fps;
        this.useMediaCodec = useMediaCodec;
        this.decodeFromSurface = decodeFromSurface;
    }

    /**
     * Each preset call builds a new object, so getSettingsForDevice can change its width and
     * height without touching another caller's config.
     */
    private static StreamConfig getSdNoMediacodec() {
        return new StreamConfig(MIN_BITRATE_LOW, MAX_BITRATE_LOW, HEIGHT_LOW, WIDTH_LOW, FPS_ULTRA_LOW, false, false);
    }

    private static StreamConfig getUltraSdWithMediacodecWithSurfaceCapture() {
        return new StreamConfig(MIN_BITRATE_LOW, MAX_BITRATE_LOW, HEIGHT_ULTRA_LOW, WIDTH_ULTRA_LOW, FPS_ULTRA_LOW, true, true);
    }

    private static StreamConfig getSdWithMediacodecWithSurfaceCapture() {
        return new StreamConfig(MIN_BITRATE_LOW, MAX_BITRATE_LOW, HEIGHT_LOW, WIDTH_LOW, FPS_ULTRA_LOW, true, true);
    }

    private static StreamConfig getSdWithMediacodecNoSurfaceCapture() {
        return new StreamConfig(MIN_BITRATE_LOW, MAX_BITRATE_LOW, HEIGHT_LOW, WIDTH_LOW, FPS_ULTRA_LOW, true, false);
    }

    /**
     * This is the only preset using the high bitrate range and 48 fps; the others use the low
     * range at 24 fps.
     */
    private static StreamConfig getHdWithMediacodec() {
        return new StreamConfig(MIN_BITRATE_HIGH, MAX_BITRATE_HIGH, HEIGHT_HIGH, WIDTH_HIGH, FPS_HIGH, true, true);
    }

    /**
     * Returns a new, never-null config. Example: a 1080x1920 screen on a fast network with the
     * codec flag on and an unlisted model gets the HD preset at 1280x720, 48 fps.
     */
    public static StreamConfig getSettingsForDevice(int height, int width, Context context) {
        boolean isSd = false;
        // height ends up as the larger side, width as the smaller one
        if (width >= height) {
            int temp = width;
            width = height;
            height = temp;
        }

        // Either side can trigger SD. Example: 720x1280 stays unswapped, height 1280 <= 1280 gives
        // SD; 1080x1920 passes both checks.
        if (height <= HEIGHT_HIGH || width <= WIDTH_HIGH || InetHelper.isUsingSlowNetwork(context)) {
            Logger.e("SET SD TRUE! H: " + height + " W: " + width);
            isSd = true;
        }
        StreamConfig streamConfig = null;
        // The manufacturer is lowercased before matching, but Build.MODEL is compared
        // case-sensitively.
        switch ((Build.MANUFACTURER.toLowerCase())) {
            case "lge": {
                switch (Build.MODEL) {
                    case "LG-D722":
                    case "LG-D723":
                    case "LG-D724":
                        // The Asus model list below never matches these LG models, so this preset
                        // survives the fall-through.
                        streamConfig = getUltraSdWithMediacodecWithSurfaceCapture();
                        break;
                }
                // LG devices also go through the model check below
            }
            case "asus":
                switch (Build.MODEL) {
                    case "ASUS_T00J":
                    case "A501CG":
                    case "A500CG":
                        streamConfig = getSdNoMediacodec();
                        break;
                }
                break;
        }

        // This check runs after the model lookup, so a stored "off" flag replaces any model
        // preset, including the LG one.
        if (!isMediaCodecEnabled(context)) {
            streamConfig = getSdNoMediacodec();
        }

        // streamConfig is still null here only when the manufacturer or model was not listed.
        if (streamConfig == null) {
            streamConfig = getHdWithMediacodec();
        }

        // SD replaces only the frame size with 576x320. Bitrate, fps and the codec flags stay from
        // the preset, so an HD preset on SD keeps 1200000–3500000 and 48 fps.
        if (isSd) {
            streamConfig.width = WIDTH_LOW;
            streamConfig.height = HEIGHT_LOW;
        }
        return streamConfig;
    }

    public static boolean isMediaCodecEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PREF_CODEC", Context.MODE_PRIVATE);
        String KEY = "codec_enable_key";
        // Defaults to true when the key was never written.
        return preferences.getBoolean(KEY, true);
    }

    public static void restrictMediaCodecOnDevice(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PREF_CODEC", Context.MODE_PRIVATE);
        String KEY = "codec_enable_key";
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // isMediaCodecEnabled call already sees false.
        preferences.edit().putBoolean(KEY, false).apply();
    }
}
