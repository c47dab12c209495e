package net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The line client with the names that the photo upload uses, and sendFile: a line with the file's
 * length, then its bytes.
 */
public class SocketClient extends HttpClient {

    public void writeLine(String line) {
        send(line);
    }

    public String readLine() {
        return receive();
    }

    public boolean sendFile(File file) {
        try (InputStream src = new FileInputStream(file)) {
            send(Long.toString(file.length()));
            return sendBytes(src, (int) file.length());
        }
        catch (IOException e) {
            return false;
        }
    }

    public void disconnect() {
        close();
    }
}
