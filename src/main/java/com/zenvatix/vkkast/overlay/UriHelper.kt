/*
 * Builds store page URIs from package names and checks whether a given package is installed.
 */
package com.zenvatix.vkkast.overlay

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri

object UriHelper {

    private val GOOGLE_PLAY = "https://play.google.com/store/apps/details?id="

    fun getGooglePlay(packageName: String?): Uri? {
        // A null package name yields null rather than a URI.
        packageName ?: return null
        return Uri.parse(GOOGLE_PLAY + packageName)
    }

    fun isPackageExists(context: Context, targetPackage: String): Boolean {
        val packages: List<ApplicationInfo>
        val pm: PackageManager = context.packageManager
        // Scans installed applications one by one and returns on the first exact name match.
        packages = pm.getInstalledApplications(0)
        for (packageInfo in packages) {
            if (packageInfo.packageName == targetPackage) {
                return true
            }
        }
        return false
    }
}
