// Stand-in for the app maker's HTTP API (https://api.example/: the endpoints of ApiInterface, the
// database upload of CompanyUploadJob and the download of CompanyDownloadService): a small working
// server on the JDK's own com.sun.net.httpserver, bound to 127.0.0.1 on a free port. It issues and
// checks one-time codes, gives tokens, stores uploaded database files per company, keeps change-log
// batches in order and keeps sent SMS in an outbox. Runs and tests point the app at it through the
// JVM property vcredit.api.base (read once, by ApiClient.BASE_URL), so set it before ApiClient loads.
package in.android.vcredit.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each request body is read in full, then routed while holding the instance lock, which the public
 * accessors also take, so tests always see the maps in one consistent state. Any RuntimeException
 * raised while routing, such as malformed JSON or a missing field, becomes a 400 reply with one
 * "errors" string. Only POST is served. send/otp stores a four-digit code per country code and
 * number. verify accepts that code, a Google email or a Truecaller package, then gives the user a
 * fresh token that replaces any earlier one. Secured paths find the user by the X-VCREDIT-TOKEN
 * header and answer 401 when no user matches. A change-log batch is kept only after a database
 * file has been uploaded for the caller's own company, and each upload clears that company's
 * batches, so a test must upload before it syncs changes.
 */
public class ApiStandIn {

    public static final String BASE_PROPERTY = "vcredit.api.base";
    private static final String TOKEN_HEADER = "X-VCREDIT-TOKEN";
    /** The app reads country_id 98 as India (code "91"); sign-ins without a number get it too. */
    private static final long INDIA_COUNTRY_ID = 98;
    private static final List<String> SECURED = Arrays.asList(
            "/api/v-credit/v2/sync/changelog", "/api/v-credit/sync/upgrade", "/api/v-credit/v2/sync/file",
            "/api/v-credit/sync/download", "/api/ns/sms/vcredit/party/transaction",
            "/api/v-credit/v2/party-reminder/sms", "/api/v-credit/v3/party-reminder/sms");

    /** One SMS the server was asked to send: phone and message are null where the request has none. */
    public static final class Sms {
        public final String endpoint;
        public final String phone;
        public final String message;
        public final String json;

        Sms(String endpoint, String phone, String message, String json) {
            this.endpoint = endpoint;
            this.phone = phone;
            this.message = message;
            this.json = json;
        }

        @Override
        public String toString() {
            return endpoint + " " + phone + ": " + message;
        }
    }

    /** One change-log batch as received; queries holds the SQL text of each entry. */
    public static final class ChangeLog {
        public final long number;
        public final long epoch;
        public final int dbVersion;
        public final boolean upgrade;
        public final List<String> queries;

        ChangeLog(long number, long epoch, int dbVersion, boolean upgrade, List<String> queries) {
            this.number = number;
            this.epoch = epoch;
            this.dbVersion = dbVersion;
            this.upgrade = upgrade;
            this.queries = queries;
        }
    }

    private static final class User {
        final String countryCode;
        final String companyId = UUID.randomUUID().toString();
        String token;

        User(String countryCode) {
            this.countryCode = countryCode;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static ApiStandIn shared;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<ChangeLog>> changeLogs = new HashMap<>();
    private final List<Sms> outbox = new ArrayList<>();
    private HttpServer server;

    /** One server per JVM, started on first use, with vcredit.api.base pointed at it. */
    public static synchronized ApiStandIn shared() {
        if (shared == null) {
            shared = new ApiStandIn();
            shared.start();
            System.setProperty(BASE_PROPERTY, shared.baseUrl());
        }
        return shared;
    }

    public synchronized String start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** The code last sent to this mobile number, as the SMS would show it; null if none. */
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(digits(mobile));
    }

    public synchronized List<Sms> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<ChangeLog> changeLogs(String companyId) {
        List<ChangeLog> list = changeLogs.get(companyId);
        return list == null ? new ArrayList<ChangeLog>() : new ArrayList<>(list);
    }

    public synchronized byte[] storedFile(String companyId) {
        return files.get(companyId);
    }

