/*
 * One chat comment as the overlay shows it, with optional photo attachments.
 */
package com.zenvatix.vkkast.models

data class Comment(
        var text: String = "",
        val author: String,
        var avatar: String?,
        val date: Long = 0L,
        val attachmentPhotoUrl: String?,
        val attachmentPhotoUrlSmall: String?
) {
    /**
     * Because it is declared in the body, data-class equals, hashCode and copy ignore it; it
     * starts at 0.
     */
    var color: Int = 0
}
