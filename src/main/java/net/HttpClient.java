package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain TCP line client for the app's server (live tracking on port 8888), and the connection
 * that AuthRequest talks through. Byte transfers report to onProgress and, at their end, onTotal,
 * which subclasses override to show progress.
 */
public class HttpClient {
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int timeout = 10000;

    public void setTimeout(int ms) {
        timeout = ms;
    }

    /** False when no connection opens within the timeout. */
    public boolean connect(String host, int port) {
        close();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return true;
        }
        catch (IOException | IllegalArgumentException e) {
            close();
            return false;
        }
    }

    /** Sends one line. */
    public void send(String line) {
        try {
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
        }
        catch (IOException | NullPointerException e) {
        }
    }

    /** The next line, without its end, or "" when none comes. */
    public String receive() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                line.write(c);
            return line.toString("UTF-8").trim();
        }
        catch (IOException | NullPointerException e) {
            return "";
        }
    }

    public String readResponse() {
        return receive();
    }

    /** Copies length bytes from the connection into dest; false when fewer arrive. */
    public boolean receiveBytes(OutputStream dest, int length) {
        return copy(in, dest, length);
    }

    /** Copies length bytes from src onto the connection. */
    public boolean sendBytes(InputStream src, int length) {
        return copy(src, out, length);
    }

    private boolean copy(InputStream src, OutputStream dest, int length) {
        byte[] buf = new byte[4096];
        int done = 0;
        try {
            while (done < length) {
                int n = src.read(buf, 0, Math.min(buf.length, length - done));
                if (n < 0)
                    break;
                dest.write(buf, 0, n);
                done += n;
                onProgress(done, length);
            }
            dest.flush();
        }
        catch (IOException | NullPointerException e) {
        }
        onTotal(done);
        return done == length;
    }

    public void close() {
        try {
            if (socket != null)
                socket.close();
        }
        catch (IOException e) {
        }
        socket = null;
        in = null;
        out = null;
    }

    /** bytes transferred so far of total. */
    public void onProgress(int bytes, int total) {
    }

    /** The bytes transferred, at the end of a transfer. */
    public void onTotal(int bytes) {
        onTotalBytes(bytes);
    }

    public void onTotalBytes(int bytes) {
    }
}
