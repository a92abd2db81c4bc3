/*
 * Answers every host the app calls from one loopback HTTPS server, reached through a CONNECT
 * relay. Each request is routed by method, host and path to a handler. Each answer depends only on
 * that request and on per-kind, per-key files written by earlier requests.
 */
package com.draterix.aixiaoling.standin;

import com.draterix.aixiaoling.WTApiService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the app's servers, for tests only. The real hosts cannot be reached here, so this
 * serves every https URL the app calls on loopback, and computes each answer from the request and
 * what earlier requests stored.
 * <p>
 * The URLs in the app stay as they are: start() sets https.proxyHost/https.proxyPort to a small
 * relay that answers CONNECT and pipes the bytes to an HttpsServer, whose certificate names every
 * host below and is signed by a CA of its own. That CA is trusted through javax.net.ssl.trustStore
 * (read by OkHttp when a client is built) and the default factory of HttpsURLConnection.
 * <p>
 * What the server stores lives in files under a temporary folder, not in fields: Robolectric
 * loads test classes once per sandbox, so statics would not be shared by every caller in the JVM.
 * Data files (announcement, update notes, images) are read from stubs/server/data below the
 * project folder, which is the working folder of Maven's test runs.
 */
public final class StandInServer {
    /** Every host the app's code names. */
    private static final String[] HOSTS = {
            "api.service.example", "api.backend.example", "chat.aiservice.example",
            "api.deepseek.com", "api.aiservice.example", "api.backup-service.example",
            "api.announcement.example", "updates.example"};
    /** The stand-in's own DeepSeek model list. */
    private static final String[] MODELS = {"standin-flash", "standin-pro", "standin-chat"};
    private static final Path DATA_DIR = Paths.get("stubs", "server", "data");
    /** Set once the stand-in runs; holds the folder of stored data. */
    private static final String DIR_PROPERTY = "aixiaoling.standin.dir";
    private static final String TRUST_PASSWORD = "standin";
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

    private StandInServer() {
    }

    /**
     * Starts the stand-in once per JVM and routes https traffic to it. Later calls return at once.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(DIR_PROPERTY) != null) {
                return;
            }
            try {
                Path dir = Files.createTempDirectory("aixiaoling-standin");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dir)));

                HeldCertificate ca = new HeldCertificate.Builder()
                        .certificateAuthority(0)
                        .commonName("Aixiaoling stand-in CA")
                        .build();
                HeldCertificate.Builder serverCertificate = new HeldCertificate.Builder()
                        .signedBy(ca)
                        .commonName(HOSTS[0]);
                for (String host : HOSTS) {
                    serverCertificate.addSubjectAlternativeName(host);
                }
                HandshakeCertificates serverTls = new HandshakeCertificates.Builder()
                        .heldCertificate(serverCertificate.build(), ca.certificate())
                        .build();

                InetAddress loopback = InetAddress.getLoopbackAddress();
                HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(serverTls.sslContext()));
                server.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
                server.createContext("/", StandInServer::handle);
                server.start();

                ServerSocket relay = new ServerSocket(0, 50, loopback);
                int target = server.getAddress().getPort();
                daemon(() -> relay(relay, target)).start();

                KeyStore trustStore = KeyStore.getInstance("PKCS12");
                trustStore.load(null, null);
                trustStore.setCertificateEntry("standin-ca", ca.certificate());
                Path trustFile = dir.resolve("truststore.p12");
                try (OutputStream out = Files.newOutputStream(trustFile)) {
                    trustStore.store(out, TRUST_PASSWORD.toCharArray());
                }
                System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                        .addTrustedCertificate(ca.certificate())
                        .build()
                        .sslSocketFactory());
                System.setProperty("https.proxyHost", "127.0.0.1");
                System.setProperty("https.proxyPort", String.valueOf(relay.getLocalPort()));
                System.setProperty(DIR_PROPERTY, dir.toString());
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server failed to start", e);
            }
        }
    }

    /** The uuid of the latest login of this id, or null. */
    public static String uuidOf(String id) {
        return text("uuid", id);
    }

    /** The name set through update_user_info for this id, or null. */
    public static String nameOf(String id) {
        return text("name", id);
    }

