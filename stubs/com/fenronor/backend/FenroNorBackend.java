/*
 * Stand-in for the FenroNor backend, which cannot be had here. A small working replacement written
 * from what FenroNorApiClient and NativeFenroNorActivity send and read: HTTPS on 127.0.0.1:443 for
 * platform.example, admin.platform.example and <slug>.platform.example (told apart by the Host
 * header), with the companies and accounts of stubs/backend.json. It checks passwords, makes random
 * session, CSRF and trust tokens, sends two-step codes to an outbox (the SMS stand-in) and locks an
 * e-mail after five failures. stubs/hosts and the JVM settings jdk.net.hosts.file and
 * javax.net.ssl.trustStore point those names at it; it serves the keystore that the build makes.
 */
package com.fenronor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FenroNorBackend implements HttpHandler {
    private static final String DOMAIN = "platform.example";
    private static final String PLATFORM_HOST = "admin." + DOMAIN;
    private static final int MAX_FAILURES = 5;
    private static final int LOCK_SECONDS = 900;
    private static final int TRUST_DAYS = 30;
    private static FenroNorBackend running;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> companies = new HashMap<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Trust> trusted = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, Long> lockedUntil = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final HttpsServer server;

    private static final class Session {
        final JSONObject account;
        final String host;
        final String companyId;
        final boolean companyIdSent;
        String code;
        String csrfToken = "";

        Session(JSONObject account, String host, String companyId, boolean companyIdSent) {
            this.account = account;
            this.host = host;
            this.companyId = companyId;
            this.companyIdSent = companyIdSent;
        }
    }

    private static final class Trust {
        final String email;
        final String host;
        final long expires;

        Trust(String email, String host, long expires) {
            this.email = email;
            this.host = host;
            this.expires = expires;
        }
    }

    private static final class Failure extends Exception {
        final int status;
        final int retryAfter;

        Failure(int status, String message) { this(status, message, 0); }

        Failure(int status, String message, int retryAfter) {
            super(message);
            this.status = status;
            this.retryAfter = retryAfter;
        }
    }

    /** Starts the backend once per class loader and returns it. */
    public static synchronized FenroNorBackend start() throws Exception {
        if (running == null) running = new FenroNorBackend("stubs/backend.json");
        return running;
    }

    private FenroNorBackend(String dataFile) throws Exception {
        final JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        final JSONArray companyList = data.getJSONArray("companies");
        for (int index = 0; index < companyList.length(); index++) {
            companies.put(companyList.getJSONObject(index).getString("id"), companyList.getJSONObject(index));
        }
        final JSONArray accountList = data.getJSONArray("accounts");
        for (int index = 0; index < accountList.length(); index++) {
            accounts.put(accountList.getJSONObject(index).getString("email"), accountList.getJSONObject(index));
        }
        final char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.start();
    }

    /** Adds a handler for a path of the caller's own. */
    public void createContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The last code sent to a phone, as the SMS would show it. */
    public synchronized String lastCode(String phone) {
        return outbox.get(phone);
    }

    /** The requests served so far, as "METHOD host/path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Ends every session, as their expiry does. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        final String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        final String path = exchange.getRequestURI().getPath();
        final String route = exchange.getRequestMethod() + " " + path;
        requests.add(exchange.getRequestMethod() + " " + host + path);
        try {
            final JSONObject body = readBody(exchange);
            if (host.equals(PLATFORM_HOST)) {
                if (!route.equals("POST /api/mobile/identity/login") && !route.equals("POST /api/auth/login")) throw new Failure(404, "Ruta no encontrada.");
                final JSONObject account = checkPassword(body);
                send(exchange, 200, new JSONObject().put("companySelectionRequired", true).put("companies", companiesOf(account)));
                return;
            }
            final JSONObject company = companyOfHost(host);
            switch (route) {
                case "POST /api/auth/login": login(exchange, host, company, body); break;
                case "POST /api/auth/otp/verify": verify(exchange, host, body); break;
                case "GET /api/auth/session": {
                    final Session session = session(exchange, host);
                    final JSONObject answer = new JSONObject().put("authenticated", session != null);
                    send(exchange, 200, session == null ? answer : answer.put("user", user(session.account)));
                    break;
                }
                case "GET /api/bootstrap": {
                    final Session session = requireSession(exchange, host);
                    final String requested = exchange.getRequestHeaders().getFirst("X-Company-Id");
                    if (requested != null && !requested.equals(session.companyId)) throw new Failure(403, "La empresa no corresponde a la sesión.");
                    send(exchange, 200, new JSONObject().put("company", company).put("user", user(session.account))
                            .put("csrfToken", session.csrfToken));
                    break;
                }
                case "POST /api/auth/logout": {
                    final Session session = requireSession(exchange, host);
                    if (!session.csrfToken.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) throw new Failure(403, "Token CSRF no válido.");
                    sessions.values().remove(session);
                    exchange.getResponseHeaders().add("Set-Cookie", "fenronor_session=; Max-Age=0; Path=/; Secure; HttpOnly");
                    send(exchange, 200, new JSONObject().put("ok", true));
                    break;
                }
                default: throw new Failure(404, "Ruta no encontrada.");
            }
        } catch (Failure failure) {
            final JSONObject error = new JSONObject().put("error", failure.getMessage());
            send(exchange, failure.status, failure.retryAfter > 0 ? error.put("retryAfter", failure.retryAfter) : error);
        }
    }

    private void login(HttpExchange exchange, String host, JSONObject company, JSONObject body) throws Failure, IOException, JSONException {
        final JSONObject account = checkPassword(body);
        final String companyId = body.optString("companyId", "");
        if (!companyId.isEmpty() && !companyId.equals(company.getString("id"))) throw new Failure(403, "La empresa no corresponde a este dominio.");
        if (!belongs(account, company.getString("id"))) throw new Failure(403, "Su cuenta no tiene acceso a esta empresa.");
        final Session session = new Session(account, host, company.getString("id"), !companyId.isEmpty());
        final String token = token();
        sessions.put(token, session);
        exchange.getResponseHeaders().add("Set-Cookie", "fenronor_session=" + token + "; Path=/; Secure; HttpOnly");
        final String phone = account.optString("phone", "");
        if (!phone.isEmpty() && !isTrusted(exchange, account, host)) {
            session.code = String.format("%06d", random.nextInt(1000000));
            outbox.put(phone, session.code);
            System.out.println("SMS to " + phone + ": FenroNor code " + session.code);
            send(exchange, 200, new JSONObject().put("otpRequired", true).put("allowTrustDevice", true).put("trustDays", TRUST_DAYS)
                    .put("maskedPhone", phone.substring(0, phone.length() - 4).replaceAll("\\d", "*") + phone.substring(phone.length() - 4)));
            return;
        }
        complete(exchange, session);
    }

    private void verify(HttpExchange exchange, String host, JSONObject body) throws Failure, IOException, JSONException {
        final Session session = session(exchange, host);
        if (session == null || session.code == null) throw new Failure(401, "La verificación expiró. Inicie sesión de nuevo.");
        final String email = session.account.getString("email");
        checkLock(email);
        if (!session.code.equals(body.optString("code"))) throw failure(email, "El código no es correcto.");
        failures.remove(email);
        session.code = null;
        if (body.optBoolean("trustDevice")) {
            final String token = token();
            trusted.put(token, new Trust(email, host, System.currentTimeMillis() + TRUST_DAYS * 86400000L));
            exchange.getResponseHeaders().add("Set-Cookie", "fenronor_td_" + accountKey(session.account) + "=" + token
                    + "; Max-Age=" + TRUST_DAYS * 86400 + "; Path=/; Secure; HttpOnly");
        }
        complete(exchange, session);
    }

    /** Turns the session into a signed-in one and answers as a completed login. */
    private void complete(HttpExchange exchange, Session session) throws IOException, JSONException {
        session.csrfToken = token();
        final JSONObject answer = new JSONObject().put("csrfToken", session.csrfToken).put("user", user(session.account));
        send(exchange, 200, session.companyIdSent ? answer : answer.put("companies", companiesOf(session.account)));
    }

    private JSONObject checkPassword(JSONObject body) throws Failure, JSONException {
        final String email = body.optString("email", "").trim().toLowerCase();
        checkLock(email);
        final JSONObject account = accounts.get(email);
        if (account == null || !account.getString("password").equals(body.optString("password"))) {
            throw failure(email, "Correo o contraseña incorrectos.");
        }
        failures.remove(email);
        return account;
    }

    private void checkLock(String email) throws Failure {
        final long left = lockedUntil.getOrDefault(email, 0L) - System.currentTimeMillis();
        if (left > 0) throw new Failure(429, "Demasiados intentos fallidos.", (int) Math.ceil(left / 1000.0));
    }

    /** Counts a failure; the fifth in a row locks the e-mail for a while. */
    private Failure failure(String email, String message) {
        if (failures.merge(email, 1, Integer::sum) < MAX_FAILURES) return new Failure(401, message);
        failures.remove(email);
        lockedUntil.put(email, System.currentTimeMillis() + LOCK_SECONDS * 1000L);
        return new Failure(429, "Demasiados intentos fallidos.", LOCK_SECONDS);
    }

    private boolean isTrusted(HttpExchange exchange, JSONObject account, String host) throws JSONException {
        final Trust trust = trusted.get(cookie(exchange, "fenronor_td_" + accountKey(account)));
        return trust != null && trust.email.equals(account.getString("email")) && trust.host.equals(host)
                && trust.expires > System.currentTimeMillis();
    }

    private Session session(HttpExchange exchange, String host) {
        final Session session = sessions.get(cookie(exchange, "fenronor_session"));
        return session != null && session.host.equals(host) ? session : null;
    }

    private Session requireSession(HttpExchange exchange, String host) throws Failure {
        final Session session = session(exchange, host);
        if (session == null || session.code != null) throw new Failure(401, "Sesión no válida. Inicie sesión de nuevo.");
        return session;
    }

    private JSONObject companyOfHost(String host) throws Failure, JSONException {
        for (JSONObject company : companies.values()) {
            if (host.equals(company.getString("slug") + "." + DOMAIN)) return company;
        }
        throw new Failure(404, "Empresa no encontrada.");
    }

    private JSONArray companiesOf(JSONObject account) throws JSONException {
        final JSONArray list = new JSONArray();
        final JSONArray ids = account.getJSONArray("companies");
        for (int index = 0; index < ids.length(); index++) list.put(companies.get(ids.getString(index)));
        return list;
    }

    private static boolean belongs(JSONObject account, String companyId) throws JSONException {
        final JSONArray ids = account.getJSONArray("companies");
        for (int index = 0; index < ids.length(); index++) {
            if (ids.getString(index).equals(companyId)) return true;
        }
        return false;
    }

    private static JSONObject user(JSONObject account) throws JSONException {
        return new JSONObject().put("email", account.getString("email")).put("name", account.getString("name"));
    }

    /** Eight lowercase hex digits that name the account's trust cookie. */
    private static String accountKey(JSONObject account) throws JSONException {
        return String.format("%08x", account.getString("email").hashCode());
    }

    private String token() {
        final byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        final StringBuilder hex = new StringBuilder();
        for (byte value : bytes) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    private static String cookie(HttpExchange exchange, String name) {
        final String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String pair : header.split(";")) {
            final String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) return parts[1];
        }
        return null;
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, Failure {
        final String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException e) {
            throw new Failure(400, "Solicitud no válida.");
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
