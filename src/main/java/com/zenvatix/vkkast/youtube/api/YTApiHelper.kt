/*
 * Builds the YouTube client and the request bodies that createEventTask inserts.
 * createBasePublicBroadcast fills a LiveBroadcast in place with a title, an optional description,
 * a scheduled start, privacy and ultra-low-latency auto-start settings. createBaseLiveStream fills
 * a LiveStream with fixed 720p, 30fps RTMP ingestion settings. getYouTubeService returns a client
 * with an empty request initializer, so callers attach a token to each request.
 */
package com.zenvatix.vkkast.youtube.api

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.CdnSettings
import com.google.api.services.youtube.model.LiveBroadcast
import com.google.api.services.youtube.model.LiveBroadcastContentDetails
import com.google.api.services.youtube.model.LiveBroadcastSnippet
import com.google.api.services.youtube.model.LiveBroadcastStatus
import com.google.api.services.youtube.model.LiveStream
import com.google.api.services.youtube.model.LiveStreamSnippet
import com.google.api.services.youtube.model.MonitorStreamInfo

fun LiveBroadcast.createBasePublicBroadcast(
    brTitle: String,
    description: String = "",
    date: String,
    privacy: String = "public"
) {
    val snippet = LiveBroadcastSnippet()
    snippet.title = brTitle
    // An empty description leaves the field unset instead of sending an empty value.
    if (description.isNotEmpty()) {
        snippet.description = description
    }
    // DateTime parses date as an RFC 3339 timestamp. A malformed value throws here, before any
    // request is sent, and in createEventTask that reaches onError.
    snippet.scheduledStartTime = DateTime(date)
    val status = LiveBroadcastStatus()
    status.privacyStatus = privacy
    val contentDetails = LiveBroadcastContentDetails()
    val monitorStream = MonitorStreamInfo()
    monitorStream.enableMonitorStream = false
    contentDetails.monitorStream = monitorStream
    contentDetails.latencyPreference = "ultraLow"
    contentDetails.enableAutoStart = true
    this.kind = "youtube#liveBroadcast"
    this.snippet = snippet
    this.status = status
    this.contentDetails = contentDetails
}

fun getYouTubeService(): YouTube {
    val transport: HttpTransport = AndroidHttp.newCompatibleTransport()
    val jsonFactory: JsonFactory = JacksonFactory.getDefaultInstance()
    return YouTube.Builder(
        transport, jsonFactory,
        HttpRequestInitializer { }).setApplicationName("Kast")
        .build()
}

fun LiveStream.createBaseLiveStream() {
    val snippet = LiveStreamSnippet()
    // Every stream gets this same fixed title, whatever the broadcast is called.
    snippet.title = "KastStream"
    val cdnSettings = CdnSettings()
    cdnSettings.frameRate = "30fps"
    cdnSettings.resolution = "720p"
    cdnSettings.ingestionType = "rtmp"
    this.kind = "youtube#liveStream"
    this.snippet = snippet
    this.cdn = cdnSettings
}