    /** The fields ainame, aiage, aipd and userc last stored through ai_settings, or null. */
    public static Map<String, String> aiSettingsOf(String id) {
        String json = text("ai", id);
        if (json == null) {
            return null;
        }
        Map<String, String> settings = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            settings.put(e.getKey(), e.getValue().getAsString());
        }
        return settings;
    }

    /** The chat_history file last uploaded for this id to this host's chatbackup, or null. */
    public static byte[] chatBackupOf(String host, String id) {
        return load("backup", host + "/" + id);
    }

    // ---- requests ----

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            String route = ex.getRequestMethod() + " " + host + path;
            try {
                switch (route) {
                    case "POST api.service.example/user/login/index.php":
                        login(ex, json(body));
                        break;
                    case "POST api.service.example/user/get_user_info/index.php":
                        userInfo(ex, json(body));
                        break;
                    case "POST api.service.example/user/update_user_info/index.php":
                        updateUserInfo(ex, json(body));
                        break;
                    case "POST api.service.example/user/card_codes_time/index.php":
                        // A billing stand-in: every account is unpaid.
                        JsonObject status = new JsonObject();
                        status.addProperty("status", "expired");
                        JsonObject answer = result(1, "查询成功");
                        answer.add("data", status);
                        sendJson(ex, 200, answer);
                        break;
                    case "POST api.backend.example/user/ai_settings/index.php":
                        aiSettings(ex, form(body));
                        break;
                    case "POST api.backend.example/user/ai_set/index.php":
                        aiSet(ex, form(body));
                        break;
                    case "POST chat.aiservice.example/v3/chat/completions/index.php":
                        wtChat(ex, body);
                        break;
                    case "POST api.deepseek.com/chat/completions":
                        deepSeekChat(ex, body);
                        break;
                    case "GET api.deepseek.com/models":
                        deepSeekModels(ex);
                        break;
                    case "POST api.aiservice.example/user/chatbackup/index.php":
                    case "POST api.backup-service.example/user/chatbackup/index.php":
                        chatBackup(ex, host, body);
                        break;
                    case "GET api.announcement.example/user/userment/index.php":
                        JsonObject ment = result(1, null);
                        ment.addProperty("active", 1);
                        ment.addProperty("ment", Files.readString(DATA_DIR.resolve("announcement.txt")).stripTrailing());
                        sendJson(ex, 200, ment);
                        break;
                    case "GET updates.example/user/UpdateNotes/index.php":
                        JsonObject notes = result(1, null);
                        notes.add("data", JsonParser.parseString(Files.readString(DATA_DIR.resolve("update_notes.json"))));
                        sendJson(ex, 200, notes);
                        break;
                    default:
                        if (ex.getRequestMethod().equals("GET") && Arrays.asList(HOSTS).contains(host)
                                && path.matches("/static/[\\w-]+\\.\\w+")) {
                            staticFile(ex, path.substring("/static/".length()));
                        } else {
                            sendJson(ex, 404, result(0, "没有这个接口：" + route));
                        }
                }
            } catch (Exception e) {
                sendJson(ex, 500, result(0, "服务器错误：" + e));
            }
        }
    }

    private static void login(HttpExchange ex, JsonObject request) throws IOException {
        String id = str(request, "id");
        String password = str(request, "password");
        if (id == null || id.isEmpty() || password == null || password.isEmpty()) {
            sendJson(ex, 200, result(0, "账号或密码不能为空"));
            return;
        }
        String uuid = UUID.randomUUID().toString();
        save("uuid", id, uuid.getBytes(StandardCharsets.UTF_8));
        JsonObject data = new JsonObject();
        data.addProperty("uuid", uuid);
        JsonObject answer = result(1, "登录成功");
        answer.add("data", data);
        sendJson(ex, 200, answer);
    }

    /** True when the request's uuid is the one handed out at this id's latest login. */
    private static boolean signedIn(JsonObject request) {
        String id = str(request, "id");
        String uuid = str(request, "uuid");
        return id != null && uuid != null && uuid.equals(uuidOf(id));
    }

    private static void userInfo(HttpExchange ex, JsonObject request) throws IOException {
        if (!signedIn(request)) {
            sendJson(ex, 200, result(0, "登录已失效，请重新登录"));
            return;
        }
        String id = str(request, "id");
        String name = nameOf(id);
        JsonObject data = new JsonObject();
        data.addProperty("name", name != null ? name : id);
        data.addProperty("id", id);
        data.addProperty("email", id.contains("@") ? id : id + "@mail.example");
        data.addProperty("user_avatar", "https://api.service.example/static/avatar.png");
        JsonObject answer = result(1, "获取成功");
        answer.add("data", data);
        sendJson(ex, 200, answer);
    }

    private static void updateUserInfo(HttpExchange ex, JsonObject request) throws IOException {
        String name = str(request, "name");
        if (!signedIn(request)) {
            sendJson(ex, 200, result(0, "登录已失效，请重新登录"));
        } else if (name == null) {
            sendJson(ex, 200, result(0, "缺少name"));
        } else {
            save("name", str(request, "id"), name.getBytes(StandardCharsets.UTF_8));
            sendJson(ex, 200, result(1, "修改成功"));
        }
    }

    private static void aiSettings(HttpExchange ex, Map<String, String> form) throws IOException {
        String id = form.get("id");
        if (id == null || id.isEmpty()) {
            sendJson(ex, 200, result(0, "缺少id"));
            return;
        }
        JsonObject settings = new JsonObject();
        for (String field : new String[] {"ainame", "aiage", "aipd", "userc"}) {
            settings.addProperty(field, form.getOrDefault(field, ""));
        }
        save("ai", id, settings.toString().getBytes(StandardCharsets.UTF_8));
        sendJson(ex, 200, result(1, "备份成功"));
    }

    private static void aiSet(HttpExchange ex, Map<String, String> form) throws IOException {
        String json = text("ai", form.getOrDefault("id", ""));
        if (json == null) {
            sendJson(ex, 200, result(0, "没有找到该账号的AI设置备份"));
            return;
        }
        JsonObject answer = result(1, "查询成功");
        answer.add("data", JsonParser.parseString(json));
        sendJson(ex, 200, answer);
    }

    /**
     * The body is WTApiService's encryption: Base64(IV[16] + HMAC-SHA256[32] + AES-CBC), with one
     * key for AES and HMAC. The answer goes back the same way.
     */
    private static void wtChat(HttpExchange ex, byte[] body) throws Exception {
        byte[] key = wtKey();
        byte[] full = Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8).trim());
        if (full.length < 48 || !MessageDigest.isEqual(Arrays.copyOfRange(full, 16, 48),
                hmac(key, Arrays.copyOfRange(full, 48, full.length)))) {
            // Plain JSON, marked as such, since the sender's key is evidently not ours.
            ex.getResponseHeaders().set("X-Encrypted", "false");
            sendJson(ex, 200, result(0, "HMAC验证失败"));
            return;
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(full, 0, 16),
                Arrays.copyOfRange(full, 48, full.length));
        JsonObject request = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        String question = str(request, "question");

        JsonObject data = new JsonObject();
        data.addProperty("answer", reply(question == null ? "" : question));
        JsonObject answer = result(1, "成功");
        answer.add("data", data);

        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, key, iv, answer.toString().getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[48 + encrypted.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(hmac(key, encrypted), 0, out, 16, 32);
        System.arraycopy(encrypted, 0, out, 48, encrypted.length);
        ex.getResponseHeaders().set("X-Encrypted", "true");
        send(ex, 200, "text/plain; charset=utf-8", Base64.getEncoder().encode(out));
    }

    private static void deepSeekChat(HttpExchange ex, byte[] body) throws IOException {
        if (!hasKey(ex)) {
            return;
        }
        JsonObject request = json(body);
        // Only the last user message shapes the reply; system and assistant messages and earlier
        // turns are ignored, while the public DeepSeek API's model reads the whole conversation.
        String last = null;
        if (request.has("messages")) {
            for (JsonElement m : request.getAsJsonArray("messages")) {
                JsonObject message = m.getAsJsonObject();
                if ("user".equals(str(message, "role"))) {
                    last = str(message, "content");
                }
            }
        }
        if (last == null) {
            sendJson(ex, 400, error("messages 中没有用户消息", "invalid_request_error"));
            return;
        }
        // The app tags the new message with "[新消息] "; the reply answers the message itself.
        String reply = reply(last.replaceFirst("^\\[新消息\\] ?", ""));

        // Always answers as a server-sent event stream, whatever the request's stream field says;
        // the public DeepSeek API returns a single JSON completion when stream is false or absent.
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        // A few characters per event, as a streamed reply arrives.
        for (int start = 0; start < reply.length(); ) {
            int end = reply.offsetByCodePoints(start, Math.min(5, reply.codePointCount(start, reply.length())));
            JsonObject delta = new JsonObject();
            delta.addProperty("content", reply.substring(start, end));
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("delta", delta);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // Each chunk here carries only object, model and choices; the public API's chunks also
            // carry fields such as id and created, and a finish_reason on the last choice.
            JsonObject chunk = new JsonObject();
            chunk.addProperty("object", "chat.completion.chunk");
            chunk.addProperty("model", str(request, "model"));
            chunk.add("choices", choices);
            out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            start = end;
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void deepSeekModels(HttpExchange ex) throws IOException {
        if (!hasKey(ex)) {
            return;
        }
        JsonArray data = new JsonArray();
        for (String id : MODELS) {
            JsonObject model = new JsonObject();
            model.addProperty("id", id);
            model.addProperty("object", "model");
            model.addProperty("owned_by", "standin");
            data.add(model);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("object", "list");
        answer.add("data", data);
        sendJson(ex, 200, answer);
    }

    /** Answers 401 and returns false unless the request carries "Authorization: Bearer <key>". */
    private static boolean hasKey(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token passes here; the public DeepSeek API answers 401 to keys it
        // did not issue.
        if (auth != null && auth.startsWith("Bearer ") && !auth.substring(7).trim().isEmpty()) {
            return true;
        }
        sendJson(ex, 401, error("Authentication Fails (no API key)", "authentication_error"));
        return false;
    }

    private static void chatBackup(HttpExchange ex, String host, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(ex, body);
        byte[] id = parts.get("id");
        byte[] file = parts.get("chat_history");
        if (id == null || id.length == 0 || file == null) {
            sendJson(ex, 200, result(0, "缺少id或chat_history"));
            return;
        }
        save("backup", host + "/" + new String(id, StandardCharsets.UTF_8), file);
        sendJson(ex, 200, result(1, "备份成功"));
    }

    private static void staticFile(HttpExchange ex, String name) throws IOException {
        Path file = DATA_DIR.resolve("static").resolve(name);
        if (!Files.isRegularFile(file)) {
            sendJson(ex, 404, result(0, "没有这个文件：" + name));
            return;
        }
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    /** Two lines: the last line of the text, and a line derived from it. */
    private static String reply(String text) {
        String last = text.substring(text.lastIndexOf('\n') + 1).trim();
        return "收到：" + last + "\n这句话共有" + last.codePointCount(0, last.length()) + "个字。";
    }

    // ---- helpers ----

    private static JsonObject result(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (msg != null) {
            o.addProperty("msg", msg);
        }
        return o;
    }

    /** An error body in the form DeepSeek uses. */
    private static JsonObject error(String message, String type) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        JsonObject o = new JsonObject();
        o.add("error", error);
        return o;
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with "--boundary"; a leading CRLF lets one delimiter find every part.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);

        Map<String, byte[]> parts = new HashMap<>();
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int contentStart = indexOf(data, headEnd, start);
            if (data[start] == '-' || contentStart < 0) {
                break;
            }
            int next = indexOf(data, delimiter, contentStart);
            if (next < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(data, start, contentStart - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(data, contentStart + headEnd.length, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** The app's own key constant, so that the two sides cannot drift apart. */
    private static byte[] wtKey() throws ReflectiveOperationException {
        Field field = WTApiService.class.getDeclaredField("ENCRYPTION_KEY");
        field.setAccessible(true);
        return ((String) field.get(null)).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    // ---- stored data: one file per kind and key ----

    private static Path slot(String kind, String key) {
        // "k" + hex of the key: a safe file name for any key, the empty one included.
        StringBuilder hex = new StringBuilder("k");
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return Paths.get(System.getProperty(DIR_PROPERTY), kind, hex.toString());
    }

    private static void save(String kind, String key, byte[] value) throws IOException {
        Path file = slot(kind, key);
        Files.createDirectories(file.getParent());
        Files.write(file, value);
    }

    private static byte[] load(String kind, String key) {
        if (System.getProperty(DIR_PROPERTY) == null) {
            return null;
        }
        try {
            Path file = slot(kind, key);
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(String kind, String key) {
        byte[] value = load(kind, key);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // Only a leftover temporary folder.
        }
    }

    // ---- CONNECT relay ----

    private static void relay(ServerSocket listener, int target) {
        while (true) {
            try {
                Socket client = listener.accept();
                daemon(() -> tunnel(client, target)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads one CONNECT request head, then pipes bytes both ways between client and HttpsServer. */
    private static void tunnel(Socket client, int target) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), target)) {
            InputStream in = client.getInputStream();
            // Byte by byte, so that none of the TLS bytes after the head is consumed here.
            StringBuilder head = new StringBuilder();
            while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread upstream = daemon(() -> pipe(in, server));
            upstream.start();
            pipe(server.getInputStream(), client);
            upstream.join();
        } catch (IOException | InterruptedException ignored) {
            // The connection is gone; nothing to answer.
        }
    }

    /** Copies until end of stream, then half-closes the receiving socket so its peer sees the end. */
    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // One side closed the connection.
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "standin-server");
        thread.setDaemon(true);
        return thread;
    }
}
