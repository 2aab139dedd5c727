// Stand-in for the app's server (http://app.service.example/api/cmd/, PayRestService and the four
// content interfaces) and its media host (http://media-host.example/), which can't be had. The app
// reaches it through http.proxyHost/http.proxyPort; it serves the data set in stubs/data and keeps
// each device's token, client code and trial start. As a licence server it never reports a paid
// period and refuses every partner code, payment link and payment.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ReplacementServer {

    private static final String API_HOST = "app.service.example";
    private static final String MEDIA_HOST = "media-host.example";
    /** The free trial lasts this long from set_timeStarted. */
    private static final long TRIAL_SECONDS = 3 * 24 * 60 * 60;
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer http;
    private final JsonObject data;
    private final File mediaDir;
    /** Keyed by device code (ANDROID_ID); "" stands for a device that sends none. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> clientCodes = new HashMap<>();
    private final Map<String, Long> trialStarts = new HashMap<>();
    private int buildVersion;
    /** Every cmd asked for, in order, so that a caller can see what the app fetched. */
    private final List<String> commands = new ArrayList<>();

    private ReplacementServer(File dataDir) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(dataDir, "content.json")),
                StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        mediaDir = new File(dataDir, "media").getCanonicalFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Serves stubs/data of the working directory (the project root) on a free port of 127.0.0.1. */
    public static ReplacementServer start() {
        try {
            return new ReplacementServer(new File("stubs/data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The name of the data set's week at this index of getLessons, as the week list shows it. */
    public String weekName(int index) {
        return data.getAsJsonArray("weeks").get(index).getAsJsonObject().get("name").getAsString();
    }

    /** For tests: the build_version that exceptionListRecognition reports (0 until set). */
    public synchronized void setBuildVersion(int buildVersion) {
        this.buildVersion = buildVersion;
    }

    /** For tests: moves the device's trial start back past the trial's end; null is the device without a code. */
    public synchronized void expireTrial(String deviceCode) {
        trialStarts.put(deviceCode == null ? "" : deviceCode, now() - TRIAL_SECONDS - 1);
    }

    /** The cmds asked for so far, in order. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    public static void main(String[] args) {
        System.out.println("port " + start().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? exchange.getRequestURI().getHost() : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String cmd = null;
        int status = 404;
        String type = "text/plain";
        byte[] body = "not found".getBytes(StandardCharsets.US_ASCII);
        if (API_HOST.equals(host)) {
            Map<String, String> params = params(exchange);
            cmd = params.get("cmd");
            String json = api(cmd, params);
            if (json != null) {
                status = "verify_market_in_app".equals(cmd) ? 403 : 200;
                type = JSON;
                body = ascii(json);
            }
        } else if (MEDIA_HOST.equals(host)) {
            File file = new File(mediaDir, path).getCanonicalFile();
            if (file.getPath().startsWith(mediaDir.getPath() + File.separator) && file.isFile()) {
                status = 200;
                type = "application/octet-stream";
                body = Files.readAllBytes(file.toPath());
            }
        }
        System.out.println("server: " + exchange.getRequestMethod() + " " + host + path
                + (cmd != null ? " cmd=" + cmd : "") + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON answer to a cmd, or null for an unknown cmd. */
    private synchronized String api(String cmd, Map<String, String> p) {
        commands.add(cmd);
        String device = p.containsKey("deviceCode") ? p.get("deviceCode") : "";
        switch (cmd == null ? "" : cmd) {
            case "get_token":
                String number = p.containsKey("number") ? p.get("number") : "";
                if (!tokens.containsKey(number)) {
                    tokens.put(number, UUID.randomUUID().toString());
                }
                return "{\"api_ver\":\"1\",\"token\":\"" + tokens.get(number) + "\"}";
            case "payment_status":
            case "pay_cancell":
                return paymentStatus(device);
            case "set_timeStarted":
                // a trial starts once per device; later calls leave it where it is
                boolean started = !trialStarts.containsKey(device);
                if (started) {
                    trialStarts.put(device, now());
                }
                return "{\"api_ver\":\"1\",\"return\":true,\"affected_rows\":" + (started ? 1 : 0)
                        + ",\"payment_status\":" + paymentStatus(device) + "}";
            case "get_clientCode":
                if (!clientCodes.containsKey(device)) {
                    clientCodes.put(device, String.valueOf(100001 + clientCodes.size()));
                }
                return "{\"api_ver\":\"1\",\"result\":{\"count_clientCode\":0,\"discount_now\":0,\"used_discout\":0,"
                        + "\"code\":\"" + clientCodes.get(device) + "\",\"for_pay\":380,\"usedCode\":\"\"}}";
            case "count_clientCode":
                return "{\"api_ver\":\"1\",\"result\":0}";
            case "get_paymentLink":
            case "stat_download":
            case "verify_market_in_app":
                return "{\"api_ver\":\"1\",\"result\":\"\",\"error\":\"refused\"}";
            case "add_payment":
                return "{\"api_ver\":\"1\",\"result\":\"\",\"error\":\"no payment\"}";
            case "get_lesson_params":
                JsonObject result = new JsonObject();
                for (String id : p.get("ids").split(",")) {
                    JsonElement week = data.getAsJsonObject("info").get(id);
                    result.add(id, week != null ? week : new JsonParser().parse("{\"count\":0,\"data\":[]}"));
                }
                return "{\"api_ver\":\"1\",\"result\":" + result + "}";
            case "exceptionListRecognition":
                JsonObject words = data.getAsJsonObject("exceptionWords");
                long update = words.get("update").getAsLong();
                boolean newer = Long.parseLong(p.get("lastUpdate")) < update;
                return "{\"api_ver\":\"1\",\"build_version\":" + buildVersion + ",\"update\":" + update
                        + ",\"return\":" + (newer ? words.get("words") : new JsonArray()) + "}";
            case "getLessons":
                return data.get("weeks").toString();
            case "getLessonsForWeek":
                return byIds("lessons", "lesson_id", p.get("weekId"));
            case "getVocabWords":
                return byIds("words", "id", p.get("ids"));
            case "getVocabWordsGroups":
                return byIds("wordGroups", "id", p.get("ids"));
            case "getSentencesGroup":
                return byIds("sentenceGroups", "id", p.get("ids"));
            case "getMP3List":
                return byIds("media", "id", p.get("ids"));
            case "getImageList":
                return byIds("images", "id", p.get("ids"));
            default:
                return null;
        }
    }

    /** Never paid: only the trial varies, unstarted (testDateEnd 0), running or finished. */
    private String paymentStatus(String device) {
        Long start = trialStarts.get(device);
        long now = now();
        long trialEnd = start == null ? 0 : start + TRIAL_SECONDS;
        return "{\"api_ver\":\"1\",\"result\":\"ok\",\"periodIsFinished\":true,\"testIsFinished\":"
                + (start != null && now >= trialEnd) + ",\"dateEnd\":0,\"testDateEnd\":" + trialEnd
                + ",\"now\":" + now + "}";
    }

    /** The items of a data set array whose key is one of the comma-separated ids, in data set order. */
    private String byIds(String array, String key, String ids) {
        Set<Long> wanted = new HashSet<>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (id.matches("\\d+")) {
                wanted.add(Long.parseLong(id));
            }
        }
        JsonArray items = new JsonArray();
        for (JsonElement item : data.getAsJsonArray(array)) {
            if (wanted.contains(item.getAsJsonObject().get(key).getAsLong())) {
                items.add(item);
            }
        }
        return items.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Query parameters, then those of a form body that the query does not already give. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addPairs(params, exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        addPairs(params, new String(body.toByteArray(), StandardCharsets.UTF_8));
        return params;
    }

    private static void addPairs(Map<String, String> params, String raw) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!params.containsKey(name)) {
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** The app reads some bodies in the platform charset, so everything beyond ASCII goes as \\uXXXX. */
    private static byte[] ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
