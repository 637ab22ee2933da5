/*
 * Stand-in for the servers behind SSConstants' URLs, which can't be had: the forms API server
 * (API_URL, "/api/") and the cloud backup and update server (CLOUD_BASE_URL, "/brcbackup/...").
 * It answers only the calls the app makes, in the formats its parsers read, from a data folder:
 *   users.txt            "userid:password" lines
 *   forms/*.xml          one form each: <form formid version ...><element id type .../>...</form>
 *   inspections/*.xml    one completed inspection each: <inspection ...><record .../>...</inspection>
 *   buildings.xml        <buildinglist><building buildingid name .../>...</buildinglist>
 *   updates/             update packages named like BRForms_1210.apk (version 1.2.10)
 * Uploaded backups are stored under a backup folder, <backup dir>/<userid>/<file name>.
 * Sessions and cloud tokens live in memory. Binds 127.0.0.1 only.
 *
 * Run: java stubs/server/com/solmevik/BRForms/stub/BackendServer.java <port> <data dir> [backup dir]
 */
package com.solmevik.BRForms.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class BackendServer {

    // Field lists in the order they are sent; "name=x" sends x when the data file leaves it out.
    private static final String[] FORM_LIST = {"formid", "version", "title", "updateddate"};
    private static final String[] FORM_HEAD = {"formid", "version", "status", "authoruserid", "updateddate",
            "title", "inspectiontitlelabel", "inspectionidentifierlabel", "inspectionidentifierprefix"};
    private static final String[] ELEMENT = {"id", "type", "order", "string", "codereference", "codetext",
            "maxcharacters=0", "requirementtype=0", "defaultstring1", "defaultstring2", "defaultdate1",
            "defaultdate2", "defaultboolean1=false", "defaultboolean2=false", "defaultother1", "defaultother2",
            "selectionlist", "defaultbinarysize=0", "defaultbinary"};
    private static final String[] INSPECTION_LIST = {"inspectionid", "userid", "title", "formid", "formtitle",
            "version", "statusflag", "statusflagid", "statusflagoutofdate=false", "synchronizeddate",
            "identifier", "linkedbuildingid", "linkedbuildingname"};
    private static final String[] INSPECTION_HEAD = {"formid", "version", "title", "identifier", "note",
            "linkedbuildingid", "linkedbuildingname", "startdate", "enddate"};
    private static final String[] RECORD = {"elementid", "subelementid=0", "entrydate", "answerstring1",
            "answerstring2", "answerdate1", "answerdate2", "answerboolean1=false", "answerboolean2=false",
            "answerother1", "answerother2", "answerlist", "answernote", "answerbinarysize=0", "answerbinary"};
    // Cloud calls whose reply the app reads as text even when the token is refused.
    private static final List<String> TEXT_CALLS = Arrays.asList("retrieveBackupList", "updateCheck", "validateToken");
    private static final String FILE_PART = " file";

    private final HttpServer server;
    /** Set by a run: XML replies indented and text replies ending in a line break, as many servers send them. */
    public volatile boolean pretty;
    private final File dataDir;
    private final File backupDir;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /**
     * Tokens, like sessions, map to a user id and are never removed, so each stays valid until the
     * server stops.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public BackendServer(int port, File dataDir, File backupDir) throws IOException {
        this.dataDir = dataDir;
        this.backupDir = backupDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.createContext("/brcbackup/", this::handle);
        server.start();
    }

    /** Starts on the given port (0 = a free one), backups stored under dataDir/backups. */
    public static BackendServer start(int port, File dataDir) throws IOException {
        return new BackendServer(port, dataDir, new File(dataDir, "backups"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args[1]);
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]), dataDir,
                args.length > 2 ? new File(args[2]) : new File(dataDir, "backups"));
        System.out.println("BackendServer on http://127.0.0.1:" + backend.getPort() + " serving " + dataDir);
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> p = params(ex);
            if (ex.getRequestURI().getPath().startsWith("/api/")) {
                api(ex, p);
            } else {
                cloud(ex, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", "server error: " + e);
            } catch (IOException ignored) {
            }
        } finally {
            // The exchange is closed on every path, so a client never waits for a reply that will
            // not come.
            ex.close();
        }
    }

    // ---- forms API: XML in the <response> envelope, errors as HTTP 200 with the error text ----

    private void api(HttpExchange ex, Map<String, String> p) throws Exception {
        String call = p.getOrDefault("a", "");
        if (call.equals("login")) {
            String user = p.getOrDefault("userid", "");
            if (passwordMatches(user, p.get("password"))) {
                String session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                sessions.put(session, user);
                xml(ex, true, 1, "200 OK", "<jsessionid>" + session + "</jsessionid>");
            } else {
                xml(ex, false, 0, "401 Unauthorized", "");
            }
            return;
        }
        // A missing Cookie header becomes the text "null" through String.valueOf, which holds no
        // session id and is refused.
        Matcher cookie = Pattern.compile("JSESSIONID=([^;\\s]+)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        if (!cookie.find() || !sessions.containsKey(cookie.group(1))) {
            xml(ex, false, 0, "402 Invalid Session", "");
            return;
        }
        StringBuilder out = new StringBuilder();
        int count = 0;
        switch (call) {
            case "formList":
                out.append("<formlist>");
                for (Element form : load("forms")) {
                    out.append("<form>").append(fields(form, FORM_LIST)).append("</form>");
                    count++;
                }
                out.append("</formlist>");
                break;
            case "formGet":
                Element form = form(p.get("formid"), p.get("version"));
                if (form == null) {
                    xml(ex, false, 0, "invalidid", "");
                    return;
                }
                out.append("<form>").append(fields(form, FORM_HEAD)).append("<elementlist>");
                for (Element element : children(form, "element")) {
                    out.append("<element>").append(fields(element, ELEMENT)).append("</element>");
                }
                out.append("</elementlist></form>");
                count = 1;
                break;
            case "inspectionList":
                String search = p.getOrDefault("search", "").toLowerCase();
                out.append("<inspectionlist>");
                for (Element inspection : load("inspections")) {
                    Element of = form(inspection.getAttribute("formid"), inspection.getAttribute("version"));
                    // The form title is set on the parsed inspection so that both the search text
                    // and the list reply include it. An inspection whose form is missing gets an
                    // empty title.
                    inspection.setAttribute("formtitle", of == null ? "" : of.getAttribute("title"));
                    String text = String.join("\n", inspection.getAttribute("title"), inspection.getAttribute("identifier"),
                            inspection.getAttribute("formtitle"), inspection.getAttribute("linkedbuildingname"),
                            inspection.getAttribute("userid")).toLowerCase();
                    // An empty search term matches every inspection.
                    if (text.contains(search)) {
                        out.append("<inspection>").append(fields(inspection, INSPECTION_LIST)).append("</inspection>");
                        count++;
                    }
                }
                out.append("</inspectionlist>");
                break;
            case "inspectionGet":
                Element inspection = null;
                for (Element each : load("inspections")) {
                    if (each.getAttribute("inspectionid").equals(p.get("inspectionid"))) {
                        inspection = each;
                    }
                }
                if (inspection == null) {
                    xml(ex, false, 0, "invalidid", "");
                    return;
                }
                out.append(fields(inspection, INSPECTION_HEAD)).append("<recordlist>");
                for (Element record : children(inspection, "record")) {
                    out.append("<record>").append(fields(record, RECORD)).append("</record>");
                }
                out.append("</recordlist>");
                count = 1;
                break;
            case "buildingList":
                out.append("<buildinglist>");
                for (Element building : children(parse(new File(dataDir, "buildings.xml")), "building")) {
                    NamedNodeMap attributes = building.getAttributes();
                    String[] names = new String[attributes.getLength()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = attributes.item(i).getNodeName();
                    }
                    out.append("<building>").append(fields(building, names)).append("</building>");
                    count++;
                }
                out.append("</buildinglist>");
                break;
            default:
                xml(ex, false, 0, "400 Unknown call " + call, "");
                return;
        }
        xml(ex, true, count, "200 OK", out.toString());
    }

    /**
     * The envelope both the SAX parsers and the Simple XML Response read: error first, no whitespace
     * between tags unless pretty (a newline and indent after each tag that another tag follows).
     */
    private void xml(HttpExchange ex, boolean success, int count, String error, String body) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response success=\""
                + success + "\"><responsedetail><count>" + count + "</count><error>" + esc(error)
                + "</error></responsedetail>" + body + "</response>";
        // For example, "<a><b>x</b></a>" becomes "<a>", a newline and indent, "<b>x</b>", a
        // newline and indent, then "</a>". A break goes after an opening tag only when another
        // opening tag follows it, and after a closing tag whenever any tag follows.
        send(ex, 200, "text/xml; charset=UTF-8", pretty ? xml.replaceAll("(</[^>]*>|<[^/][^>]*>(?=<[^/]))(?=<)", "$1\n    ") : xml);
    }

    private Element form(String formId, String version) throws Exception {
        for (Element form : load("forms")) {
            if (form.getAttribute("formid").equals(formId) && form.getAttribute("version").equals(version)) {
                return form;
            }
        }
        return null;
    }

    // ---- cloud server: plain text, or the raw bytes of a file ----

    private void cloud(HttpExchange ex, Map<String, String> p) throws IOException {
        String call = p.getOrDefault("a", "");
        String user = p.getOrDefault("userID", "");
        if (call.equals("getToken")) {
            if (passwordMatches(user, p.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user);
                send(ex, 200, "text/plain", "token:" + token);
            } else {
                send(ex, 200, "text/plain", "invalid user");
            }
            return;
        }
        // A missing usertoken looks up null, which no user id equals, so the call is refused.
        if (!user.equals(tokens.get(p.get("usertoken")))) {
            send(ex, TEXT_CALLS.contains(call) ? 200 : 403, "text/plain", "invalid token");
            return;
        }
        File userDir = new File(backupDir, user);
        switch (call) {
            case "validateToken":
                send(ex, 200, "text/plain", "valid token");
                break;
            case "uploadBackup":
                String name = p.getOrDefault("userfile", "");
                if (!p.containsKey(FILE_PART) || name.isEmpty()) {
                    send(ex, 400, "text/plain", "no file");
                    return;
                }
                userDir.mkdirs();
                Files.write(new File(userDir, new File(name).getName()).toPath(),
                        p.get(FILE_PART).getBytes(StandardCharsets.ISO_8859_1));
                send(ex, 200, "text/plain", "uploaded " + name);
                break;
            case "retrieveBackupList":
                int days = Integer.parseInt(p.getOrDefault("daysRequested", "0"));
                List<String> names = new ArrayList<>();
                for (File file : list(userDir)) {
                    // With daysRequested 7, only files changed within the last 7 × 86400000 ms are
                    // kept. gzip=true further keeps only names ending in .gz.
                    if ((days == 0 || file.lastModified() >= System.currentTimeMillis() - days * 86400000L) && (!"true".equals(p.get("gzip")) || file.getName().endsWith(".gz"))) {
                        names.add(file.getName());
                    }
                }
                send(ex, 200, "text/plain", names.isEmpty() ? "nofiles" : "filelist:" + String.join(",", names));
                break;
            case "downloadBackupFile":
                sendFile(ex, new File(userDir, new File(p.getOrDefault("backupfilename", "")).getName()));
                break;
            case "updateCheck":
                String newest = null;
                for (File file : list(new File(dataDir, "updates"))) {
                    String n = file.getName();
                    // The name must have eight characters, then at least three digits, then a dot.
                    // Worked through version(): BRForms_1210.apk gives 1×1000000 + 2×10000 + 10 =
                    // 1020010, above BRForms_100.apk at 1000000.
                    if (n.startsWith(p.getOrDefault("appID", "") + "_") && n.matches(".{8}\\d{3,}\\..*")
                            && (newest == null || version(n) > version(newest))) {
                        newest = n;
                    }
                }
                send(ex, 200, "text/plain", newest == null ? "nofilefound" : "updatelist:" + newest);
                break;
            case "getUpdateSize":
                File update = updateFile(p.get("filename"));
                if (update.isFile()) {
                    send(ex, 200, "text/plain", String.valueOf(update.length()));
                } else {
                    send(ex, 404, "text/plain", "nofilefound");
                }
                break;
            case "updateGet":
                sendFile(ex, updateFile(p.get("filename")));
                break;
            default:
                send(ex, 400, "text/plain", "unknown call " + call);
        }
    }

    /** BRForms_1210.apk is version 1.2.10: name[8], name[9], then up to the dot, as UpdateChecker reads it. */
    private static long version(String name) {
        return (name.charAt(8) - '0') * 1000000L + (name.charAt(9) - '0') * 10000L
                + Long.parseLong(name.substring(10, name.indexOf('.')));
    }

    private File updateFile(String name) {
        // Only the last path element of the requested name is used, so the file is always looked
        // up inside the updates folder.
        return new File(new File(dataDir, "updates"), new File(String.valueOf(name)).getName());
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (file.isFile()) {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", "nofilefound".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- data files and requests ----

    private boolean passwordMatches(String user, String password) throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath())) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).equals(user) && line.substring(colon + 1).equals(password)) {
                return true;
            }
        }
        return false;
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles(File::isFile);
        // A missing folder yields an empty array. Sorting fixes the order in which files are read
        // and listed.
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    private List<Element> load(String dir) throws Exception {
        List<Element> roots = new ArrayList<>();
        for (File file : list(new File(dataDir, dir))) {
            roots.add(parse(file));
        }
        return roots;
    }

    private static Element parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals(tag)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /** Each name as an element holding the attribute of that name, or the default after "=". */
    private static String fields(Element e, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String field : names) {
            String[] nameDefault = field.split("=", 2);
            String name = nameDefault[0];
            String value = e.hasAttribute(name) ? e.getAttribute(name) : nameDefault.length > 1 ? nameDefault[1] : "";
            sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
        }
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Query string, form body or multipart body. A form body is decoded twice: the app's
     * FetchSecuredResourceTask form-encodes query values that are already URL-encoded. A multipart
     * file part is kept under FILE_PART as ISO-8859-1 text, which holds its bytes unchanged.
     */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(p, ex.getRequestURI().getRawQuery(), 1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decode(p, new String(body, StandardCharsets.UTF_8), 2);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                // The lookbehind skips filename=, so the part's field name is taken.
                Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(headEnd, 0)));
                if (headEnd < 0 || !name.find()) {
                    continue;
                }
                // Drops the CRLF that comes before the next boundary.
                String value = part.substring(headEnd + 4, part.length() - 2);
                if (part.substring(0, headEnd).contains("filename=")) {
                    p.put(FILE_PART, value);
                } else {
                    p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    private static void decode(Map<String, String> p, String query, int times) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            for (int i = 0; i < times; i++) {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), value);
        }
    }

    private void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, (pretty && type.equals("text/plain") ? body + "\n" : body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpServer, -1 means no body, while 0 would mean a chunked body.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
