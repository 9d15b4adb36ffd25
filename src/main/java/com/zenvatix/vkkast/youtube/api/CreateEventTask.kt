/*
 * Creates a scheduled YouTube live event and reports it through a callback. createEventTask fills
 * a broadcast with createBasePublicBroadcast and a stream with createBaseLiveStream, inserts both,
 * then binds the stream to the broadcast. All three network calls run inside a bg block, while the
 * surrounding coroutine and both callbacks run on the main dispatcher. The order is fixed because
 * the bind needs the ids the two inserts return. The bound broadcast and the inserted stream come
 * back together as EventData through onSuccess, and an exception from any step goes to onError
 * instead.
 */
package com.zenvatix.vkkast.youtube.api

import android.util.Log

import com.google.api.services.youtube.model.LiveBroadcast
import com.google.api.services.youtube.model.LiveStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.jetbrains.anko.coroutines.experimental.bg

class CreateEventTask {

    companion object {
        fun createEventTask(
            token: String?,
            title: String,
            privacy: String,
            date: String,
            description: String = "",
            callback: YouTubeApi.YTCallback<EventData>
        ) {
            // One client serves all three requests; it has no credentials of its own, so each
            // request gets the token through setOauthToken.
            val youTubeService = getYouTubeService()

            GlobalScope.async(Dispatchers.Main) {
                try {
                    // Insert the broadcast and the stream, then bind them, off the main thread
                    val result = bg {

                        val broadcastInsert = LiveBroadcast()
                        broadcastInsert.createBasePublicBroadcast(title, description, date, privacy)

                        val broadcastInsertRequest = youTubeService.liveBroadcasts()
                            .insert(PARTLIVEBROADCAST, broadcastInsert)
                            .setOauthToken(token)

                        // execute blocks until the response arrives, which is why it runs inside
                        // bg.
                        val returnedBroadcast = broadcastInsertRequest.execute()

                        Log.e("YouTubeLog", "  - Id: ${returnedBroadcast.id}")

                        val streamInsert = LiveStream()
                        streamInsert.createBaseLiveStream()

                        val streamInsertRequest = youTubeService.liveStreams()
                            .insert(PARTINSERTSTREAM, streamInsert)
                            .setOauthToken(token)

                        val returnedStream = streamInsertRequest.execute()

                        Log.e(
                            "YouTubeLog",
                            "\n================== Returned Stream ==================\n"
                        )
                        Log.e("YouTubeLog", "  - Id: ${returnedStream.id}")

                        val binding = youTubeService.liveBroadcasts()
                            .bind(returnedBroadcast.id, PARTBINDBROADCAST)
                        // The stream id is set on the bind request before it executes; it links
                        // the two returned ids.
                        binding.streamId = returnedStream.id

                        val boundBroadcast = binding.setOauthToken(token).execute()

                        Log.e(
                            "YouTubeLog",
                            "\n================== Returned Bound Broadcast ==================\n"
                        )
                        Log.e("YouTubeLog", "  - Broadcast Id: ${boundBroadcast.id}")
                        Log.e(
                            "YouTubeLog",
                            "  - Bound Stream Id: ${boundBroadcast.contentDetails.boundStreamId}"
                        )

                        // The bind result is returned rather than the inserted broadcast, because
                        // only its contentDetails carry boundStreamId.
                        EventData(boundBroadcast, returnedStream)
                    }.await()
                    callback.onSuccess(result)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onError(e, e.message)
                }
            }
        }

        /**
         * Each part string selects which resource sections a request sends and returns; binding
         * asks only for id and contentDetails.
         */
        val PARTLIVEBROADCAST = "snippet,status,contentDetails"
        val PARTINSERTSTREAM = "snippet,cdn"
        val PARTBINDBROADCAST = "id,contentDetails"
    }

    class EventData(
        val liveBroadcast: LiveBroadcast,
        val liveStream: LiveStream
    )
}
