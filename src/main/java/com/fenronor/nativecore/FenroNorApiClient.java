/*
 * Sends JSON and binary HTTP requests to a selected base URL on one background thread and delivers
 * every result to callbacks on the Android main thread. A caller first picks a base with
 * selectPlatform or selectTenantSlug. Tenant-context requests then attach the stored company id,
 * the per-host cookies and, where asked, the CSRF token. On success they store the returned
 * cookies and any new CSRF token. Login and OTP verification build the session, loadBootstrap
 * records the company id used on later requests, and logout or a change of base clears that shared
 * state.
 */
package com.fenronor.nativecore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Minimal session-aware client for the FenroNor mobile backend. */
public final class FenroNorApiClient {
    /**
     * Compared against tenantBaseUrl both by selectPlatform and by login, where it decides whether
     * the mobile identity login path is used.
     */
    private static final String PLATFORM_BASE_URL = "https://admin.platform.example";
    /**
     * Used only by getPublic and downloadPublicApk, which send no cookies, no company header and
     * no CSRF token, and store nothing from the response.
     */
    private static final String PUBLIC_BASE_URL = "https://platform.example";

    /**
     * Builds every tenant URL and also bounds cookie storage: cookieHost accepts only this exact
     * host or a host ending in "." plus this domain.
     */
    private static final String TENANT_BASE_DOMAIN = "platform.example";
    /**
     * Chosen by login only when no company id is given, the native flow is on and the platform
     * base is selected.
     */
    private static final String MOBILE_IDENTITY_PATH = "/api/mobile/identity/login";

    /**
     * Both methods are invoked on the main thread, because results are posted through mainHandler.
     */
    public interface Callback {
        void onSuccess(@NonNull JSONObject response);
        void onFailure(@NonNull ApiException error);
    }

    public interface BinaryCallback {
        void onSuccess(@NonNull byte[] bytes, @NonNull String filename);
        void onFailure(@NonNull ApiException error);
    }

    /**
     * A statusCode of 0 marks a local failure: a rejected path, a transport error, an unparseable
     * response or a failed content check. HTTP errors carry the real status.
     */
    public static final class ApiException extends Exception {
        private final int statusCode;
        private final int retryAfter;
        /**
         * A null or blank message is replaced with a fixed default, so getMessage never returns an
         * empty text to the UI.
         */
        ApiException(int statusCode, int retryAfter, @Nullable String message) {
            super(message != null && !message.trim().isEmpty() ? message : "No se pudo comunicar con FenroNor.");
            this.statusCode = statusCode;
            this.retryAfter = retryAfter;
        }
        public int statusCode() { return statusCode; }
        /**
         * Taken from the "retryAfter" field of the error JSON, and 0 when that field is absent.
         */
        public int retryAfter() { return retryAfter; }
    }

    // Cookies are partitioned by the exact host that issued them. This
    // prevents a Set-Cookie response from one tenant domain from being replayed
    // to another tenant or to the platform domain.
    private final Map<String, Map<String, String>> hostCookies = new ConcurrentHashMap<>();
    /**
     * A single worker runs requests one at a time in submission order. For example, a login queued
     * before loadBootstrap finishes first and has stored its cookies by the time the bootstrap
     * request is sent.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker thread writes these fields while the calling thread reads them,
     * and the reverse.
     */
    private volatile String csrfToken = "";
    private volatile String bootstrapCompanyId = "";
    /**
     * Stays empty until a select method runs. While it is empty, request and downloadBinary fail
     * at once without opening a connection.
     */
    private volatile String tenantBaseUrl = "";
    /**
     * Only selectPlatform sets this flag and nothing here resets it. Once set, it adds the
     * X-FenroNor-Client header to every request and enables the mobile identity login path.
     */
    private volatile boolean nativeMobileFlow = false;

