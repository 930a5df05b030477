/*
 * Drives the app the way a person would: it launches an activity, finds views by their hint or
 * text, types, clicks and waits. Loading the class installs an HTTPS handler and registers two
 * test endpoints on the shared backend. These endpoints record the headers of each request they
 * serve, so tests can check what the client sent. Background requests answer on other threads, so
 * await alternates idling the main looper with short sleeps until a condition holds or 20 seconds
 * pass. Answer collects a client callback's result so calls can be made and waited on in one line.
 */
package com.fenronor.nativecore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.android.okhttp.HttpsHandler;
import com.fenronor.backend.FenroNorBackend;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app's screens as a person would: launch, type, click, wait. */
public final class Screen {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Screen() {}

    /** The headers of the last request that a test handler served. */
    public static final Map<String, String> echoed = new HashMap<>();

    static {
        // HTTPS on Android's own stack from android-all, as on a device; the JDK's refuses PATCH.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
        // Both handlers are registered when the class first loads, on the backend that backend()
        // returns.
        backend().createContext("/api/test/echo", Screen::echo);
        backend().createContext("/api/test/files/", Screen::file);
    }

    /**
     * The handler runs on the server's thread while tests read echoed, so both sides lock the map;
     * it is cleared first so it holds only the latest request.
     */
    private static void record(HttpExchange exchange) {
        synchronized (echoed) {
            echoed.clear();
            for (String name : new String[] {"Host", "Cookie", "X-Company-Id", "X-CSRF-Token"}) {
                // String.valueOf turns a missing header into the text "null", which is what tests
                // compare against for requests sent without it.
                echoed.put(name, String.valueOf(exchange.getRequestHeaders().getFirst(name)));
            }
            echoed.put("method", exchange.getRequestMethod());
        }
    }

