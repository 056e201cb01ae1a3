/*
 * Stand-in for the vendor's servers (channel lists, sign-in, billing, update, snapshots and the
 * preroll ad service), which cannot be reached here. One HTTP server on loopback serves them all
 * from stubs/data; the app is pointed at it with the tvu.server setting. Accounts live in memory.
 * Billing answers unpaid: only a test's own markPaid() makes a purchase go through, and only a
 * purchase (or a test's own grant()) gives the user the full version, feature 201.
 */
package com.gardario.android.tvulite.testing;

import com.gardario.android.tvulite.utility.SecurityUtil;
import com.gardario.tvukeys.KeyMgr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.apache.commons.lang.StringEscapeUtils;

public class StubServer {
    static final File DATA = new File("stubs/data");
    static final String LIST_VERSION = "2026-12-01 00:00:00";

    /** One in-memory account. */
    static class Account {
        long id;
        String password;
        String nick;
        boolean paid;
        boolean holds;
        String card;
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private String latestVersion = "1.1.0";
    private String subscribeError = "E10008";
    private long nextId = 0x1a2b;
    private volatile CountDownLatch listLatch;
    /** A test's own setting: when not 0, every answer has this status (200: a cut-off reply). */
    public volatile int brokenStatus;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server and points the app at it (the tvu.server setting). */
    public static StubServer startForApp() throws IOException {
        StubServer stub = new StubServer();
        System.setProperty("tvu.server", stub.url());
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("tvu.server");
    }

    /** A test's own call: the user's card payments go through. */
    public synchronized void markPaid(String user) {
        accounts.get(user).paid = true;
    }

    /** A test's own call: the user already holds the full version (feature 201). */
    public synchronized void grant(String user) {
        accounts.get(user).holds = true;
    }

    public synchronized void addAccount(String user, String password, String nick) {
        Account a = new Account();
        a.id = nextId++;
        a.password = password;
        a.nick = nick;
        accounts.put(user, a);
    }

    /** Holds the channel list answers until release(), as a slow server would. */
    public void hold() {
        listLatch = new CountDownLatch(1);
    }

    public void release() {
        listLatch.countDown();
    }

