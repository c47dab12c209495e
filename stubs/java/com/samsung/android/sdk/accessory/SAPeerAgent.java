// Stand-in for the Samsung accessory SDK (not served by any registry): the members that
// ProviderService uses. The watch is a device; through SAPeerAgent a run or a test plays it.
package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The watch's side of a connection. A run or a test plays the watch with it: it asks an agent
 * for a connection, sends text messages and reads the replies.
 */
public class SAPeerAgent {
    private final SAPeerAccessory accessory;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    SASocket socket;

    public SAPeerAgent(SAPeerAccessory accessory) {
        this.accessory = accessory;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    /** Asks the phone's agent for a service connection, as the watch app does when it starts. */
    public void requestServiceConnection(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** Sends a text message to the phone on the profile's first channel. */
    public void send(String message) {
        socket.onReceive(socket.channelId, message.getBytes());
    }

    /** The next message that the phone sent, or null after the timeout. */
    public String nextMessage(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The watch goes out of reach. */
    public void disconnect() {
        SASocket lost = socket;
        socket = null;
        lost.onServiceConnectionLost(SASocket.CONNECTION_LOST_DEVICE_DETACHED);
    }

    void deliver(byte[] data) {
        received.add(new String(data));
    }
}
