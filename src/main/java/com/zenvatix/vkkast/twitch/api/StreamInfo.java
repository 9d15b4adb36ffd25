/*
 * Gson model for a stream lookup; getViewersCount reads the viewer count and returns 0 when the
 * stream object is null.
 */
package com.zenvatix.vkkast.twitch.api;

import com.google.gson.annotations.SerializedName;

public class StreamInfo {
    public Stream stream;

    public Stream getStream() {
        return stream;
    }

    public class Stream{
        @SerializedName("_id") long id;
        @SerializedName("viewers") int viewers;
    }

    public int getViewersCount(){
        if(stream != null)
            return stream.viewers;
        return 0;
    }
}