    /**
     * Selects the platform authentication plane and enables the native mobile
     * flow. Switching from another base clears the previous session so it
     * cannot be reused.
     */
    public void selectPlatform() {
        // The flag is set even when the platform base was already selected, in which case the
        // session is kept.
        nativeMobileFlow = true;
        if (!PLATFORM_BASE_URL.equals(tenantBaseUrl)) {
            clearSession();
            tenantBaseUrl = PLATFORM_BASE_URL;
        }
    }

    /**
     * Validates a tenant subdomain label and switches the base URL to it,
     * clearing the session when the tenant changes.
     */
    public boolean selectTenantSlug(@Nullable String label) {
        // Normalises input before validation, so "  Acme " becomes "acme" and a null label becomes
        // the empty string, which then fails the pattern.
        String slug = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        // Allows 2 to 63 lowercase letters or digits, with no hyphens or dots, and rejects
        // reserved labels. "a", "acme-1" and "admin" all return false and leave the base
        // unchanged.
        if (!slug.matches("^[a-z0-9]{2,63}$") || "admin".equals(slug)
                || "www".equals(slug) || "api".equals(slug)) {
            return false;
        }
        String nextTenantBaseUrl = "https://" + slug + "." + TENANT_BASE_DOMAIN;
        // Selecting the same tenant again keeps its cookies, token and company id. Only a real
        // change clears them.
        if (!nextTenantBaseUrl.equals(tenantBaseUrl)) {
            clearSession();
            tenantBaseUrl = nextTenantBaseUrl;
        }
        return true;
    }

    /**
     * Sends cookies and the company header, but not the CSRF token.
     */
    public void getSession(@NonNull Callback callback) {
        request("GET", "/api/auth/session", null, false, callback);
    }

