// Stand-in for the blog service the app talks to: XML-RPC at /interface/xmlrpc, OAuth 1.0a sign-in,
// the REST tags call and the images, all in memory, seeded from stubs/journal-data.json.
package stub.journal;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.serializer.SerializerHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JournalServer {
    /** Data file and images, relative to the working directory (the project root). */
    static final Path DIR = Paths.get("stubs");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static class Data {
        String journalId, signin, token;
        Map<String, User> users;
        Map<String, List<Entry>> journals;
    }
    public static class User { int id; String pic, fullname; }
    public static class Entry {
        int ditemid;
        String logtime, subject, tags, event;
        List<Comment> comments;
    }
    /** One comment: id is its dtalkid, p the parent's dtalkid (0 for top level). */
    public static class Comment { public int id, p, time; public String by, text; }

    private final HttpServer http;
    private final Data data;
    private final SerializerHandler xml = new SerializerHandler(XMLRPCClient.FLAGS_NIL | XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
    private final Set<String> requestTokens = new HashSet<>(), accessTokens = new HashSet<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, Object[]> subscriptions = new HashMap<>();
    private int lastTalkId;

    private JournalServer(int port) throws IOException {
        data = new Gson().fromJson(Files.readString(DIR.resolve("journal-data.json")), Data.class);
        accessTokens.add(data.token);
        for (List<Entry> entries : data.journals.values())
            for (Entry e : entries)
                for (int i = 0; i < e.comments.size(); i++) {
                    Comment c = e.comments.get(i);
                    c.time = seconds(e.logtime) + 600 * (i + 1);
                    lastTalkId = Math.max(lastTalkId, c.id);
                }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/interface/xmlrpc", this::xmlrpc);
        http.createContext("/oauth/", this::oauth);
        http.createContext("/os/1.0/rest/people/", this::tags);
        http.createContext("/images/", ex -> {
            Path f = DIR.resolve("images").resolve(ex.getRequestURI().getPath().substring(8));
            if (Files.isRegularFile(f)) send(ex, 200, "image/png", Files.readAllBytes(f));
            else send(ex, 404, "text/plain", new byte[0]);
        });
        http.start();
    }

    public static JournalServer start(int port) {
        try {
            return new JournalServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The comments of an entry, in stored order (added ones last). */
    public synchronized List<Comment> comments(String journal, int ditemid) {
        return new ArrayList<>(entry(journal, ditemid).comments);
    }

    /** Registered push devices: deviceid to registration id. */
    public synchronized Map<String, String> pushDevices() {
        return new HashMap<>(devices);
    }

    /** Push subscriptions by deviceid: the events array as sent (structs as HashMap). */
    public synchronized Map<String, Object[]> pushSubscriptions() {
        return new HashMap<>(subscriptions);
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    // ---- XML-RPC

    private synchronized void xmlrpc(HttpExchange ex) throws IOException {
        String out;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody());
            String method = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
            NodeList params = doc.getElementsByTagName("param");
            Map<String, Object> a = params.getLength() == 0 ? new HashMap<>()
                    : (Map<String, Object>) xml.deserialize(firstElement(params.item(0)));
            Object result = call(method.replace("LJ.XMLRPC.", ""), a, ex.getRequestHeaders().getFirst("Authorization"));
            out = "<methodResponse><params><param><value>" + xml.serialize(result) + "</value></param></params></methodResponse>";
        } catch (Exception e) {
            Map<String, Object> fault = new HashMap<>();
            fault.put("faultCode", 500);
            fault.put("faultString", String.valueOf(e.getMessage()));
            try {
                out = "<methodResponse><fault><value>" + xml.serialize(fault) + "</value></fault></methodResponse>";
            } catch (Exception e2) {
                throw new IOException(e2);
            }
        }
        send(ex, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + out).getBytes(StandardCharsets.UTF_8));
    }

    private Object call(String method, Map<String, Object> a, String auth) throws Exception {
        User user = data.users.get(data.signin);
        switch (method) {
            case "getevents":
                return map("events", events(a));
            case "getcomments":
                return getcomments(a);
            case "addcomment": {
                signedIn(auth);
                Entry e = entry(str(a.get("journal")), num(a.get("ditemid")));
                Comment c = new Comment();
                c.id = ++lastTalkId;
                c.p = a.get("parent") == null ? 0 : num(a.get("parent"));
                c.by = data.signin;
                c.text = str(a.get("body"));
                c.time = (int) (System.currentTimeMillis() / 1000);
                e.comments.add(c);
                return map("status", "OK", "dtalkid", c.id);
            }
            case "login":
                signedIn(auth);
                return map("username", data.signin, "fullname", user.fullname, "identity_type", "",
                        "identity_url", "", "identity_display", "");
            case "getuserpics":
                signedIn(auth);
                return map("defaultpicurl", fill(user.pic));
            case "registerpush":
                devices.put(str(a.get("deviceid")), str(a.get("registrationid")));
                return map("status", "OK");
            case "pushsubscriptions":
                subscriptions.put(str(a.get("deviceid")), (Object[]) a.get("events"));
                return map("status", "OK");
            case "unregisterpush":
                devices.remove(str(a.get("deviceid")));
                subscriptions.remove(str(a.get("deviceid")));
                return map("status", "OK");
            default:
                throw new Exception("Unknown method " + method);
        }
    }

    private List<Object> events(Map<String, Object> a) {
        String journal = str(a.get("usejournal"));
        List<Entry> all = new ArrayList<>(data.journals.getOrDefault(journal, List.of()));
        all.sort((x, y) -> y.logtime.compareTo(x.logtime));
        int show = num(a.get("itemshow")), skip = 0;
        if ("tag".equals(a.get("selecttype"))) {
            String tag = str(a.get("tags"));
            all.removeIf(e -> !Arrays.asList(e.tags.split(", ")).contains(tag));
            skip = a.get("skip") == null ? 0 : num(a.get("skip"));
        } else if ("one".equals(a.get("selecttype"))) {
            all.removeIf(e -> e.ditemid >> 8 != num(a.get("itemid")));
        } else if (a.get("beforedate") != null) {
            String before = str(a.get("beforedate"));
            all.removeIf(e -> e.logtime.compareTo(before) >= 0);
        }
        List<Object> out = new ArrayList<>();
        for (Entry e : all.subList(Math.min(skip, all.size()), Math.min(skip + show, all.size()))) {
            Map<String, Object> props = new HashMap<>();
            if (!e.tags.isEmpty()) props.put("taglist", e.tags);
            out.add(map("ditemid", e.ditemid, "itemid", e.ditemid >> 8, "anum", e.ditemid & 255,
                    "eventtime", e.logtime, "logtime", e.logtime, "event_timestamp", seconds(e.logtime),
                    "subject", e.subject, "event", fill(e.event), "poster", journal, "postername", journal,
                    "url", "http://" + journal + ".livejournal.com/" + e.ditemid + ".html", "original_entry_url", "",
                    "reply_count", e.comments.size(), "can_comment", 1, "props", props));
        }
        return out;
    }

    private Map<String, Object> getcomments(Map<String, Object> a) {
        Entry e = entry(str(a.get("journal")), num(a.get("ditemid")));
        Object thread = a.get("dtalkid");
        List<Comment> tops = new ArrayList<>();
        for (Comment c : e.comments)
            if (thread == null ? c.p == 0 : c.id == num(thread)) tops.add(c);
        int size = num(a.get("page_size")), page = num(a.get("page"));
        int first = Math.min((page - 1) * size, tops.size()), last = Math.min(first + size, tops.size());
        List<Object> out = new ArrayList<>();
        for (Comment c : tops.subList(first, last)) addThread(e, c, depth(e, c), thread != null, out);
        return map("page", page, "pages", Math.max(1, (tops.size() + size - 1) / size), "page_size", size,
                "items", out.size(), "topitems", tops.size(), "topitem_first", first + 1, "topitem_last", last,
                "skip", first, "itemshow", size, "comments", out);
    }

    /**
     * Adds c and then its replies, depth first, each with its level and count of descendants. Unless
     * the thread is asked for whole, a comment below level 3 comes folded: not loaded, no body.
     */
    private void addThread(Entry e, Comment c, int level, boolean whole, List<Object> out) {
        User u = data.users.get(c.by);
        boolean folded = !whole && level > 3;
        Map<String, Object> m = map("dtalkid", String.valueOf(c.id), "parentdtalkid", String.valueOf(c.p),
                "level", level, "body", c.text, "state", "A", "datepostunix", c.time,
                "datepost", LocalDateTime.ofEpochSecond(c.time, 0, ZoneOffset.UTC).format(TIME),
                "is_loaded", folded ? 0 : 1, "is_show", 1, "postername", c.by, "posterid", u.id,
                "poster_userpic_url", fill(u.pic), "userpic", fill(u.pic), "identity_type", "",
                "identity_url", "", "identity_display", "", "privileges", new HashMap<>(), "props", new HashMap<>());
        if (folded) m.remove("body");
        int at = out.size();
        out.add(m);
        for (Comment r : e.comments)
            if (r.p == c.id) addThread(e, r, level + 1, whole, out);
        m.put("thread_count", out.size() - at - 1);
    }

    private int depth(Entry e, Comment c) {
        for (Comment p : e.comments)
            if (p.id == c.p) return depth(e, p) + 1;
        return 1;
    }

    /** Signed with an access token that was issued, and a timestamp in whole seconds. */
    private boolean isSignedIn(String auth) {
        // An OAuth 1.0a provider also checks oauth_signature against the consumer and token
        // secrets, and it refuses a reused nonce. This stub checks neither, so any header that
        // names an issued access token with a numeric timestamp passes.
        return accessTokens.contains(oauthParam(auth, "oauth_token")) && String.valueOf(oauthParam(auth, "oauth_timestamp")).matches("\\d+");
    }

    private void signedIn(String auth) throws Exception {
        if (!isSignedIn(auth))
            throw new Exception("Not signed in");
    }

    // ---- OAuth 1.0a and REST

    private synchronized void oauth(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), auth = ex.getRequestHeaders().getFirst("Authorization");
        // The secret goes out in the reply but is not kept. Under OAuth 1.0a later requests are
        // signed with it and checked against it; here nothing is checked against it.
        String token = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
        if (path.endsWith("/request_token.bml")) {
            requestTokens.add(token);
            text(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/authorize_token.bml")) {
            // Under OAuth 1.0a the user approves here, and the redirect goes to the oauth_callback
            // that came with the request token. This stub approves at once, without checking that
            // the token was issued, and always redirects to its fixed app URI with a fresh UUID as
            // the verifier.
            Matcher m = Pattern.compile("oauth_token=([^&]+)").matcher(ex.getRequestURI().getQuery());
            ex.getResponseHeaders().set("Location", "ljreader://authorized?oauth_token=" + (m.find() ? m.group(1) : "")
                    + "&oauth_verifier=" + secret);
            send(ex, 302, "text/plain", new byte[0]);
        } else if (path.endsWith("/access_token.bml") && requestTokens.remove(oauthParam(auth, "oauth_token"))) {
            accessTokens.add(token);
            text(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret);
        } else {
            text(ex, 401, "oauth_problem=token_rejected");
        }
    }

    private synchronized void tags(HttpExchange ex) throws IOException {
        if (!isSignedIn(ex.getRequestHeaders().getFirst("Authorization"))) {
            text(ex, 401, "oauth_problem=token_rejected");
            return;
        }
        if (!ex.getRequestURI().getPath().equals("/os/1.0/rest/people/" + data.journalId + "/@self")) {
            text(ex, 404, "");
            return;
        }
        Map<String, Integer> used = new TreeMap<>();
        for (Entry e : data.journals.get("ibigdan"))
            for (String t : e.tags.split(", "))
                if (!t.isEmpty()) used.merge(t, 1, Integer::sum);
        List<Object> tags = new ArrayList<>();
        for (Map.Entry<String, Integer> t : used.entrySet())
            tags.add(map("id", tags.size() + 1, "value", t.getKey(), "used", t.getValue()));
        send(ex, 200, "application/json", new Gson().toJson(map("tags", tags)).getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers

    private Entry entry(String journal, int ditemid) {
        for (Entry e : data.journals.getOrDefault(journal, List.of()))
            if (e.ditemid == ditemid) return e;
        throw new IllegalArgumentException("No entry " + journal + "/" + ditemid);
    }

    private String fill(String s) {
        return s.replace("{base}", baseUrl());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A string argument as the app may send it: string or base64 bytes. */
    private static String str(Object o) {
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o == null ? null : o.toString();
    }

    private static int num(Object o) {
        return o instanceof Integer ? (Integer) o : Integer.parseInt(str(o).trim());
    }

    private static int seconds(String logtime) {
        return (int) LocalDateTime.parse(logtime.replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
    }

    private static String oauthParam(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : null;
    }

    private static Element firstElement(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) return (Element) c;
        return null;
    }

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
