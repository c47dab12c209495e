// Stand-in for the Samsung accessory SDK (not served by any registry): the members that
// ProviderService uses. The watch is a device; through SAPeerAgent a run or a test plays it.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