    public void login(@NonNull String email, @NonNull String password, @Nullable String companyId, @NonNull Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email.trim());
            // The password is sent exactly as given, while the email and company id are trimmed.
            body.put("password", password);
            if (companyId != null && !companyId.trim().isEmpty()) body.put("companyId", companyId.trim());
        } catch (JSONException e) {
            fail(callback, new ApiException(0, 0, "No se pudo preparar la solicitud."));
            return;
        }
        String requestedCompanyId = companyId == null ? "" : companyId.trim();
        // After selectPlatform with a null or blank companyId this picks the mobile identity path.
        // With "c1" it uses /api/auth/login.
        String loginPath = requestedCompanyId.isEmpty() && nativeMobileFlow && PLATFORM_BASE_URL.equals(tenantBaseUrl)
            ? MOBILE_IDENTITY_PATH
            : "/api/auth/login";
        request("POST", loginPath, body, false, callback);
    }

    /**
     * Relies on the session cookie stored from the login response, since cookies are attached per
     * host.
     */
    public void verifyOtp(@NonNull String code, boolean trustDevice, @NonNull Callback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code.trim());
            body.put("trustDevice", trustDevice);
        } catch (JSONException e) {
            fail(callback, new ApiException(0, 0, "No se pudo preparar la verificación."));
            return;
        }
        request("POST", "/api/auth/otp/verify", body, false, callback);
    }

    /**
     * Loads the tenant bootstrap and remembers a validated company id, which
     * is then sent as the X-Company-Id header on tenant requests.
     */
    public void loadBootstrap(@NonNull Callback callback) {
        // Captures the base at call time. If the user switches tenant before the response arrives,
        // the old tenant's company id is not stored for the new one.
        final String requestedBaseUrl = tenantBaseUrl;
        request("GET", "/api/bootstrap", null, true, new Callback() {
            @Override public void onSuccess(@NonNull JSONObject response) {
                JSONObject company = response == null ? null : response.optJSONObject("company");
                String companyId = company == null ? "" : company.optString("id", "").trim();
                // "co_42" is kept, while "co 42", an id longer than 128 characters or a missing id
                // clear the stored value. When the base has changed nothing is stored, but the
                // caller still receives the response.
                if (requestedBaseUrl.equals(tenantBaseUrl)) bootstrapCompanyId = companyId.matches("^[A-Za-z0-9_-]{1,128}$") ? companyId : "";
                callback.onSuccess(response);
            }

            @Override public void onFailure(@NonNull ApiException error) {
                callback.onFailure(error);
            }
        });
    }

    public void get(@NonNull String path, @NonNull Callback callback) { request("GET", path, null, true, callback); }

    /**
     * tenantContext is false, so this path neither applies nor updates cookies, the company id or
     * the CSRF token.
     */
    public void getPublic(@NonNull String path, @NonNull Callback callback) {
        request("GET", path, null, false, PUBLIC_BASE_URL, false, callback);
    }
    public void post(@NonNull String path, @Nullable JSONObject body, @NonNull Callback callback) { request("POST", path, body, true, callback); }
    public void patch(@NonNull String path, @Nullable JSONObject body, @NonNull Callback callback) { request("PATCH", path, body, true, callback); }
    public void delete(@NonNull String path, @NonNull Callback callback) { request("DELETE", path, null, true, callback); }

    /**
     * The cap is 12 MiB (12,582,912 bytes), which is checked against both the declared length and
     * the bytes actually read.
     */
    public void download(@NonNull String path, @NonNull BinaryCallback callback) {
        downloadBinary(path, "application/pdf", 12 * 1024 * 1024, "No se pudo descargar el documento.", "El documento recibido no es válido.", false, callback);
    }

    /**
     * The cap is 120 MiB (125,829,120 bytes). The body must start with the ZIP signature that APK
     * files share.
     */
    public void downloadApk(@NonNull String path, @NonNull BinaryCallback callback) {
        downloadBinary(path, "application/vnd.android.package-archive", 120 * 1024 * 1024, "No se pudo descargar la actualización.", "La actualización recibida no es válida.", true, callback);
    }

    public void downloadPublicApk(@NonNull String path, @NonNull BinaryCallback callback) {
        downloadBinary(path, "application/vnd.android.package-archive", 120 * 1024 * 1024, "No se pudo descargar la actualización.", "La actualización recibida no es válida.", true, PUBLIC_BASE_URL, false, callback);
    }

    private void downloadBinary(@NonNull String path, @NonNull String accept, int maxBytes, @NonNull String downloadError, @NonNull String invalidError, boolean apk, @NonNull BinaryCallback callback) {
        downloadBinary(path, accept, maxBytes, downloadError, invalidError, apk, tenantBaseUrl, true, callback);
    }

    /**
     * The path and base checks run synchronously on the calling thread, so these failures are
     * posted without queuing any work.
     */
    private void downloadBinary(@NonNull String path, @NonNull String accept, int maxBytes, @NonNull String downloadError, @NonNull String invalidError, boolean apk, @NonNull String activeBaseUrl, boolean tenantContext, @NonNull BinaryCallback callback) {
        // Only paths beginning with "/api/" are accepted, so a caller cannot pass a full URL to
        // another host.
        if (path == null || !path.startsWith("/api/")) { failBinary(callback, new ApiException(0, 0, "Ruta API no permitida.")); return; }
        if (activeBaseUrl.isEmpty()) {
            failBinary(callback, new ApiException(0, 0, "La conexión segura de FenroNor no está disponible."));
            return;
        }
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // A malformed path makes URI.create throw IllegalArgumentException, which is
                // reported below as an invalid response.
                URI uri = URI.create(activeBaseUrl + path);
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                // The read timeout is 30 s here against 20 s for JSON requests, since downloads
                // can be large.
                connection.setConnectTimeout(12000); connection.setReadTimeout(30000);
                connection.setRequestMethod("GET"); connection.setRequestProperty("Accept", accept);
                connection.setRequestProperty("User-Agent", "FenroNorNative/1.0");
                connection.setRequestProperty("Cache-Control", "no-store");
                if (nativeMobileFlow) connection.setRequestProperty("X-FenroNor-Client", "native-mobile");
                if (tenantContext) {
                    applyBootstrapCompanyContext(connection);
                    applyCookies(uri, connection);
                }

                int status = connection.getResponseCode();
                // The error body is parsed as JSON. A non-JSON error body raises JSONException, so
                // the caller gets the generic invalid-response message without the HTTP status.
                if (status < 200 || status >= 300) {
                    String raw = read(connection.getErrorStream());
                    JSONObject error = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                    throw new ApiException(status, error.optInt("retryAfter", 0), error.optString("error", downloadError));
                }
                // String.valueOf turns a missing content type into "null", which matches no
                // allowed prefix and is rejected.
                String contentType = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
                // An unknown length is reported as -1 and passes this check. readBytes then
                // enforces the cap while reading.
                long declaredLength = connection.getContentLengthLong();
                if (!contentTypeAllowed(contentType, apk) || declaredLength > maxBytes) throw new ApiException(0, 0, invalidError);
                byte[] bytes = readBytes(connection.getInputStream(), maxBytes);
                // PDFs must start with "%PDF-" and APKs with "PK" followed by bytes 3 and 4,
                // whatever the declared content type says.
                if (apk ? !isApk(bytes) : !isPdf(bytes)) throw new ApiException(0, 0, invalidError);
                // Cookies are stored only after the status, type, size and leading bytes have all
                // passed.
                if (tenantContext) storeCookies(uri, connection.getHeaderFields());
                succeedBinary(callback, bytes, contentDispositionFilename(connection.getHeaderField("Content-Disposition"), apk ? "FenroNorMobile.apk" : "documento.pdf"));
            } catch (ApiException exception) {
                failBinary(callback, exception);
            } catch (IOException e) {
                // This also covers a missing body stream and a body that exceeds the cap, both
                // reported with the connection message.
                failBinary(callback, new ApiException(0, 0, downloadError + " Revise su conexión."));
            } catch (JSONException | IllegalArgumentException e) {
                failBinary(callback, new ApiException(0, 0, "La respuesta de FenroNor no es válida. Intente de nuevo."));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * The local session is cleared on failure as well, so the client ends logged out even when the
     * server call fails.
     */
    public void logout(@NonNull Callback callback) {
        // An empty JSON object is sent, so the request carries a 2-byte "{}" body with a JSON
        // Content-Type.
        request("POST", "/api/auth/logout", new JSONObject(), true, new Callback() {
            @Override public void onSuccess(@NonNull JSONObject response) { clearSession(); callback.onSuccess(response); }
            @Override public void onFailure(@NonNull ApiException error) { clearSession(); callback.onFailure(error); }
        });
    }

    /** Clears the stored cookies, CSRF token and company context. */
    public void clearSession() {
        // Leaves tenantBaseUrl and nativeMobileFlow unchanged, so the next request still goes to
        // the same base.
        csrfToken = "";
        bootstrapCompanyId = "";
        hostCookies.clear();
    }

    /**
     * shutdownNow interrupts the running task and discards queued ones. Callbacks for the
     * discarded tasks are never invoked.
     */
    public void close() { clearSession(); executor.shutdownNow(); }

    /**
     * Reads tenantBaseUrl on the calling thread at call time, so a request queued before a tenant
     * switch still goes to the old base.
     */
    private void request(@NonNull String method, @NonNull String path, @Nullable JSONObject body, boolean needsCsrf, @NonNull Callback callback) {
        request(method, path, body, needsCsrf, tenantBaseUrl, true, callback);
    }

    private void request(@NonNull String method, @NonNull String path, @Nullable JSONObject body, boolean needsCsrf, @NonNull String activeBaseUrl, boolean tenantContext, @NonNull Callback callback) {
        if (path == null || !path.startsWith("/api/")) { fail(callback, new ApiException(0, 0, "Ruta API no permitida.")); return; }
        if (activeBaseUrl.isEmpty()) {
            fail(callback, new ApiException(0, 0, "La conexión segura de FenroNor no está disponible."));
            return;
        }
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URI uri = URI.create(activeBaseUrl + path);
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "FenroNorNative/1.0");
                connection.setRequestProperty("Cache-Control", "no-store");
                if (nativeMobileFlow) connection.setRequestProperty("X-FenroNor-Client", "native-mobile");

                if (tenantContext) {
                    applyBootstrapCompanyContext(connection);
                    applyCookies(uri, connection);
                }
                // The token is sent only for methods that ask for it and once a response has
                // supplied one.
                if (needsCsrf && !csrfToken.isEmpty()) connection.setRequestProperty("X-CSRF-Token", csrfToken);

                if (body != null) {
                    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The fixed length is the UTF-8 byte count, not the character count, so
                    // non-ASCII text in the body is framed correctly.
                    connection.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
                }

                int status = connection.getResponseCode();
                // The body is parsed before the status check. A non-JSON error page therefore
                // surfaces as an invalid-response failure rather than as an ApiException with its
                // status.
                String raw = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                JSONObject response = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                if (status < 200 || status >= 300) throw new ApiException(status, response.optInt("retryAfter", 0), response.optString("error", "No se pudo completar la solicitud."));
                // Cookies are stored only for 2xx responses, so Set-Cookie headers on error
                // responses are ignored.
                if (tenantContext) storeCookies(uri, connection.getHeaderFields());
                // The token is replaced only when the response carries a non-empty one and its base
                // is still selected. Otherwise the previous token stays.
                if (tenantContext && activeBaseUrl.equals(tenantBaseUrl) && response.optString("csrfToken", "").length() > 0) csrfToken = response.optString("csrfToken");
                succeed(callback, response);
            } catch (ApiException exception) {
                fail(callback, exception);
            } catch (IOException e) {
                fail(callback, new ApiException(0, 0, "No se pudo conectar con FenroNor. Revise su conexión."));
            } catch (JSONException | IllegalArgumentException e) {
                fail(callback, new ApiException(0, 0, "La respuesta de FenroNor no es válida. Intente de nuevo."));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Joins the stored "name=value" pairs with "; ", for example "fenronor_session=abc;
     * fenronor_td_dev1=xyz". The order follows the map's iteration order.
     */
    private void applyCookies(@NonNull URI uri, @NonNull HttpURLConnection connection) {
        String host = cookieHost(uri);
        Map<String, String> values = host.isEmpty() ? null : hostCookies.get(host);
        if (values == null || values.isEmpty()) return;
        StringBuilder cookieHeader = new StringBuilder();
        for (String value : values.values()) {
            if (cookieHeader.length() > 0) cookieHeader.append("; ");
            cookieHeader.append(value);
        }
        if (cookieHeader.length() > 0) connection.setRequestProperty("Cookie", cookieHeader.toString());
    }

    private void applyBootstrapCompanyContext(@NonNull HttpURLConnection connection) {
        String companyId = bootstrapCompanyId;
        if (!companyId.isEmpty()) connection.setRequestProperty("X-Company-Id", companyId);
    }

    @NonNull
    private String cookieHost(@Nullable URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return "";
        String host = uri.getHost().trim().toLowerCase(Locale.ROOT);
        return host.equals(TENANT_BASE_DOMAIN) || host.endsWith("." + TENANT_BASE_DOMAIN) ? host : "";
    }

    private void storeCookies(@NonNull URI uri, @Nullable Map<String, List<String>> responseHeaders) {
        String host = cookieHost(uri);
        if (host.isEmpty() || responseHeaders == null) return;
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            // HttpURLConnection lists the status line under a null key, which is skipped here.
            if (entry.getKey() == null || !"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
            List<String> values = entry.getValue();
            if (values == null) continue;
            for (String rawCookie : values) {
                if (rawCookie == null || rawCookie.trim().isEmpty()) continue;
                // Keeps only the "name=value" part, so "fenronor_session=abc; Path=/; HttpOnly" is
                // stored as "fenronor_session=abc".
                String firstPart = rawCookie.split(";", 2)[0].trim();
                int separator = firstPart.indexOf('=');
                // Skips values with no '=' and values with an empty name, such as "=abc".
                if (separator <= 0) continue;
                String name = firstPart.substring(0, separator).trim();
                // Only the session cookie and fenronor_td_ cookies with a 4 to 96 character suffix
                // are kept. All other names are ignored.
                if (!"fenronor_session".equals(name) && !name.matches("fenronor_td_[a-z0-9_]{4,96}")) continue;
                // Only host-only cookies are kept; a Domain attribute would
                // share the cookie with other hosts under the same domain.
                if (rawCookie.matches("(?is).*;\\s*Domain=[^;]*.*")) continue;
                // A per-host map is created on first use. A later cookie with the same name
                // replaces the earlier one for that host only.
                Map<String, String> valuesForHost = hostCookies.computeIfAbsent(host, ignored -> new ConcurrentHashMap<>());
                // A Max-Age=0 attribute or an Expires date containing 1970 deletes the stored
                // cookie instead of saving it.
                if (rawCookie.matches("(?is).*;\\s*(?:Max-Age=0|Expires=[^;]*1970).*")) valuesForHost.remove(name);
                else valuesForHost.put(name, firstPart);
            }
        }
    }

    /**
     * readLine drops line breaks, so multi-line JSON is joined into one string. This does not
     * change how the JSON parses.
     */
    private String read(@Nullable InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) content.append(line);
        }
        return content.toString();
    }

    /**
     * Posting to the main looper lets callbacks touch the UI directly.
     */
    private void succeed(@NonNull Callback callback, @NonNull JSONObject response) { mainHandler.post(() -> callback.onSuccess(response)); }
    private void fail(@NonNull Callback callback, @NonNull ApiException error) { mainHandler.post(() -> callback.onFailure(error)); }


    /**
     * The cap is checked before each chunk is written. With a 12 MiB cap and 12,582,000 bytes
     * already read, the next 8,192-byte chunk pushes the total past the cap and throws. Closing
     * the stream is handled here.
     */
    private byte[] readBytes(@Nullable InputStream stream, int maxBytes) throws IOException {
        if (stream == null) throw new IOException("Empty response");
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > maxBytes) throw new IOException("Response too large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * This is a prefix match, so "application/pdf; charset=binary" passes. APK downloads also
     * accept octet-stream and zip types, because the leading-byte check follows.
     */
    private boolean contentTypeAllowed(@NonNull String contentType, boolean apk) {
        if (apk) return contentType.startsWith("application/vnd.android.package-archive") || contentType.startsWith("application/octet-stream") || contentType.startsWith("application/zip");
        return contentType.startsWith("application/pdf");
    }

    private boolean isPdf(@NonNull byte[] bytes) {
        return bytes.length >= 5 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F' && bytes[4] == '-';
    }

    private boolean isApk(@NonNull byte[] bytes) {
        return bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4;
    }

    /**
     * For example, 'attachment; filename="Factura 12/3.pdf"' gives "Factura-12-3.pdf". Every other
     * character is replaced with "-", and the result is cut to 100 characters.
     */
    private String contentDispositionFilename(@Nullable String header, @NonNull String fallback) {
        if (header == null) return fallback;
        Matcher matcher = Pattern.compile("(?i)filename=\\\"?([^\\\";]+)").matcher(header);
        if (!matcher.find()) return fallback;
        String candidate = matcher.group(1).replaceAll("[^A-Za-z0-9._-]", "-");
        return candidate.isEmpty() ? fallback : candidate.substring(0, Math.min(candidate.length(), 100));
    }

    private void succeedBinary(@NonNull BinaryCallback callback, @NonNull byte[] response, @NonNull String filename) {
        mainHandler.post(() -> callback.onSuccess(response, filename));
    }

    private void failBinary(@NonNull BinaryCallback callback, @NonNull ApiException error) {
        mainHandler.post(() -> callback.onFailure(error));
    }

}
