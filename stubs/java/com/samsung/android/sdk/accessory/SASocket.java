// Stand-in for the Samsung accessory SDK (not served by any registry): the members that
// ProviderService uses. The watch is a device; through SAPeerAgent a run or a test plays it.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

/** One connection to a watch; the app's subclass receives its messages. */
public abstract class SASocket {
    public static final int CONNECTION_LOST_DEVICE_DETACHED = 521;

    SAPeerAgent peer;
    int channelId;

    protected SASocket(String name) {
    }

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int errorCode);

    public void send(int channelId, byte[] data) throws IOException {
        if (peer == null || peer.socket != this) {
            throw new IOException("not connected");
        }
        peer.deliver(data);
    }
}
