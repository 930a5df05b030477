/*
 * Checks the shared module's jobs through small subclasses of the KDS activity, each switching on
 * one more option. Tracked counts session resets, Selector also signs in on the platform and then
 * lets the person choose a company, and Mobile also uses the mobile sign-in screens. The tests
 * cover these sign-in paths and reloading and refreshing the bootstrap. They also cover the
 * biometric lock, the hosts and headers on API calls, the checks on downloads, the cookies the
 * client keeps, how sessions are kept apart, and scrolling a focused field into view.
 */
package com.fenronor.nativecore;

import static com.fenronor.nativecore.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.fenronor.kds.MainActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/** The shared module's jobs for the apps built on it, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SharedModuleJobsTest {
    /** An app that counts its session resets. */
    public static class Tracked extends MainActivity {
        /**
         * Raised by the onSessionReset override below, so a test can count how many times the app
         * went back to sign-in because its session ended.
         */
        int resets;

        @Override protected void onSessionReset() { resets++; }
    }

    /** An app that signs in on the platform and then chooses its company. */
    public static class Selector extends Tracked {
        /**
         * Selector and Mobile extend Tracked, so they count resets as well, and Mobile also keeps
         * the company chooser.
         */
        @Override protected boolean usesCompanySelectorLogin() { return true; }
    }

    /** An app on the mobile screens. */
    public static class Mobile extends Selector {
        @Override protected boolean usesPremiumMobileWorkspaceLogin() { return true; }
    }

    private static void mobileSignIn(Mobile activity, String email, String password, String company) {
        // The mobile screens use their own hints and button label, so the classic signIn helper
        // cannot fill them.
        type(activity, "tu@email.com", email);
        type(activity, "Tu contraseña", password);
        click(activity, "Entrar a mi cuenta");
        // The click then goes to the grandparent of the company's text, which is the row that
        // takes the choice.
        awaitText(activity, "Elige una empresa");
        ((View) text(activity, company).getParent().getParent()).performClick();
    }

    /**
     * Starts a Tracked activity and signs in to norte, returning only once the workspace is up.
     */
    private static Tracked signedIn() {
        final Tracked activity = launch(Tracked.class).get();
        signIn(activity, "norte", "ana@norte.example", "Fogones-2026");
        awaitText(activity, "Salir");
        return activity;
    }

    @Test
    public void companySelectorSignsInOnThePlatformThenInTheChosenCompany() throws Exception {
        final Selector activity = launch(Selector.class).get();
        assertTrue(shows(activity, "Después de entrar elegirás la empresa"));
        // No line reads exactly "Empresa", so the platform screen shows no company field.
        assertFalse(shows(activity, "Empresa\n"));
        signIn(activity, null, "eva@grupo.example", "Pase-de-cocina");
        awaitText(activity, "Elige tu empresa");
        click(activity, "Sur Tapas");
        awaitText(activity, "Salir");
        assertTrue(shows(activity, "Sur Tapas"));
        final String requests = backend().requests().toString();
        // The two requests are consecutive: the identity login on the platform host, then a
        // company login on the chosen company's host.
        assertTrue(requests, requests.contains("POST admin.platform.example/api/mobile/identity/login, POST sur.platform.example/api/auth/login"));
    }

    @Test
    public void mobileScreensSignInChooseAndVerifyTheCode() throws Exception {
        final Mobile activity = launch(Mobile.class).get();
        // Sending with both fields empty shows the message asking for them.
        click(activity, "Entrar a mi cuenta");
        assertTrue(shows(activity, "Ingrese su correo y contraseña."));
        mobileSignIn(activity, "marta@grupo.example", "Plancha-9", "Sur Tapas");
        awaitText(activity, "Introduce el código enviado a +*******3444.");
        // On the mobile screens the code field's hint is "000000".
        type(activity, "000000", "12345");
        click(activity, "Verificar y entrar");
        awaitText(activity, "El código no es correcto.");
        assertTrue(button(activity, "Verificar y entrar").isEnabled());
        type(activity, "000000", backend().lastCode("+34600333444"));
        click(activity, "Verificar y entrar");
        awaitText(activity, "Salir");
        assertTrue(shows(activity, "Sur Tapas"));
    }

    @Test
    public void reloadRefreshChangeCompanyAndReset() throws Exception {
        final Tracked activity = signedIn();
        activity.reloadBootstrap();
        // reloadBootstrap shows the progress text at once and the workspace comes back after the
        // answer.
        assertTrue(shows(activity, "Actualizando datos…"));
        awaitText(activity, "Salir");

        activity.refreshBootstrapSilently();
        // A getSession round trip is awaited before checking that the silent refresh left the
        // workspace on screen.
        answer(activity.api::getSession);
        assertTrue(shows(activity, "Salir"));
        backend().endSessions();
        activity.refreshBootstrapSilently();
        // With the sessions ended, the silent refresh resets to sign-in with this message and
        // counts one reset.
        awaitText(activity, "La empresa ya no está disponible. Vuelva a iniciar sesión.");
        assertEquals(1, activity.resets);

        signIn(activity, "norte", "ana@norte.example", "Fogones-2026");
        awaitText(activity, "Salir");
        // changeCompany returns to sign-in without counting a reset, as the final count of 2
        // shows.
        activity.changeCompany();
        awaitText(activity, "Acceso autorizado");

        signIn(activity, "norte", "ana@norte.example", "Fogones-2026");
        awaitText(activity, "Salir");
        // "nadie" is a valid label but the backend serves no such company; the session call then
        // fails with status 0, and the silent refresh neither resets nor leaves the workspace.
        activity.api.selectTenantSlug("nadie");
        activity.refreshBootstrapSilently();
        assertEquals(0, answer(activity.api::getSession).error.statusCode());
        assertTrue(shows(activity, "Salir"));

        // The count goes from 1 to 2 only here, so resetToLogin counts a reset while the
        // changeCompany and failed refresh above did not.
        activity.resetToLogin("Motivo de prueba");
        assertTrue(shows(activity, "Motivo de prueba"));
        assertEquals(2, activity.resets);
    }

    @Test
    public void biometricLockGuardsTheWorkspace() throws Exception {
        final ActivityController<Mobile> controller = launch(Mobile.class);
        final Mobile activity = controller.get();
        final ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // The shadow reports biometrics as available, so turning on the lock shows a prompt.
        biometrics.setCanAuthenticate(true);
        mobileSignIn(activity, "eva@grupo.example", "Pase-de-cocina", "Norte Grill");
        awaitText(activity, "Salir");

        final boolean[] result = new boolean[1];
        activity.setBiometricLockEnabled(true, enabled -> result[0] = enabled);
        // The lock stays off until the prompt succeeds; the callback then receives true.
        assertFalse(activity.isBiometricLockEnabled());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result[0] && activity.isBiometricLockEnabled());

        // Pausing and resuming asks for the prompt again; cancelling it resets to sign-in with the
        // protected message and counts one reset.
        controller.pause().resume();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.cancelCurrentSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, "La aplicación permanece protegida. Inicie sesión para continuar."));
        assertEquals(1, activity.resets);

        mobileSignIn(activity, "eva@grupo.example", "Pase-de-cocina", "Norte Grill");
        awaitText(activity, "Salir");
        // Once biometrics are no longer available, resuming switches the lock off and keeps the
        // workspace.
        biometrics.setCanAuthenticate(false);
        controller.pause().resume();
        assertFalse(activity.isBiometricLockEnabled());
        assertTrue(shows(activity, "Salir"));

        // Below API 28 only a fingerprint listener runs, so the lock itself covers the workspace.
        final int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 27 to take the fingerprint path, and the finally block restores it so
        // other tests keep the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            final ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
            fingerprints.setIsHardwareDetected(true);
            fingerprints.setDefaultFingerprints(1);
            activity.setBiometricLockEnabled(true, enabled -> {});
            // The first success turns the lock on; after a resume the unlock screen covers the
            // workspace until the second success removes it.
            fingerprints.authenticationSucceeds();
            controller.pause().resume();
            assertTrue(shows(activity, "Desbloquear FenroNor"));
            fingerprints.authenticationSucceeds();
            assertFalse(shows(activity, "Desbloquear FenroNor"));
            assertTrue(shows(activity, "Salir"));
            controller.pause().resume();
            // Choosing sign-in from the unlock screen instead leaves the app protected and shows
            // the message.
            click(activity, "Iniciar sesión");
            assertTrue(shows(activity, "La aplicación permanece protegida. Inicie sesión para continuar."));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void apiCallsCarryTheCompanySessionAndPublicCallsNone() throws Exception {
        final FenroNorApiClient api = signedIn().api;
        final Map<String, String> viaGet = call(answer -> api.get("/api/test/echo", answer));
        assertEquals("norte.platform.example", viaGet.get("Host"));
        // The only cookie sent is the session cookie.
        assertTrue(viaGet.get("Cookie").matches("fenronor_session=\\w+"));
        assertEquals("cmp_norte", viaGet.get("X-Company-Id"));
        assertTrue(viaGet.get("X-CSRF-Token").matches("\\w+"));
        final Map<String, String> viaPost = call(answer -> api.post("/api/test/echo", new JSONObject(), answer));
        final Map<String, String> viaPatch = call(answer -> api.patch("/api/test/echo", new JSONObject(), answer));
        final Map<String, String> viaDelete = call(answer -> api.delete("/api/test/echo", answer));
        // The method is taken out of each map so the remaining headers can be compared across all
        // four verbs.
        assertEquals("POST", viaPost.remove("method"));
        assertEquals("PATCH", viaPatch.remove("method"));
        assertEquals("DELETE", viaDelete.remove("method"));
        viaGet.remove("method");
        assertEquals(viaGet, viaPost);
        assertEquals(viaGet, viaPatch);
        assertEquals(viaGet, viaDelete);
        assertTrue(answer(api::getSession).response.optBoolean("authenticated"));

        final Map<String, String> viaPublic = call(answer -> api.getPublic("/api/test/echo", answer));
        // Public calls go to the bare platform host and send no session cookie, company id or CSRF
        // token, so all three come back as "null".
        assertEquals("platform.example", viaPublic.get("Host"));
        assertEquals("null null null", viaPublic.get("Cookie") + " " + viaPublic.get("X-Company-Id") + " " + viaPublic.get("X-CSRF-Token"));

        // A path outside the allowed API is refused inside the client: the backend's request count
        // does not change.
        final int served = backend().requests().size();
        assertEquals("Ruta API no permitida.", answer(answer -> api.get("/admin/test/echo", answer)).error.getMessage());
        assertEquals(served, backend().requests().size());
    }

    @Test
    public void downloadsCheckTypeSizeAndSignature() throws Exception {
        final FenroNorApiClient api = signedIn().api;
        final Answer invoice = answer(answer -> api.download("/api/test/files/invoice", answer));
        assertEquals("%PDF-1.7", new String(invoice.bytes, StandardCharsets.ISO_8859_1));
        // The space and the slash in "Factura 01/2.pdf" both come back as hyphens.
        assertEquals("Factura-01-2.pdf", invoice.filename);
        // Refused in turn are an HTML type, a body without the PDF header, a declared size over
        // the limit and an APK type.
        for (String name : new String[] {"page", "unsigned", "huge", "app"}) {
            assertEquals(name, "El documento recibido no es válido.", answer(answer -> api.download("/api/test/files/" + name, answer)).error.getMessage());
        }
        // downloadApk refuses a PDF, and for a real APK it returns the fixed name
        // FenroNorMobile.apk.
        assertEquals("La actualización recibida no es válida.", answer(answer -> api.downloadApk("/api/test/files/invoice", answer)).error.getMessage());
        assertEquals("FenroNorMobile.apk", answer(answer -> api.downloadApk("/api/test/files/app", answer)).filename);
        // echoed holds the headers of the last served request, the APK download, which went to the
        // tenant host with the session cookie.
        assertTrue(echoed.get("Cookie").startsWith("fenronor_session="));
        assertEquals("norte.platform.example", echoed.get("Host"));
        // The public APK download goes to the platform host with no cookie.
        assertEquals("PK\3\4apk", new String(answer(answer -> api.downloadPublicApk("/api/test/files/app", answer)).bytes, StandardCharsets.ISO_8859_1));
        assertEquals("platform.example null", echoed.get("Host") + " " + echoed.get("Cookie"));
    }

    @Test
    public void sessionsAreIsolatedAndOnlyHostOnlySessionCookiesKept() throws Exception {
        final FenroNorApiClient api = signedIn().api;
        call(answer -> api.get("/api/test/echo?cookies", answer));
        // Of the four cookies the echo handler set, only fenronor_td_abcd is sent back with the
        // session; the drop request removes it again.
        assertEquals("fenronor_session fenronor_td_abcd", cookieNames(call(answer -> api.get("/api/test/echo", answer))));
        call(answer -> api.get("/api/test/echo?drop", answer));
        assertEquals("fenronor_session", cookieNames(call(answer -> api.get("/api/test/echo", answer))));

        api.selectTenantSlug("norte");
        // Selecting the same slug again keeps the session.
        assertNull(answer(api::loadBootstrap).error);
        api.selectPlatform();
        api.selectTenantSlug("norte");
        // Moving to the platform and back to norte loses the session, and signing in again and
        // then switching to sur and back loses it as well.
        assertEquals(401, answer(api::loadBootstrap).error.statusCode());
        assertNull(answer(answer -> api.login("ana@norte.example", "Fogones-2026", "", answer)).error);
        api.selectTenantSlug("sur");
        api.selectTenantSlug("norte");
        assertEquals(401, answer(api::loadBootstrap).error.statusCode());

        // Once its activity is finished and destroyed, the client refuses new calls with
        // RejectedExecutionException.
        final ActivityController<Tracked> finishing = launch(Tracked.class);
        finishing.get().finish();
        finishing.destroy();
        finishing.get().api.selectTenantSlug("norte");
        assertThrows(RejectedExecutionException.class, () -> finishing.get().api.getSession(new Answer()));
    }

    private static String cookieNames(Map<String, String> headers) {
        // Strips each value, splits on "; " and sorts through a TreeSet, so "fenronor_td_abcd=1;
        // fenronor_session=x" becomes "fenronor_session fenronor_td_abcd".
        return String.join(" ", new java.util.TreeSet<>(java.util.Arrays.asList(headers.get("Cookie").replaceAll("=[^;]*", "").split("; "))));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void focusedFieldScrollsAboveTheReservedBottom() throws Exception {
        final Mobile activity = launch(Mobile.class).get();
        final ScrollView scroll = find(activity, ScrollView.class, view -> true);
        final EditText password = field(activity, "Tu contraseña");
        password.requestFocus();
        // Fifty 16 ms frames, 800 ms in all, each followed by computeScroll, give a smooth scroll
        // time to finish.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            scroll.computeScroll();
        }
        final int[] field = new int[2];
        final int[] frame = new int[2];
        password.getLocationInWindow(field);
        scroll.getLocationInWindow(frame);
        // The visible bottom is the scroll view's top plus its height, less its bottom padding and
        // a further 12 dp.
        final int visibleBottom = frame[1] + scroll.getHeight() - scroll.getPaddingBottom() - activity.dp(12);
        // The field must start no higher than the scroll view's top and end at or above that
        // visible bottom.
        assertTrue(field[1] >= frame[1] && field[1] + password.getHeight() <= visibleBottom);
    }
}
