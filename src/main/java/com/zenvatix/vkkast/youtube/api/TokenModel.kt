/*
 * Gson maps the snake_case fields of an OAuth token JSON response onto these properties.
 */
package com.zenvatix.vkkast.youtube.api

import com.google.gson.annotations.SerializedName

data class TokenModel(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_in")
    val expiresIn: Double,
    @SerializedName("scope")
    val scope: String,
    @SerializedName("token_type")
    val tokenType: String
)