    /** Answers with no body; "?cookies" sets cookies of several kinds, "?drop" removes one. */
    private static void echo(HttpExchange exchange) throws IOException {
        record(exchange);
        // The query string picks the behaviour: "cookies" sets four cookies, "drop" expires one,
        // and anything else only records the request.
        if ("cookies".equals(exchange.getRequestURI().getQuery())) {
            // The four cookies differ in name prefix, in Path, and in having a Domain attribute;
            // the session test expects the client to keep only fenronor_td_abcd.
            for (String cookie : new String[] {"fenronor_td_abcd=1; Path=/", "tracking=2; Path=/",
                    "fenronor_td_wide=3; Domain=platform.example", "fenronor_td_ab=4"}) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            }
        } else if ("drop".equals(exchange.getRequestURI().getQuery())) {
            // An empty value with Max-Age=0 tells the client to delete fenronor_td_abcd.
            exchange.getResponseHeaders().add("Set-Cookie", "fenronor_td_abcd=; Max-Age=0; Path=/");
        }
        // A length of -1 tells the JDK server that there is no response body, which suits status
        // 204.
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    /** Serves files: a PDF invoice, an APK, an HTML page, a PDF without its signature and an oversized one. */
    private static void file(HttpExchange exchange) throws IOException {
        record(exchange);
        // The file name is the rest of the path after the prefix, such as "invoice" for
        // /api/test/files/invoice.
        final String name = exchange.getRequestURI().getPath().substring("/api/test/files/".length());
        // "app" gets a body starting with the ZIP signature that APKs carry, "unsigned" gets text
        // without the PDF header, and every other name gets a PDF header.
        final byte[] body = (name.equals("app") ? "PK\3\4apk" : name.equals("unsigned") ? "hola" : "%PDF-1.7").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", name.equals("app") ? "application/vnd.android.package-archive"
                : name.equals("page") ? "text/html" : "application/pdf");
        // The filename contains a space and a slash; the download test expects the client to give
        // it back as Factura-01-2.pdf.
        if (name.equals("invoice")) exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"Factura 01/2.pdf\"");
        // "huge" declares a length one byte over 12 MiB, which is 12,582,913 bytes, and writes no
        // body at all.
        exchange.sendResponseHeaders(200, name.equals("huge") ? 12 * 1024 * 1024 + 1 : body.length);
        if (!name.equals("huge")) exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The stand-in backend, started once. */
    public static FenroNorBackend backend() {
        // Any startup failure becomes an AssertionError, so callers need no throws clause.
        try {
            return FenroNorBackend.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the manifest's launcher activity, as the device's launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        backend();
        // The intent comes from the package manager, so the test starts whatever activity the
        // manifest marks as launcher and not a class it names.
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenronor.kds");
        assertNotNull("no launcher activity", intent);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Builds the given activity class directly and runs it through setup, for test subclasses that
     * the manifest does not declare.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        backend();
        return Robolectric.buildActivity(type).setup();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, Class<T> type, Predicate<T> test) {
        // Searches the whole window from the decor view and fails the test when nothing matches.
        final T view = find(activity.getWindow().getDecorView(), type, test);
        if (view == null) fail("no " + type.getSimpleName() + " on screen");
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        // The walk is depth-first with the parent before its children and returns the first match;
        // the predicate runs only on shown views of the type, so hidden pages never match.
        if (type.isInstance(view) && view.isShown() && test.test((T) view)) return (T) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            final T found = find(((ViewGroup) view).getChildAt(index), type, test);
            if (found != null) return found;
        }
        return null;
    }

    public static boolean shows(Activity activity, String text) {
        return screenText(activity).contains(text);
    }

    /** Every text that the screen shows, one line each. */
    public static String screenText(Activity activity) {
        final StringBuilder texts = new StringBuilder();
        // append never returns null, so the predicate is always false; the walk therefore visits
        // every shown TextView, buttons and fields included, and collects their text.
        find(activity.getWindow().getDecorView(), TextView.class, view -> texts.append(view.getText()).append('\n') == null);
        return texts.toString();
    }

    public static TextView text(Activity activity, String text) {
        // Matches on contained text, so a label only needs to appear inside a view's text.
        return find(activity, TextView.class, view -> view.getText().toString().contains(text));
    }

    public static EditText field(Activity activity, String hint) {
        // The hint must match exactly, and String.valueOf keeps a field without a hint from
        // throwing.
        return find(activity, EditText.class, view -> hint.equals(String.valueOf(view.getHint())));
    }

    public static void type(Activity activity, String hint, String value) {
        field(activity, hint).setText(value);
    }

    public static void click(Activity activity, String label) {
        text(activity, label).performClick();
        // Idling after the click runs the work it posted on the main thread; answers from
        // background requests still need await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the answer of a client call. */
    public static final class Answer implements FenroNorApiClient.Callback, FenroNorApiClient.BinaryCallback {
        /**
         * Only the field for the callback that fired is set, so the others stay null.
         */
        public JSONObject response;
        public byte[] bytes;
        public String filename;
        public FenroNorApiClient.ApiException error;

        @Override public void onSuccess(JSONObject response) { this.response = response; }
        @Override public void onSuccess(byte[] bytes, String filename) { this.bytes = bytes; this.filename = filename; }
        @Override public void onFailure(FenroNorApiClient.ApiException error) { this.error = error; }

        public Answer done() {
            // Returns once any one of the three callbacks has fired, an error included.
            await(() -> response != null || bytes != null || error != null);
            return this;
        }
    }

    /** Makes a client call and waits for its answer. */
    public static Answer answer(Consumer<Answer> call) {
        final Answer answer = new Answer();
        call.accept(answer);
        return answer.done();
    }

    /** Makes a client call to a test handler and returns the headers that it saw. */
    public static Map<String, String> call(Consumer<Answer> call) {
        // The call must succeed; the map is then copied under the lock so later requests cannot
        // change what the test reads.
        assertNull(answer(call).error);
        synchronized (echoed) {
            return new HashMap<>(echoed);
        }
    }

    /** Idles the main looper until the answer of a background request lands. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time; each round idles the main looper so posted answers
        // land, then sleeps 10 ms so background threads can move on.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static Button button(Activity activity, String label) {
        // Matches the start of the label, so a button whose text goes on past the label still
        // matches.
        return find(activity, Button.class, view -> view.getText().toString().startsWith(label));
    }

    /** Fills the classic sign-in screen and sends it; a null slug is for the screen without the subdomain. */
    public static void signIn(Activity activity, String slug, String email, String password) {
        // Without a slug the subdomain field is skipped, which suits screens that do not have one.
        if (slug != null) type(activity, "Subdominio de la empresa", slug);
        type(activity, "usuario@empresa.com", email);
        type(activity, "Introduce tu contraseña", password);
        click(activity, "Iniciar sesión");
    }

    public static void awaitText(Activity activity, String text) {
        try {
            await(() -> shows(activity, text));
        } catch (AssertionError e) {
            // The failure message lists the whole screen's text so a failing wait shows what was
            // on screen instead.
            throw new AssertionError("no \"" + text + "\" on screen:\n" + screenText(activity), e);
        }
    }
}
