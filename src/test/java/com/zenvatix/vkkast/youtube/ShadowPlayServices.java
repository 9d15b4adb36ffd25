/*
 * Robolectric shadow that makes GoogleApiAvailability report Play services as available on the
 * test host.
 */
package com.zenvatix.vkkast.youtube;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The test host as a phone with Google Play services (robolectric.properties names it). */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Returns SUCCESS whatever the context, so callers that check before using Play services
        // take their available path.
        return ConnectionResult.SUCCESS;
    }
}
