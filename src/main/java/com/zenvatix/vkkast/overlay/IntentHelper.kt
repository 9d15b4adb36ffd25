/*
 * Builds a view intent for this app's store page.
 */
package com.zenvatix.vkkast.overlay

import android.content.Context
import android.content.Intent

object IntentHelper {

    private val GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending"

    fun createIntentForGooglePlay(context: Context): Intent {
        val packageName = context.packageName
        val playStore = Intent(Intent.ACTION_VIEW, UriHelper.getGooglePlay(packageName))
        // Pinned to the store app only when it is installed; otherwise any handler of the link may
        // open it.
        if (UriHelper.isPackageExists(context, GOOGLE_PLAY_PACKAGE_NAME)) {
            playStore.setPackage(GOOGLE_PLAY_PACKAGE_NAME)
        }
        return playStore
    }
}
