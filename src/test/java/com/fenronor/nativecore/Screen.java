package com.fenronor.nativecore;

import static org.junit.Assert.assertNotNull;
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

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.fenronor.backend.FenroNorBackend;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app's screens as a person would: launch, type, click, wait. */
public final class Screen {
    private Screen() {}

    /** The stand-in backend, started once. */
    public static FenroNorBackend backend() {
        try {
            return FenroNorBackend.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the manifest's launcher activity, as the device's launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        backend();
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenronor.kds");
        assertNotNull("no launcher activity", intent);
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        backend();
        return Robolectric.buildActivity(type).setup();
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, Class<T> type, Predicate<T> test) {
        final T view = find(activity.getWindow().getDecorView(), type, test);
        if (view == null) fail("no " + type.getSimpleName() + " on screen");
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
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
        find(activity.getWindow().getDecorView(), TextView.class, view -> texts.append(view.getText()).append('\n') == null);
        return texts.toString();
    }

    public static TextView text(Activity activity, String text) {
        return find(activity, TextView.class, view -> view.getText().toString().contains(text));
    }

    public static EditText field(Activity activity, String hint) {
        return find(activity, EditText.class, view -> hint.equals(String.valueOf(view.getHint())));
    }

    public static void type(Activity activity, String hint, String value) {
        field(activity, hint).setText(value);
    }

    public static void click(Activity activity, String label) {
        text(activity, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the answer of a client call. */
    public static final class Answer implements FenroNorApiClient.Callback, FenroNorApiClient.BinaryCallback {
        public JSONObject response;
        public byte[] bytes;
        public String filename;
        public FenroNorApiClient.ApiException error;

        @Override public void onSuccess(JSONObject response) { this.response = response; }
        @Override public void onSuccess(byte[] bytes, String filename) { this.bytes = bytes; this.filename = filename; }
        @Override public void onFailure(FenroNorApiClient.ApiException error) { this.error = error; }

        public Answer done() {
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

    /** Idles the main looper until the answer of a background request lands. */
    public static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static Button button(Activity activity, String label) {
        return find(activity, Button.class, view -> view.getText().toString().startsWith(label));
    }

    /** Fills the classic sign-in screen and sends it. */
    public static void signIn(Activity activity, String slug, String email, String password) {
        type(activity, "Subdominio de la empresa", slug);
        type(activity, "usuario@empresa.com", email);
        type(activity, "Introduce tu contraseña", password);
        click(activity, "Iniciar sesión");
    }

    public static void awaitText(Activity activity, String text) {
        try {
            await(() -> shows(activity, text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + screenText(activity), e);
        }
    }
}
