/*
 * Immutable event pairing an int result code with a Parcelable payload, both set at construction.
 */
package com.zenvatix.vkkast.eventbus;

import android.os.Parcelable;

public class OnGetCapturePermission {
    public final int resultCode;
    public final Parcelable data;

    public OnGetCapturePermission(int resultCode, Parcelable data){
        this.resultCode = resultCode;
        this.data = data;
    }
}
