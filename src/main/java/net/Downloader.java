package net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file (SRTM3 tiles, map tiles), reporting to onProgress as bytes arrive
 * and to onComplete with the total.
 */
public class Downloader {

    /** False on a failed request or an incomplete file, which is then deleted. */
    public boolean download(String url, File file) {
        int done = 0;
        boolean ok = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int total = conn.getContentLength();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        onProgress(done, total);
                    }
                }
                ok = total < 0 || done == total;
            }
            conn.disconnect();
        }
        catch (IOException e) {
        }
        if (!ok)
            file.delete();
        onComplete(done);
        return ok;
    }

    public void onProgress(int bytes, int total) {
    }

    public void onComplete(int bytes) {
    }
}
