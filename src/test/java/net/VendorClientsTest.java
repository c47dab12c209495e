/*
 * Runs the vendor client classes against a VendorServer that each test starts on a fresh data
 * folder holding one account, and stops afterwards. AuthRequest sessions log in, upload, query,
 * download and delete. HttpClient and SocketClient write lines and a photo to the line port.
 * Downloader fetches over the HTTP port. The tests check return values and the files the server
 * leaves in its data folder.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vendorserver.VendorServer;

/** The vendor server's client classes against the stand-in. */
public class VendorClientsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    VendorServer server;
    File data;

    @Before
    public void start() throws Exception {
        // The account line gives user, password and mail address, so "secret" is the only password
        // that logs in. Every port the clients use is read back from the server rather than fixed
        // here.
        data = folder.newFolder("server");
        Files.write(new File(data, "accounts.txt").toPath(), "anna secret anna@mail.example\n".getBytes());
        server = new VendorServer(data, 0, 0, 0);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Sessions differ only in the password. The anonymous subclass adds each login message to the
     * caller's list, so a test can read and count them.
     */
    AuthRequest session(String password, List<String> messages) {
        AuthRequest session = new AuthRequest(null, null, 1.234F) {
            @Override
            public void onLoginMessage(String message) {
                messages.add(message);
            }
        };
        session.setHost("127.0.0.1");
        session.setPort(server.requestPort());
        session.setUser("anna");
        session.setPassword(password);
        return session;
    }

    @Test
    public void authRequestUploadsListsAndDownloadsFiles() throws Exception {
        // The track's name and its 3000 zero bytes reappear in the listing checked below, as the
        // name's time and as 3 kb.
        File wpt = folder.newFile("Home.wpt"), trk = folder.newFile("2024-05-01-10-30.trk");
        Files.write(wpt.toPath(), "2024-05-01 10:30:00 Home 11.5 48.1 520.0\n".getBytes());
        Files.write(trk.toPath(), new byte[3000]);
        AuthRequest session = session("secret", new ArrayList<>());
        int[] total = new int[1];
        session.setListener(new HttpClient() {
            @Override
            public void onTotalBytes(int bytes) {
                total[0] = bytes;
            }
        });
        // Status codes seen in these tests are 0 with the right password, 2 with a wrong one, and
        // 1 from login once the server is gone.
        assertEquals(0, session.getStatus());
        assertTrue(session.upload(new File[] { wpt, trk }));
        assertEquals(3000, total[0]);
        assertTrue(session.hasWayPoint("Home"));
        assertFalse(session.hasTrack("2023-01-01-00-00"));
        assertEquals("[2024-05-01 10:30 3 kb]", session.listTracks(0, true).toString());

        File back = folder.newFile("back.trk"), wps = folder.newFile("tmp.wpt");
        // The track comes back byte for byte and the waypoints line for line.
        assertTrue(session.downloadTrackFile(back, "2024-05-01-10-30"));
        assertArrayEquals(Files.readAllBytes(trk.toPath()), Files.readAllBytes(back.toPath()));
        assertTrue(session.receiveFile(wps));
        assertEquals(Files.readAllLines(wpt.toPath()), Files.readAllLines(wps.toPath()));
        assertTrue(session.delete(0, "2024-05-01-10-30"));
        assertFalse(session.downloadCourse(back, "2024-05-01-10-30"));
        assertEquals("No such course: 2024-05-01-10-30", session.getErrorMessage());
    }

    @Test
    public void authRequestReportsRefusedLoginAndMissingServer() throws Exception {
        List<String> messages = new ArrayList<>();
        AuthRequest session = session("wrong", messages);
        session.setClient(new HttpClient());
        assertEquals(2, session.getStatus());
        assertEquals("[Wrong user name or password]", messages.toString());

        // With the server stopped, login reports 1 and adds no message, so the list still holds
        // only the refusal.
        server.stop();
        assertEquals(1, session.login());
        assertEquals(1, messages.size());
    }

    @Test
    public void lineClientsSendLivePointsAndPhoto() throws Exception {
        HttpClient live = new HttpClient();
        live.setTimeout(5000);
        // The line sent is answered with "ok" and leaves exactly one line in the user's live file.
        assertTrue(live.connect("127.0.0.1", server.linePort()));
        live.send("anna 1.234 point 1714559400 11.500000 48.100000 520.0 5.00 3.10 120.0 4.0 130 80");
        assertEquals("ok", live.readResponse());
        live.close();
        assertEquals(1, Files.readAllLines(new File(data, "live/anna.txt").toPath()).size());

        File photo = folder.newFile("waypoint.jpg");
        Files.write(photo.toPath(), new byte[5000]);
        SocketClient client = new SocketClient();
        assertTrue(client.connect("127.0.0.1", server.linePort()));
        // On one connection a header line is answered "ok", then the file bytes are answered "ok"
        // again. The header's first field becomes the user folder and its last field the photo's
        // file name, stored as .jpg.
        client.writeLine("phone1 1.23 bmp 2024-05-01_10-30-00");
        assertEquals("ok", client.readLine());
        assertTrue(client.sendFile(photo));
        assertEquals("ok", client.readLine());
        client.disconnect();
        assertEquals(5000, new File(data, "users/phone1/photos/2024-05-01_10-30-00.jpg").length());
    }

    @Test
    public void downloaderFetchesSrtmTileWithProgress() throws Exception {
        String base = "http://127.0.0.1:" + server.httpPort();
        int[] done = new int[1];
        Downloader downloader = new Downloader() {
            @Override
            public void onComplete(int bytes) {
                done[0] = bytes;
            }
        };
        File tile = folder.newFile("N47E011.hgt.zip");
        assertTrue(downloader.download(base + "/srtm3/N47E011.hgt.zip", tile));
        assertEquals(tile.length(), done[0]);
        // A failed download returns false and leaves no file, even though the tile file already
        // existed from the successful download.
        assertFalse(downloader.download(base + "/srtm3/bad.zip", tile));
        assertFalse(tile.exists());
    }
}
