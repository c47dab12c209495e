package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's vendor server, which can't be had. It speaks, on this machine, what the
 * app's net.AuthRequest, net.HttpClient, net.SocketClient and net.Downloader send:
 * <ul>
 * <li>request port (9667): one line "command version device user password check path kind name",
 *     fields URL-encoded; commands login, account, reset, list, get, has, delete, put (see README);
 * <li>line port (8888): live-tracking lines "name version text...", kept in live/name.txt, and the
 *     photo upload "device version bmp date", then a length line and the JPEG bytes;
 * <li>HTTP port (8080): /version (the current app version), /srtm3/TILE.hgt.zip, /tiles/z/x/y.png.
 * </ul>
 * Everything lives in the data folder given at its start: accounts.txt ("user password email" per
 * line), users/USER/{tracks,courses,waypoints,logs,crash,photos}/, live/, mail/, version.txt,
 * srtm3/ and tiles/. SRTM3 files and tiles that aren't there are made as flat, plain placeholders.
 * Run: VendorServer DATA_DIR [requestPort linePort httpPort]; port 0 picks a free one.
 */
public class VendorServer {
    final File dir;
    final ServerSocket requests, lines;
    final HttpServer http;
    final List<Thread> acceptors = new ArrayList<>();

    public VendorServer(File dir, int requestPort, int linePort, int httpPort) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        requests = new ServerSocket(requestPort);
        lines = new ServerSocket(linePort);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        accept(requests, true);
        accept(lines, false);
    }

    public int requestPort() { return requests.getLocalPort(); }
    public int linePort() { return lines.getLocalPort(); }
    public int httpPort() { return http.getAddress().getPort(); }

    public void stop() throws IOException {
        requests.close();
        lines.close();
        http.stop(0);
        // A socket closed while its thread waits in accept() closes when that thread leaves it.
        for (Thread t : acceptors)
            try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public static void main(String[] args) throws IOException {
        int[] ports = { 9667, 8888, 8080 };
        for (int i = 1; i < args.length && i <= 3; i++)
            ports[i - 1] = Integer.parseInt(args[i]);
        VendorServer s = new VendorServer(new File(args.length > 0 ? args[0] : "vendor-data"), ports[0], ports[1], ports[2]);
        System.out.println("vendor server: requests " + s.requestPort() + ", lines " + s.linePort() + ", http " + s.httpPort());
    }

    private void accept(ServerSocket server, boolean isRequest) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            s.setSoTimeout(30000);
                            if (isRequest)
                                request(s.getInputStream(), s.getOutputStream());
                            else
                                lines(s.getInputStream(), s.getOutputStream());
                        }
                        catch (IOException | RuntimeException e) {
                            System.err.println("vendor server: " + e);
                        }
                    }).start();
                }
                catch (IOException e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        acceptors.add(t);
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.write(c);
        if (c == -1 && line.size() == 0)
            return null;
        return line.toString("UTF-8").replaceFirst("\r$", "");
    }

    static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads a length line and that many bytes. */
    static byte[] readData(InputStream in) throws IOException {
        int length = Integer.parseInt(readLine(in));
        byte[] data = in.readNBytes(length);
        if (data.length != length)
            throw new IOException("data cut short");
        return data;
    }

    /** Keeps a name to one plain file name. */
    static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._@~+ -]", "_").replaceAll("^\\.+", "_");
    }

    // ---- request port ----

    synchronized List<String[]> accounts() throws IOException {
        List<String[]> list = new ArrayList<>();
        File f = new File(dir, "accounts.txt");
        if (f.exists())
            for (String line : Files.readAllLines(f.toPath()))
                if (line.trim().split(" +").length == 3)
                    list.add(line.trim().split(" +"));
        return list;
    }

    String[] account(String userOrEmail) throws IOException {
        for (String[] a : accounts())
            if (a[0].equals(userOrEmail) || a[2].equalsIgnoreCase(userOrEmail))
                return a;
        return null;
    }

    synchronized void resetPassword(String[] account) throws IOException {
        String chars = "abcdefghkmnpqrstuvwxyz23456789", password = "";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++)
            password += chars.charAt(random.nextInt(chars.length()));
        StringBuilder all = new StringBuilder();
        for (String[] a : accounts())
            all.append(a[0]).append(' ').append(a[0].equals(account[0]) ? password : a[1]).append(' ').append(a[2]).append('\n');
        Files.write(new File(dir, "accounts.txt").toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
        File mail = new File(dir, "mail/" + safe(account[2]) + ".txt");
        mail.getParentFile().mkdirs();
        Files.write(mail.toPath(), ("To: " + account[2] + "\nNew password for " + account[0] + ": " + password + "\n").getBytes(StandardCharsets.UTF_8));
    }

    void request(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        String[] f = line == null ? new String[0] : line.split(" ", -1);
        if (f.length != 9) {
            reply(out, "error Bad request");
            return;
        }
        for (int i = 0; i < f.length; i++)
            f[i] = URLDecoder.decode(f[i], "UTF-8");
        String cmd = f[0], user = f[3], password = f[4], check = f[5], path = f[6], kind = f[7], name = f[8];
        String[] account = account(user);
        if (cmd.equals("account")) {
            reply(out, account == null ? "ok" : "ok " + account[2]);
            return;
        }
        if (cmd.equals("reset")) {
            if (account == null)
                reply(out, "error Unknown account " + user);
            else {
                resetPassword(account);
                reply(out, "ok");
            }
            return;
        }
        boolean allowed = check.equals("no_check") ? !user.isEmpty() : account != null && account[0].equals(user) && account[1].equals(password);
        if (!allowed) {
            reply(out, "error Wrong user name or password");
            return;
        }
        File userDir = new File(dir, "users/" + safe(user));
        File folder = new File(userDir, safe(kind) + "s");
        // the app names a track as its list label does, "yyyy-MM-dd HH:mm": its file is "yyyy-MM-dd-HH-mm"
        File file = name.isEmpty() ? null : find(folder, kind.equals("track") ? name.replaceAll("[ :]", "-") : name);
        switch (cmd) {
            case "login":
                reply(out, "ok");
                break;
            case "list":
                send(out, labels(folder, kind).getBytes(StandardCharsets.UTF_8));
                break;
            case "get":
                if (name.isEmpty() && kind.equals("waypoint"))
                    send(out, concat(folder));
                else if (file == null)
                    reply(out, "error No such " + kind + ": " + name);
                else
                    send(out, Files.readAllBytes(file.toPath()));
                break;
            case "has":
                reply(out, file != null ? "ok yes" : "ok no");
                break;
            case "delete":
                reply(out, file != null && file.delete() ? "ok" : "error No such " + kind + ": " + name);
                break;
            case "put":
                String target = path.isEmpty() ? folderFor(name) : safe(path);
                if (name.isEmpty() || !safe(name).equals(name)) {
                    reply(out, "error Bad file name: " + name);
                    break;
                }
                reply(out, "ok");
                byte[] data = readData(in);
                File dest = new File(userDir, target + "/" + name);
                dest.getParentFile().mkdirs();
                // logs of one name collect, every other upload replaces the file
                Files.write(dest.toPath(), data, StandardOpenOption.CREATE, target.equals("logs")
                        ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                reply(out, "ok");
                break;
            default:
                reply(out, "error Unknown command " + cmd);
        }
    }

    static String folderFor(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "trk": return "tracks";
            case "wpt": return "waypoints";
            case "log": return "logs";
            case "jpg": return "photos";
            default: return "crash";
        }
    }

    static void send(OutputStream out, byte[] data) throws IOException {
        reply(out, "ok " + data.length);
        out.write(data);
        out.flush();
    }

    static File[] files(File folder) {
        File[] files = folder.listFiles(File::isFile);
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The file named name, name plus an extension, or else the first one starting with name. */
    static File find(File folder, String name) {
        for (File f : files(folder))
            if (f.getName().equals(name) || f.getName().replaceFirst("\\.[^.]*$", "").equals(name))
                return f;
        for (File f : files(folder))
            if (f.getName().startsWith(name))
                return f;
        return null;
    }

    static byte[] concat(File folder) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (File f : files(folder)) {
            all.write(Files.readAllBytes(f.toPath()));
            all.write('\n');
        }
        return new String(all.toByteArray(), StandardCharsets.UTF_8).replaceAll("\n+", "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Track labels start with "yyyy-MM-dd HH:mm" taken from the file name, course labels with the name. */
    static String labels(File folder, String kind) {
        StringBuilder s = new StringBuilder();
        for (File f : files(folder)) {
            String name = f.getName().replaceFirst("\\.[^.]*$", "");
            if (kind.equals("track") && name.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d.*"))
                name = name.substring(0, 10) + " " + name.substring(11, 13) + ":" + name.substring(14);
            s.append(name).append(' ').append((f.length() + 1023) / 1024).append(" kb\n");
        }
        return s.toString();
    }

    // ---- line port ----

    void lines(InputStream in, OutputStream out) throws IOException {
        String line;
        while ((line = readLine(in)) != null) {
            String[] f = line.split(" ");
            if (f.length < 3) {
                reply(out, "error Bad line");
            }
            else if (f[2].equals("bmp")) {
                reply(out, "ok");
                byte[] data = readData(in);
                File photo = new File(dir, "users/" + safe(f[0]) + "/photos/" + safe(line.substring(line.indexOf(" bmp ") + 5)) + ".jpg");
                photo.getParentFile().mkdirs();
                Files.write(photo.toPath(), data);
                reply(out, "ok");
            }
            else {
                File live = new File(dir, "live/" + safe(f[0]) + ".txt");
                live.getParentFile().mkdirs();
                synchronized (this) {
                    Files.write(live.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                reply(out, "ok");
            }
        }
    }

    // ---- HTTP port ----

    void serveHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = null;
        if (path.equals("/version"))
            file = new File(dir, "version.txt");
        else if (path.matches("/srtm3/[NS]\\d\\d[EW]\\d\\d\\d\\.hgt\\.zip"))
            file = placeholderSrtm(new File(dir, path.substring(1)));
        else if (path.matches("/tiles/\\d+/\\d+/\\d+\\.png"))
            file = placeholderTile(new File(dir, path.substring(1)));
        if (file == null || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
        }
        else {
            byte[] data = Files.readAllBytes(file.toPath());
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
        }
        ex.close();
    }

    /** A flat tile at sea level: 1201 x 1201 big-endian 16-bit heights of 0. */
    static synchronized File placeholderSrtm(File file) throws IOException {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                zip.putNextEntry(new ZipEntry(file.getName().replace(".zip", "")));
                zip.write(new byte[1201 * 1201 * 2]);
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A plain 256 x 256 tile, light and dark grey in a checkerboard so tile edges show. */
    static synchronized File placeholderTile(File file) throws IOException {
        if (!file.exists()) {
            String[] p = file.getPath().split("[/\\\\.]");
            int x = Integer.parseInt(p[p.length - 3]), y = Integer.parseInt(p[p.length - 2]);
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            int rgb = ((x + y) % 2 == 0 ? new Color(0xE0E0E0) : new Color(0xC8C8C8)).getRGB();
            for (int i = 0; i < 256; i++)
                for (int j = 0; j < 256; j++)
                    image.setRGB(i, j, rgb);
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
        }
        return file;
    }
}