    /** Forgets codes, users, tokens, files, change logs and the outbox. */
    public synchronized void reset() {
        codes.clear();
        lastCodes.clear();
        users.clear();
        tokens.clear();
        files.clear();
        changeLogs.clear();
        outbox.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) return error(405, "POST only");
        if (path.equals("/api/v-credit/send/otp")) return sendOtp(query(exchange.getRequestURI().getRawQuery()));
        if (path.equals("/api/v-credit/verify") || path.equals("/api/v-credit/verify-confirm")) {
            return verify(json(body).getAsJsonObject());
        }
        if (!SECURED.contains(path)) return error(404, "No such endpoint: " + path);
        User user = tokens.get(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
        if (user == null) return error(401, "Unauthorized");
        switch (path) {
            case "/api/v-credit/v2/sync/changelog":
                return changeLog(user, json(body).getAsJsonObject(), false);
            case "/api/v-credit/sync/upgrade":
                return changeLog(user, json(body).getAsJsonObject(), true);
            case "/api/v-credit/v2/sync/file":
                return upload(user, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            case "/api/v-credit/sync/download":
                return download(user, json(body).getAsJsonObject());
            case "/api/ns/sms/vcredit/party/transaction":
                return txnSms(path, json(body).getAsJsonArray());
            default:
                return reminderSms(path, json(body).getAsJsonObject());
        }
    }

    private Reply sendOtp(Map<String, String> query) {
        String countryCode = digits(query.get("country_code"));
        String mobile = digits(query.get("mobile"));
        if (countryCode.isEmpty() || mobile.isEmpty()) return error(400, "Country code and mobile number are required");
        // Four digits: the app reads the code out of the SMS as a four-digit run (SMSReceiver).
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(countryCode + " " + mobile, code);
        lastCodes.put(mobile, code);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "OTP sent");
        return ok(reply);
    }

    private Reply verify(JsonObject request) {
        String countryCode = digits(string(request, "country_code"));
        String mobile = digits(string(request, "mobile"));
        String identity;
        switch (request.get("verify_type").getAsInt()) {
            case 1:
                String key = countryCode + " " + mobile;
                String expected = codes.get(key);
                if (expected == null || !expected.equals(string(request, "otp").trim())) return error(400, "Invalid OTP");
                codes.remove(key);
                identity = countryCode + mobile;
                break;
            case 2:
                String email = string(request, "email").trim().toLowerCase();
                if (email.isEmpty() || string(request, "g_oath").isEmpty()) return error(400, "Google sign-in failed");
                identity = email;
                countryCode = "";
                break;
            case 3:
                JsonObject truecaller = request.has("tc") && request.get("tc").isJsonObject() ? request.getAsJsonObject("tc") : null;
                if (countryCode.isEmpty() || mobile.isEmpty() || string(truecaller, "package").isEmpty()) {
                    return error(400, "Truecaller verification failed");
                }
                identity = countryCode + mobile;
                break;
            default:
                return error(400, "Unknown verify type");
        }
        User user = users.get(identity);
        boolean isNew = user == null;
        if (isNew) {
            user = new User(countryCode);
            users.put(identity, user);
        }
        // One session per user: a new sign-in ends the previous token, which then gets 401.
        if (user.token != null) tokens.remove(user.token);
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        user.token = hex(bytes);
        tokens.put(user.token, user);
        JsonObject reply = new JsonObject();
        reply.addProperty("is_new_user", isNew ? 1 : 0);
        reply.addProperty("country_id", user.countryCode.isEmpty() || user.countryCode.equals("91") ? INDIA_COUNTRY_ID : 0);
        reply.addProperty("v_token", user.token);
        reply.addProperty("device_id", string(request, "device_id"));
        reply.addProperty("device_name", string(request, "device_name"));
        reply.addProperty("company_id", user.companyId);
        return ok(reply);
    }

