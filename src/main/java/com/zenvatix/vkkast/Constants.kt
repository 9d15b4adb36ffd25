/*
 * Shared string keys for Intent extras that carry stream, chat, permission and avatar data between
 * components, plus an ACTION key whose value names a command for a service to run.
 */
package com.zenvatix.vkkast

const val PARAM_GROUP_ID = "PARAM_GROUP_ID"
const val PARAM_BROADCAST_ID = "PARAM_BROADCAST_ID"
const val PARAM_VIDEO_ID = "PARAM_VIDEO_ID"
const val PARAM_POST_ID = "PARAM_POST_ID"
const val PARAM_BOUNDED_STREAM_ID = "PARAM_BOUNDED_STREAM_ID"
const val PARAM_STREAM_NAME = "PARAM_STREAM_NAME"
const val PARAM_STREAM_URL = "param_stream_url"
const val ACTION = "ACTION"
/**
 * OkOverlay compares the ACTION extra to this value ignoring case, then stops streaming and the
 * service.
 */
const val ACTION_DESTROY = "ACTION_DESTROY"


const val PARAM_CHAT_SERVER = "PARAM_CHAT_SERVER"
const val PARAM_SOCKET_LOGIN_KEY = "PARAM_SOCKET_LOGIN_KEY"
const val PARAM_STREAM_DATA = "PARAM_STREAM_DATA"
const val PARAM_STREAMER_ID = "PARAM_STREAMER_ID"
const val PARAM_PERMISSION_CODE = "param_perm_code"
const val PARAM_PERMISSION_INTENT = "param_perm_intent"
const val PARAM_META_ROTATION = "PARAM_META_ROTATION"
const val PARAM_AVATAR_URL = "param_avatar_url"
