/*
 * Retrofit declarations for Twitch endpoints, each sending the v5 Accept header: reading the
 * signed-in channel, reading stream info by channel id, changing a channel's status through a
 * form-encoded PUT, and reading chat properties. Each method returns a Call that the caller must
 * execute or enqueue.
 */
package com.zenvatix.vkkast.twitch.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface TwitchApi {

    @GET("/kraken/channel")
    @Headers("Accept: application/vnd.twitchtv.v5+json")
    Call<ChannelInfo> getUserData(@Header("Authorization") String oauthInfo);

    @GET("/kraken/streams/{channelId}")
    @Headers("Accept: application/vnd.twitchtv.v5+json")
    Call<StreamInfo> getStreamInfo(@Header("Client-ID") String clientId, @Path("channelId") long channelId);

    @FormUrlEncoded
    @Headers("Accept: application/vnd.twitchtv.v5+json")
    @PUT("/kraken/channels/{channelId}")
    Call<ChannelInfo> updateChannelStatus(@Header("Authorization") String bearer, @Path("channelId") long channelId,
                                          @Field("channel[status]") String newStatus);

    @GET("/api/channels/lirik/chat_properties")
    @Headers("Accept: application/vnd.twitchtv.v5+json")
    Call<ChatSettings> getChatSettings(@Header("Client-ID") String clientId, @Header("Authorization") String bearer);
}
