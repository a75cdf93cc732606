// Stand-in for the app's PHP server (…/AfterTime/*.php), which cannot be had here. JDK only: it
// answers the calls that the app makes, on loopback, with its state in memory, seeded from
// server-data.txt beside it. Start it with: java stubs/server/aftertime/stub/ServerStandIn.java [port]
package aftertime.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ServerStandIn {

    /** The fields of get_free.php, in the order the server gives them. */
    private static final String[] USER_FIELDS = {"free", "birthday", "Name", "warning1", "warning2", "warning3",
            "show_warning", "show_promotion", "personal_code", "show_ma", "start_date", "duration", "free_letter"};

    private final HttpServer http;
    private String version = "";
    private final Map<String, String[]> tncByCode = new HashMap<>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final List<Map<String, Object>> letters = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();

    public ServerStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/AfterTime/", this::handle);
        http.start();
    }

    /** The root that the app's setting "aftertime.server" takes. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/AfterTime/";
    }

    /**
     * Reads seed lines, fields separated by tabs: "version V", "tnc CODE TEXT FAQ",
     * "user key=value…" (uuid, email and get_free.php's fields) and "letter key=value…" (uuid,
     * language, checked, date, message). Blank lines and lines that start with # are skipped.
     */
    public synchronized void load(Reader seed) throws IOException {
        BufferedReader reader = new BufferedReader(seed);
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f[0].equals("version")) {
                version = f[1];
            } else if (f[0].equals("tnc")) {
                tncByCode.put(f[1], new String[]{f[2], f[3]});
            } else {
                Map<String, String> record = new HashMap<>();
                for (int i = 1; i < f.length; i++) {
                    int eq = f[i].indexOf('=');
                    record.put(f[i].substring(0, eq), f[i].substring(eq + 1));
                }
                if (f[0].equals("user")) {
                    register(record.get("uuid"), record.get("email")).putAll(record);
                } else {
                    addLetter(record.get("uuid"), null, record.get("date"), "0", record.get("checked"),
                            record.get("language"), record.get("message"), new HashMap<>());
                }
            }
        }
    }

    private Map<String, String> register(String uuid, String email) {
        Map<String, String> user = users.get(uuid);
        if (user == null) {
            user = new HashMap<>();
            user.put("uuid", uuid);
            user.put("free", "0");
            user.put("show_promotion", "0");
            user.put("personal_code", "AT" + (1000 + users.size()));
            users.put(uuid, user);
        }
        if (email != null) {
            user.put("email", email);
        }
        return user;
    }

    private void addLetter(String uuid, String email, String date, String money, String checked, String language,
                           String message, Map<String, byte[]> files) {
        Map<String, Object> letter = new HashMap<>();
        letter.put("Letter_ID", String.valueOf(letters.size() + 1));
        letter.put("uuid", uuid);
        letter.put("email", email);
        letter.put("To_Send_Date", date);
        letter.put("money", money);
        letter.put("checked", checked);
        letter.put("language", language);
        letter.put("Message", message);
        letter.put("files", files);
        for (String count : new String[]{"love_count", "wow_count", "err_count", "sad_count"}) {
            letter.put(count, 0);
        }
        letters.add(letter);
    }

    /** A field of a user's record as the server holds it, or null. */
    public synchronized String user(String uuid, String field) {
        Map<String, String> user = users.get(uuid);
        return user == null ? null : user.get(field);
    }

    /** A letter as the server holds it, by its Letter_ID, or null. */
    public synchronized Map<String, Object> letter(String id) {
        for (Map<String, Object> letter : letters) {
            if (letter.get("Letter_ID").equals(id)) {
                return letter;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String script = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer = answer(script, q, body, exchange.getRequestHeaders().getFirst("Content-Type"));
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                script.endsWith(".html") ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String script, Map<String, String> q, byte[] body, String contentType) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, String> user = users.get(q.get("uuid"));
        switch (script) {
            case "get_curr_version.php":
                rows.add(row("tnc_text", version));
                rows.add(row("tnc_text", version));
                break;
            case "user.php":
                register(q.get("uuid"), q.get("email"));
                break;
            case "update_personal_info.php":
                user = register(q.get("uuid"), q.get("email"));
                user.put("Name", q.get("name"));
                user.put("birthday", q.get("birthday"));
                break;
            case "check_user_exist.php":
                if (user != null) {
                    rows.add(row("birthday", user.get("birthday")));
                }
                break;
            case "get_free.php":
                if (user != null) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (String field : USER_FIELDS) {
                        r.put(field, user.get(field));
                    }
                    rows.add(r);
                }
                break;
            case "upload_user_motion.php":
                if (user != null) {
                    user.put("log", user.getOrDefault("log", "") + q.get("log"));
                }
                break;
            case "get_letter_count.php":
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                int come = 0;
                for (Map<String, Object> letter : letters) {
                    if (String.valueOf(letter.get("To_Send_Date")).compareTo(today) <= 0) {
                        come++;
                    }
                }
                rows.add(row("number", String.valueOf(letters.size())));
                rows.add(row("number", String.valueOf(come)));
                break;
            case "get_tnc.php":
                String[] texts = tncByCode.get(q.get("num"));
                if (texts != null) {
                    Map<String, Object> r = row("tnc_text", texts[0]);
                    r.put("faq", texts[1]);
                    rows.add(r);
                }
                break;
            case "update_black_list.php":
                if (user != null) {
                    user.put("show_warning", "0");
                }
                break;
            case "update_promotion_purchase.php":
                if (user != null) {
                    user.put("free", String.valueOf(Integer.parseInt(user.get("free")) + 5));
                    user.put("show_promotion", "0");
                }
                break;
            case "minus_free.php":
                if (user != null) {
                    user.put("free", String.valueOf(Integer.parseInt(user.get("free")) - 1));
                }
                break;
            case "get_read_letter.php":
                List<Map<String, Object>> open = new ArrayList<>();
                for (Map<String, Object> letter : letters) {
                    if ("1".equals(letter.get("checked")) && q.get("code").equals(letter.get("language"))) {
                        open.add(letter);
                    }
                }
                Collections.shuffle(open);
                for (Map<String, Object> letter : open.subList(0, Math.min(open.size(), Integer.parseInt(q.get("num"))))) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (String field : new String[]{"Letter_ID", "Message", "To_Send_Date", "love_count",
                            "wow_count", "err_count", "sad_count"}) {
                        r.put(field, letter.get(field));
                    }
                    rows.add(r);
                }
                break;
            case "update_emoji.php":
                Map<String, Object> liked = letter(q.get("letterid"));
                String[] counts = {"love_count", "wow_count", "err_count", "sad_count"};
                int emoji = Integer.parseInt(q.get("emoji"));
                if (liked != null && emoji >= 1 && emoji <= 4) {
                    liked.put(counts[emoji - 1], (Integer) liked.get(counts[emoji - 1]) + 1);
                }
                break;
            case "report_letter.php":
                Map<String, Object> reported = letter(q.get("letterid"));
                if (reported != null) {
                    reports.add(q.get("uuid") + "," + q.get("letterid") + "," + q.get("spam") + "," + q.get("inna"));
                    Map<String, String> sender = users.get(reported.get("uuid"));
                    if (sender != null) {
                        // The first report opens the sender's record: warnings 0 until given.
                        String next = "1".equals(sender.get("warning1")) ? "1".equals(sender.get("warning2"))
                                ? "warning3" : "warning2" : "warning1";
                        for (String warning : new String[]{"warning1", "warning2", "warning3"}) {
                            sender.putIfAbsent(warning, "0");
                        }
                        sender.put(next, "1");
                        sender.put("show_warning", "1");
                    }
                }
                break;
            case "api.php":
                Map<String, String> fields = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                multipart(body, contentType, fields, files);
                addLetter(fields.get("tags"), fields.get("email"), fields.get("date"), fields.get("money"),
                        fields.get("checked"), fields.get("language"),
                        URLDecoder.decode(fields.get("main_letter"), StandardCharsets.UTF_8), files);
                return "{\"error\":false,\"message\":\"successfully\"}";
            case "new_privacy_policy.html":
                return "<html><body><h1>Privacy policy</h1><p>This stand-in server keeps what the app sends "
                        + "in memory only.</p></body></html>";
            default:
                return null;
        }
        return json(rows);
    }

    private static Map<String, Object> row(String key, Object value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(key, value);
        return r;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** Splits a multipart/form-data body into its fields and its files. */
    private static void multipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    /** JSON of the rows, ASCII only: the app reads the answers as ISO-8859-1. */
    private static String json(List<Map<String, Object>> rows) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, Object> r : rows) {
            sb.append(sb.length() > 1 ? ",{" : "{");
            int n = 0;
            for (Map.Entry<String, Object> e : r.entrySet()) {
                sb.append(n++ > 0 ? "," : "").append(quote(e.getKey())).append(':');
                Object v = e.getValue();
                sb.append(v == null ? "null" : v instanceof Integer ? v.toString() : quote(v.toString()));
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Starts the server seeded from server-data.txt beside this file. */
    public static ServerStandIn start(int port) throws IOException {
        ServerStandIn server = new ServerStandIn(port);
        try (Reader seed = Files.newBufferedReader(Paths.get("stubs", "server", "server-data.txt"))) {
            server.load(seed);
        }
        return server;
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.url());
    }
}