    /** The error an unpaid purchase gets (E10008, card declined, unless a test says otherwise). */
    public synchronized void setSubscribeError(String id) {
        subscribeError = id;
    }

    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** How often a path was requested. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** The last request (decrypted XML) with the given root element, or null. */
    public synchronized String lastRequest(String root) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (root.equals(root(requests.get(i)))) {
                return requests.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "text/xml";
        try {
            synchronized (this) {
                hits.merge(path, 1, Integer::sum);
            }
            String xml = xmlText(ex);
            if (brokenStatus != 0) {
                ex.sendResponseHeaders(brokenStatus, brokenStatus == 200 ? 3 : -1);
                ex.getResponseBody().write(brokenStatus == 200 ? utf8("<X_") : new byte[0]);
                ex.close();
                return;
            }
            if (path.startsWith("/list/") && listLatch != null) {
                listLatch.await();
            }
            if (xml != null && path.startsWith("/svc/ssb/")) {
                xml = SecurityUtil.aes256Decrypt(xml, KeyMgr.GetKeyByTag('N'));
            }
            if (xml != null) {
                synchronized (this) {
                    requests.add(xml);
                }
            }
            if (path.equals("/list/live")) {
                body = dynamicList();
                type = "application/octet-stream";
            } else if (path.startsWith("/cs/s/")) {
                body = snapshot(path);
                type = "image/jpeg";
            } else if (path.equals("/preroll/playlist.xml")) {
                body = Files.readAllBytes(new File(DATA, "playlist.xml").toPath());
            } else if (path.equals("/preroll/ad.3gp")) {
                body = Files.readAllBytes(new File(DATA, "ad.3gp").toPath());
            } else if (path.startsWith("/track/") || path.equals("/click")) {
                body = new byte[0];
            } else if (path.startsWith("/updateservice/package/")) {
                body = Files.readAllBytes(new File(DATA, "update/" + path.substring(23)).toPath());
            } else if (path.equals("/updateservice/checkupdate")) {
                body = utf8(update());
            } else if (xml != null) {
                body = utf8(answer(xml));
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String xmlText(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            if (pair.startsWith("xmltext=")) {
                return URLDecoder.decode(pair.substring(8), "UTF-8");
            }
        }
        return null;
    }

    private synchronized String answer(String xml) throws IOException {
        switch (root(xml)) {
            case "X_GET_CHANNEL_LIST":
                return channelList(attr(xml, "version"));
            case "X_GET_SUBSCRIBED_CHANNELS":
                return subscribed(Long.parseLong(field(xml, "USERID"), 16));
            case "X_RD_LOGIN":
                return login(field(xml, "USERNAME"), field(xml, "PASSWORD"));
            case "X_CREATE_ACCOUNT":
                return createAccount(xml);
            case "X_SSB_CHECK":
                Account checked = byId(field(xml, "USER_ID"));
                boolean held = checked != null && checked.holds && "FE".equals(field(xml, "ITEM_CODE"));
                return "<X_SSB_CHECK_RESPONSE result=\"" + (held ? "success" : "failure") + "\"/>";
            case "X_SSB_FIND_PLAN":
                return new String(Files.readAllBytes(new File(DATA, "plans.xml").toPath()),
                        StandardCharsets.UTF_8).replaceAll("(?s)<\\?xml.*?\\?>|<!--.*?-->", "").trim();
            case "X_GET_CC":
                Account holder = byId(field(xml, "USER_ID"));
                return holder == null || holder.card == null ? "<X_GET_CC_RESPONSE result=\"failure\"/>"
                        : "<X_GET_CC_RESPONSE result=\"success\"><CC_NUM>" + mask(holder.card) + "</CC_NUM></X_GET_CC_RESPONSE>";
            case "X_REGISTER_CC":
                return registerCc(xml);
            case "X_SSB_SUBSCRIBE":
                Account buyer = byId(field(xml, "USER_ID"));
                if (buyer != null && buyer.paid && buyer.card != null) {
                    buyer.holds = true;
                    return "<X_SSB_SUBSCRIBE result=\"success\"/>";
                }
                // unpaid: the card is refused
                return "<X_SSB_SUBSCRIBE result=\"failure\"><ERRORS><ERROR id=\"" + subscribeError
                        + "\">payment refused</ERROR></ERRORS></X_SSB_SUBSCRIBE>";
            default:
                throw new IOException("unknown request " + root(xml));
        }
    }

    /** The catalogue as a full list, or an empty increment when the app already has this version. */
    private String channelList(String version) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean full = !LIST_VERSION.equals(version);
        sb.append("<X_GET_CHANNEL_LIST_RESPONSE result=\"success\" type=\"").append(full ? "full" : "increment")
                .append("\" version=\"").append(LIST_VERSION).append("\"><COUNTRY>US</COUNTRY>");
        if (full) {
            Map<String, StringBuilder> groups = new HashMap<>();
            for (String[] ch : rows("channels.tsv")) {
                sb.append("<CH AF=\"0\" FCHID=\"").append(Long.parseLong(ch[0]) << 12).append("\">")
                        .append("<N L=\"").append(ch[7]).append("\">").append(esc(ch[2])).append("</N>")
                        .append("<D L=\"").append(ch[7]).append("\">").append(esc(ch[3])).append("</D>")
                        .append("<NUM>").append(ch[1]).append("</NUM><T>").append(ch[4]).append("</T>")
                        .append("<B>").append(ch[5]).append("</B><C>").append(ch[6]).append("</C>")
                        .append("<PL>").append(ch[7]).append("</PL><BP>0</BP><OAP>0</OAP><VP>0</VP></CH>");
                for (String g : ch[8].split(",")) {
                    groups.computeIfAbsent(g, k -> new StringBuilder()).append("<GC>").append(ch[0]).append("</GC>");
                }
            }
            int sort = 0;
            for (String[] g : rows("groups.tsv")) {
                sb.append("<G ID=\"").append(g[0]).append("\" N=\"").append(esc(g[1])).append("\" S=\"")
                        .append(sort++).append("\">").append(groups.getOrDefault(g[0], new StringBuilder()))
                        .append("</G>");
            }
        }
        return sb.append("</X_GET_CHANNEL_LIST_RESPONSE>").toString().replace("><", ">\n<"); // one element a line
    }

    /** docver, 3-byte length, version (seconds), then per channel FCHID, quality, status. */
    private byte[] dynamicList() throws IOException {
        List<String[]> channels = rows("channels.tsv");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int length = 4 + 6 * channels.size();
        out.writeByte(2);
        out.writeByte(length >> 16);
        out.writeShort(length & 0xffff);
        out.writeInt((int) (System.currentTimeMillis() / 1000));
        for (String[] ch : channels) {
            out.writeInt((int) (Long.parseLong(ch[0]) << 12));
            out.writeByte(Integer.parseInt(ch[9]));
            out.writeByte(Integer.parseInt(ch[10]));
        }
        return bytes.toByteArray();
    }

    private String subscribed(long userId) throws IOException {
        StringBuilder sb = new StringBuilder("<X_GET_SUBSCRIBED_CHANNELS_RESPONSE result=\"success\">");
        Account a = byId(Long.toHexString(userId));
        if (a != null && a.holds) {
            for (String[] ch : rows("channels.tsv")) {
                if (!"F".equals(ch[4])) {
                    sb.append("<CH FCHID=\"").append(Long.parseLong(ch[0]) << 12).append("\" PW=\"pw")
                            .append(ch[0]).append("\"/>");
                }
            }
            sb.append("<FE FEID=\"201\"/>");
        }
        return sb.append("</X_GET_SUBSCRIBED_CHANNELS_RESPONSE>").toString();
    }

    private String login(String user, String password) {
        Account a = accounts.get(user);
        if (a == null || !a.password.equals(password)) {
            return "<X_RD_LOGIN_RESPONSE result=\"failure\"><ERROR>Wrong user name or password</ERROR></X_RD_LOGIN_RESPONSE>";
        }
        return "<X_RD_LOGIN_RESPONSE result=\"success\"><USER_ID>" + Long.toHexString(a.id) + "</USER_ID><ALIAS>"
                + esc(a.nick) + "</ALIAS></X_RD_LOGIN_RESPONSE>";
    }

    private String createAccount(String xml) {
        String user = field(xml, "USERNAME");
        if (accounts.containsKey(user)) {
            return "<X_CREATE_ACCOUNT_RESP result=\"failure\"><ERRORS><ERROR id=\"E10002\">user exists</ERROR>"
                    + "</ERRORS></X_CREATE_ACCOUNT_RESP>";
        }
        addAccount(user, field(xml, "PASSWORD"), field(xml, "NICKNAME"));
        return "<X_CREATE_ACCOUNT_RESP result=\"success\"/>";
    }

    private String registerCc(String xml) {
        Account a = byId(field(xml, "USER_ID"));
        String number = field(xml, "CARD_NUM");
        String error = a == null ? "E10003" : number.matches("\\d{12,19}") ? null : "E10001";
        if (error != null) {
            return "<X_REGISTER_CC_RESPONSE result=\"failure\"><ERRORS><ERROR id=\"" + error
                    + "\">card refused</ERROR></ERRORS></X_REGISTER_CC_RESPONSE>";
        }
        a.card = number;
        return "<X_REGISTER_CC_RESPONSE result=\"success\"/>";
    }

    private String update() throws Exception {
        File pkg = new File(DATA, "update/tvlite-1.1.0.apk");
        return ("<X_UPDATE_RESPONSE result=\"success\"><PRODUCT_LATEST_VERSION build=\"2\">" + latestVersion
                + "</PRODUCT_LATEST_VERSION><PRODUCT_FORCE_UPGRADE>0</PRODUCT_FORCE_UPGRADE>"
                + "<PRODUCT_FEATURE>Faster channel list</PRODUCT_FEATURE><FILE name=\"" + pkg.getName()
                + "\" size=\"" + pkg.length() + "\" checksum=\"" + SecurityUtil.encrypt2HexStr(pkg, "SHA-512")
                + "\"><FILE_URL>http://update.streamco.example/updateservice/package/" + pkg.getName()
                + "</FILE_URL></FILE></X_UPDATE_RESPONSE>").replace("><", ">\n  <"); // indented
    }

    /** A plain placeholder picture in a colour of its own for each channel. */
    private static byte[] snapshot(String path) throws IOException {
        int chid = Integer.parseInt(path.replaceAll("\\D", ""));
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((chid * 0.13f) % 1f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private Account byId(String hexId) {
        for (Account a : accounts.values()) {
            if (Long.toHexString(a.id).equals(hexId)) {
                return a;
            }
        }
        return null;
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DATA, file).toPath())) {
            if (!line.startsWith("#") && !line.isBlank()) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    static String root(String xml) {
        Matcher m = Pattern.compile("<(\\w+)").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static String field(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? StringEscapeUtils.unescapeXml(m.group(1)) : null;
    }

    static String attr(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"(.*?)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String mask(String card) {
        return "************" + card.substring(card.length() - 4);
    }

    private static String esc(String s) {
        return StringEscapeUtils.escapeXml(s);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
