package net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A request to the app's server (port 9667), one connection per call, through the HttpClient that
 * setListener gives (its callbacks see the transfers). Each call sends one line of URL-encoded
 * fields: command, app version, device, user, password, check mode, path, kind, name. The server
 * answers "ok [text]" or "error <message>"; data follows an "ok <length>" reply as that many bytes,
 * and an upload waits for "ok", sends a length line and the bytes, then reads the final reply.
 * Status 0 is success, 1 no connection, 2 refused by the server.
 */
public class AuthRequest {
    protected final Context context;
    /** What connect() asks the server. */
    protected String command = "login";
    private HttpClient client;
    private final float version;
    private String host = "", device = "", user = "", password = "", check = "", path = "";
    private int port = 9667, timeout = 10000, status;
    private String error = "", reply = "";

    public AuthRequest(Context context, HttpClient client, float version) {
        this.context = context;
        this.client = client != null ? client : new HttpClient();
        this.version = version;
    }

    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
    public void setDevice(String device) { this.device = device; }
    public void setClientName(String name) { setDevice(name); }
    public void setUser(String user) { this.user = user; }
    public void setAccount(String account) { setUser(account); }
    public void setPassword(String password) { this.password = password; }
    /** "no_check" asks the server to skip the password check. */
    public void setCheck(String check) { this.check = check; }
    public void setCheckMode(String check) { setCheck(check); }
    /** The server folder for uploads; empty lets the file's extension decide. */
    public void setPath(String path) { this.path = path; }
    public void setTimeout(int ms) { this.timeout = ms; }

    /** Uses client for the following calls and checks the login; getStatus tells the result. */
    public void setListener(HttpClient client) {
        this.client = client;
        login();
    }

    public void setClient(HttpClient client) { setListener(client); }

    public int getStatus() { return status; }
    public String getError() { return error; }
    public String getMessage() { return error; }
    public String getErrorMessage() { return error; }
    /** The text of the last "ok" reply. */
    public String getReply() { return reply; }

    public void onLoginMessage(String message) {
    }

    public void onLog(String message) {
    }

    public int login() {
        return ask("login", "", "");
    }

    /** Sends the command of this request; getReply holds the answer. */
    public int connect() {
        return ask(command, "", "");
    }

    /** Has the server mail a new password to the account. */
    public void send() {
        ask("reset", "", "");
    }

    private int ask(String cmd, String kind, String name) {
        if (open(cmd, kind, name))
            client.close();
        return status;
    }

    private boolean open(String cmd, String kind, String name) {
        client.setTimeout(timeout);
        if (!client.connect(host, port))
            return fail(1, "Cannot connect to " + host + ":" + port);
        String line = cmd;
        for (String field : new String[] { Float.toString(version), device, user, password, check, path, kind, name })
            line += " " + encode(field);
        client.send(line);
        String answer = client.receive();
        onLog(cmd + " " + kind + " " + name + ": " + answer);
        if (!answer.startsWith("ok")) {
            client.close();
            fail(2, answer.startsWith("error ") ? answer.substring(6) : "No reply from " + host);
            if (status == 2 && cmd.equals("login"))
                onLoginMessage(error);
            return false;
        }
        status = 0;
        error = "";
        reply = answer.substring(2).trim();
        return true;
    }

    private boolean fail(int status, String message) {
        this.status = status;
        this.error = message;
        return false;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /** Reads the data that follows an "ok <length>" reply into dest. */
    private boolean fetch(String cmd, String kind, String name, OutputStream dest) {
        if (!open(cmd, kind, name))
            return false;
        boolean ok = client.receiveBytes(dest, Integer.parseInt(reply));
        client.close();
        return ok || fail(2, "Transfer of " + name + " broken");
    }

    private boolean fetchFile(String kind, String name, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            if (fetch("get", kind, name, out))
                return true;
        }
        catch (IOException e) {
            fail(2, e.getMessage());
        }
        file.delete();
        return false;
    }

    /** type 0 lists tracks, 1 courses; one label per entry, newest first when asked. */
    public ArrayList<String> listTracks(int type, boolean newestFirst) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ArrayList<String> list = new ArrayList<>();
        if (fetch("list", type == 1 ? "course" : "track", "", data) && data.size() > 0) {
            list.addAll(Arrays.asList(new String(data.toByteArray()).split("\n")));
            Collections.sort(list);
            if (newestFirst)
                Collections.reverse(list);
        }
        return list;
    }

    public boolean downloadTrackFile(File file, String name) {
        return fetchFile("track", name, file);
    }

    public boolean downloadCourse(File file, String name) {
        return fetchFile("course", name, file);
    }

    /** Receives all of the user's waypoints, one line each. */
    public boolean receiveFile(File file) {
        return fetchFile("waypoint", "", file);
    }

    public boolean hasTrack(String name) {
        return ask("has", "track", name) == 0 && reply.equals("yes");
    }

    public boolean hasWayPoint(String name) {
        return ask("has", "waypoint", name) == 0 && reply.equals("yes");
    }

    /** type 0 deletes a track, 1 a course. */
    public boolean delete(int type, String name) {
        return ask("delete", type == 1 ? "course" : "track", name) == 0;
    }

    /** Uploads file under name; the server files it by the path or by the name's extension. */
    public boolean uploadFile(File file, String name) {
        if (!open("put", "", name))
            return false;
        boolean sent = false;
        try (InputStream in = new FileInputStream(file)) {
            client.send(Long.toString(file.length()));
            sent = client.sendBytes(in, (int) file.length());
        }
        catch (IOException e) {
        }
        String answer = client.receive();
        client.close();
        onLog("put " + name + ": " + answer);
        return (sent && answer.equals("ok")) || fail(2, answer.startsWith("error ") ? answer.substring(6) : "Upload of " + name + " failed");
    }

    public boolean upload(File[] files) {
        for (File file : files)
            if (!uploadFile(file, file.getName()))
                return false;
        return true;
    }

    public boolean uploadFiles(File[] files) {
        return upload(files);
    }
}
