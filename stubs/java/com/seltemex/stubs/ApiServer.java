/*
 * Stand-in for the app's REST API server (api/ApiService.kt, base URL "https://api.example/v1/",
 * which cannot be had here). A small working server on 127.0.0.1, on a free port of its choosing
 * (getUrl() gives the base URL to put in the system property "petphotosaver.api.url", which
 * ApiService.create() reads). It does the work of the actions the app sends, keeping accounts,
 * sessions and push devices in memory for as long as it runs.
 *
 * Every request is a POST of JSON {"data": {...}, "action": ..., "platform": ..., "token": ...} to
 * the base URL (api/model/*Request.kt):
 *   signUpUser         data{email, password, first_name, last_name, one_signal} -> UserResponse;
 *                      refuses a blank field and an e-mail address that already has an account
 *   signInUser         data{email, password, one_signal} -> UserResponse; checks the password
 *   updateUser         token; data{first_name, last_name, password, new_password, avatar}
 *                      -> UserResponse; a null field is left as it is; a password change needs the
 *                      current password
 *   logoutUser         token; data{one_signal} -> GenericResponse; ends the session and drops the
 *                      device from the account
 *   addOneSignalDevice token; data{device_id} -> OneSignalDeviceResponse
 * A successful sign-up or sign-in opens a session: a new random token, required by the last three.
 * A non-empty one_signal id is kept as one of the account's push devices.
 * Replies: HTTP 200 with {"status": "success", ...}, or {"status": "error", "message": ...} when the
 * request is refused; HTTP 401 with such an error body when the token is missing or unknown;
 * HTTP 400 for a body that is not such a request; 405 for other methods.
 */
package com.seltemex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ApiServer {

    private static final String BASE_PATH = "/v1/";

    private static final class Account {
        final String email;
        String password;
        String firstName;
        String lastName;
        String avatar;
        final Set<String> devices = new LinkedHashSet<>();

        Account(String email, String password, String firstName, String lastName) {
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    /** A refused request: the HTTP code and the message of the error reply. */
    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final HttpServer server;

    private ApiServer(HttpServer server) {
        this.server = server;
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 on a free port. */
    public static ApiServer start() throws IOException {
        return new ApiServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, for ApiService: http://127.0.0.1:port/v1/ */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + BASE_PATH;
    }

    /** Whether the token belongs to an open session. */
    public synchronized boolean hasSession(String token) {
        return sessions.containsKey(token);
    }

    /** The push device ids kept for the account of that e-mail address (empty when none). */
    public synchronized Set<String> getDevices(String email) {
        Account account = accountsByEmail.get(key(email));
        return account == null ? new LinkedHashSet<>() : new LinkedHashSet<>(account.devices);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error("Only POST is served"));
                return;
            }
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            try {
                reply(exchange, 200, dispatch(parse(body)));
            } catch (Refused refused) {
                reply(exchange, refused.code, error(refused.getMessage()));
            }
        } finally {
            exchange.close();
        }
    }

    private static JsonObject parse(String body) throws Refused {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException | IllegalStateException e) {
            // falls through to the refusal below
        }
        throw new Refused(400, "The request is not a JSON object");
    }

    private synchronized Map<String, Object> dispatch(JsonObject request) throws Refused {
        JsonObject data = request.has("data") && request.get("data").isJsonObject()
                ? request.getAsJsonObject("data") : new JsonObject();
        String action = string(request, "action");
        if (action == null) {
            throw new Refused(400, "Missing action");
        }
        switch (action) {
            case "signUpUser":
                return signUp(data);
            case "signInUser":
                return signIn(data);
            case "updateUser":
                return updateUser(session(request), data);
            case "logoutUser":
                return logout(string(request, "token"), session(request), data);
            case "addOneSignalDevice":
                return addDevice(session(request), data, string(request, "platform"));
            default:
                throw new Refused(400, "Unknown action: " + action);
        }
    }

    private Map<String, Object> signUp(JsonObject data) throws Refused {
        String email = required(data, "email");
        String password = required(data, "password");
        String firstName = required(data, "first_name");
        String lastName = required(data, "last_name");
        if (accountsByEmail.containsKey(key(email))) {
            return error("An account with this e-mail address already exists.");
        }
        Account account = new Account(email.trim(), password, firstName, lastName);
        accountsByEmail.put(key(email), account);
        return openSession(account, string(data, "one_signal"));
    }

    private Map<String, Object> signIn(JsonObject data) throws Refused {
        String email = required(data, "email");
        String password = required(data, "password");
        Account account = accountsByEmail.get(key(email));
        if (account == null || !account.password.equals(password)) {
            return error("Incorrect e-mail address or password.");
        }
        return openSession(account, string(data, "one_signal"));
    }

    private Map<String, Object> updateUser(Account account, JsonObject data) {
        String firstName = string(data, "first_name");
        String lastName = string(data, "last_name");
        String password = string(data, "password");
        String newPassword = string(data, "new_password");
        if ((firstName != null && firstName.trim().isEmpty()) || (lastName != null && lastName.trim().isEmpty())) {
            return error("First and last name cannot be blank.");
        }
        if (password != null || newPassword != null) {
            if (password == null || !account.password.equals(password)) {
                return error("The current password is incorrect.");
            }
            if (newPassword == null || newPassword.length() < 6) {
                return error("The new password must be at least 6 characters long.");
            }
            account.password = newPassword;
        }
        if (firstName != null) {
            account.firstName = firstName;
        }
        if (lastName != null) {
            account.lastName = lastName;
        }
        String avatar = string(data, "avatar");
        if (avatar != null) {
            account.avatar = avatar;
        }
        Map<String, Object> reply = success();
        reply.put("user", user(account));
        return reply;
    }

    private Map<String, Object> logout(String token, Account account, JsonObject data) {
        sessions.remove(token);
        String oneSignal = string(data, "one_signal");
        if (oneSignal != null) {
            account.devices.remove(oneSignal);
        }
        return success();
    }

    private Map<String, Object> addDevice(Account account, JsonObject data, String platform) throws Refused {
        String deviceId = required(data, "device_id");
        account.devices.add(deviceId);
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("id", deviceId);
        device.put("platform", platform == null ? "" : platform);
        Map<String, Object> reply = success();
        reply.put("device", device);
        return reply;
    }

    private Map<String, Object> openSession(Account account, String oneSignal) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format(Locale.ROOT, "%02x", b));
        }
        sessions.put(token.toString(), account);
        if (oneSignal != null && !oneSignal.isEmpty()) {
            account.devices.add(oneSignal);
        }
        Map<String, Object> reply = success();
        reply.put("user", user(account));
        reply.put("token", token.toString());
        return reply;
    }

    private Account session(JsonObject request) throws Refused {
        String token = string(request, "token");
        Account account = token == null ? null : sessions.get(token);
        if (account == null) {
            throw new Refused(401, "Invalid or expired token. Please sign in again.");
        }
        return account;
    }

    private static Map<String, Object> user(Account account) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("email", account.email);
        user.put("first_name", account.firstName);
        user.put("last_name", account.lastName);
        user.put("avatar", account.avatar);
        return user;
    }

    private static Map<String, Object> success() {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "success");
        return reply;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "error");
        reply.put("message", message);
        return reply;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /** The member as a string; null when it is absent, JSON null or not a string. */
    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                ? element.getAsString() : null;
    }

    private static String required(JsonObject object, String name) throws Refused {
        String value = string(object, name);
        if (value == null || value.trim().isEmpty()) {
            throw new Refused(200, "Missing " + name + ".");
        }
        return value;
    }

    private void reply(HttpExchange exchange, int code, Map<String, Object> body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
