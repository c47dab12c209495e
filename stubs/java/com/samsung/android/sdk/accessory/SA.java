// Stand-in for the Samsung accessory SDK (not served by any registry): the members that
// ProviderService uses. The watch is a device; through SAPeerAgent a run or a test plays it.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/** The SDK's entry point: checks that the app declares its accessory service profile. */
public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (SAAgent.profileId(context) == null) {
            throw new SsdkUnsupportedException("no accessory service profile");
        }
    }
}