    private Reply changeLog(User user, JsonObject request, boolean upgrade) {
        JsonObject reply = new JsonObject();
        String companyId = string(request, "company_global_id");
        if (!user.companyId.equals(companyId)) {
            reply.addProperty("authorized", false);
            return ok(reply);
        }
        if (!files.containsKey(companyId)) {
            reply.addProperty("status", "failure");
            reply.addProperty("message", "No database has been uploaded for this company");
            return ok(reply);
        }
        long number = request.get("last_change_log_number").getAsLong();
        List<ChangeLog> list = changeLogs.get(companyId);
        if (list == null) {
            list = new ArrayList<>();
            changeLogs.put(companyId, list);
        }
        // A batch numbered at or below the last one kept is a resend of a batch already stored.
        if (list.isEmpty() || number > list.get(list.size() - 1).number) {
            JsonObject changeLog = request.getAsJsonObject("changeLog");
            List<String> queries = new ArrayList<>();
            for (JsonElement entry : changeLog.getAsJsonArray("queries")) {
                JsonObject query = entry.isJsonObject() ? entry.getAsJsonObject() : json(entry.getAsString()).getAsJsonObject();
                queries.add(string(query, "query"));
            }
            list.add(new ChangeLog(number, request.get("epoch").getAsLong(), request.get("db_version").getAsInt(), upgrade, queries));
        }
        reply.addProperty("status", "success");
        reply.addProperty("last_change_log_number", number);
        return ok(reply);
    }

    private Reply upload(User user, String contentType, byte[] body) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = null;
        if (contentType != null && contentType.contains("boundary=")) {
            boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        } else if (raw.startsWith("--") && raw.contains("\r\n")) {
            boundary = raw.substring(2, raw.indexOf("\r\n"));
        }
        byte[] file = boundary == null ? null : part(raw, "--" + boundary, "vcreditdb");
        if (file == null) return error(400, "The vcreditdb file part is missing");
        files.put(user.companyId, file);
        // The uploaded file holds every change so far, so change logs start again after it.
        changeLogs.remove(user.companyId);
        JsonObject reply = new JsonObject();
        reply.addProperty("file_name", user.companyId);
        return ok(reply);
    }

    private static byte[] part(String raw, String delimiter, String name) {
        int pos = raw.indexOf(delimiter);
        while (pos >= 0 && !raw.startsWith("--", pos + delimiter.length())) {
            int headEnd = raw.indexOf("\r\n\r\n", pos);
            int next = headEnd < 0 ? -1 : raw.indexOf("\r\n" + delimiter, headEnd + 4);
            if (next < 0) return null;
            if (raw.substring(pos, headEnd).contains("name=\"" + name + "\"")) {
                return raw.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            pos = next + 2;
        }
        return null;
    }

    private Reply download(User user, JsonObject request) {
        String companyId = string(request, "company_global_id");
        byte[] file = user.companyId.equals(companyId) ? files.get(companyId) : null;
        if (file == null) return error(404, "Company not found");
        return new Reply(200, "application/octet-stream", file);
    }

    private Reply txnSms(String path, JsonArray requests) {
        JsonArray failedIds = new JsonArray();
        int sent = 0;
        for (JsonElement element : requests) {
            if (!element.isJsonObject()) continue;
            JsonObject request = element.getAsJsonObject();
            if (!request.has("txn_details")) {
                if (request.has("sms_id")) failedIds.add(request.get("sms_id"));
                continue;
            }
            // A transaction SMS names no recipient; the outbox keeps the request as sent.
            outbox.add(new Sms(path, null, null, request.toString()));
            sent++;
        }
        JsonObject data = new JsonObject();
        data.add("failedIds", failedIds);
        JsonObject reply = new JsonObject();
        reply.addProperty("statusCode", "200");
        reply.addProperty("message", sent + " message(s) sent");
        reply.add("data", data);
        return ok(reply);
    }

    private Reply reminderSms(String path, JsonObject request) {
        JsonArray messages = request.has("msg_list") && request.get("msg_list").isJsonArray()
                ? request.getAsJsonArray("msg_list") : new JsonArray();
        int sent = 0;
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject();
            String phone = digits(string(message, "phone"));
            if (phone.isEmpty()) continue;
            outbox.add(new Sms(path, phone, string(message, "msg"), message.toString()));
            sent++;
        }
        // A request without messages only checks the token (BaseActivity.verifyContact sends one).
        if (sent == 0 && messages.size() > 0) return error(400, "No message has a phone number");
        return ok(new JsonObject());
    }

    private static Reply ok(JsonObject reply) {
        return new Reply(200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The app reads errors as ErrorResponse: one string under "errors". */
    private static Reply error(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errors", message);
        return new Reply(status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonElement json(byte[] body) {
        return json(new String(body, StandardCharsets.UTF_8));
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02x", b));
        return builder.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
