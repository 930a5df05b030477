/*
 * Runs the app's main jobs end to end through its launcher activity against the backend that
 * Screen starts. Each test signs in with an account the backend knows and then waits for screen
 * text. The requests run off the main thread, so the tests poll with awaitText or wait for the
 * submit button to come back instead of reading the screen right after a click. They cover a plain
 * sign-in, the lock after repeated wrong passwords, the security code with a trusted device,
 * choosing between two companies and signing out.
 */
package com.fenronor.nativecore;

import static com.fenronor.nativecore.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's jobs through its launcher activity and the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    @Test
    public void signInOpensTheCompanyWorkspace() throws Exception {
        final Activity activity = launch();
        signIn(activity, "norte", "ana@norte.example", "Fogones-2026");
        // The workspace shows the company name, here Norte Grill, rather than the app title.
        awaitText(activity, "Norte Grill");
        assertTrue(shows(activity, "Salir"));
    }

    @Test
    public void wrongPasswordShowsServerErrorAndRepeatedFailuresWait() throws Exception {
        final Activity activity = launch();
        signIn(activity, "sur", "caja@sur.example", "no-es");
        final Button submit = button(activity, "Iniciar sesión");
        // The sign-in above is the first wrong attempt and each loop pass clicks once more, so
        // five attempts go out: the first four answers show the wrong-password message and the
        // fifth shows the wait.
        for (int attempt = 1; attempt < 5; attempt++) {
            // The button is enabled again only after the previous answer has landed, so waiting
            // for it keeps attempts from overlapping.
            await(submit::isEnabled);
            assertTrue(screenText(activity), shows(activity, "Correo o contraseña incorrectos."));
            click(activity, "Iniciar sesión");
        }
        awaitText(activity, "Demasiados intentos fallidos. Espere 900 segundos.");
        assertFalse(submit.isEnabled());
        // Advancing only the main looper's clock by the stated 900 seconds re-enables the button,
        // so the wait ends through work posted on that looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        assertTrue(submit.isEnabled());
    }

    @Test
    public void codeScreenThenTrustedDeviceSkipsTheCode() throws Exception {
        final NativeFenroNorActivity activity = (NativeFenroNorActivity) launch();
        signIn(activity, "norte", "luis@norte.example", "Comandas-77");
        // The phone number is masked except for its last four digits.
        awaitText(activity, "Ingrese el código enviado a +*******1222.");
        // The backend records the last code it sent to each number, so the test can enter the real
        // one after a wrong one.
        final String code = backend().lastCode("+34600111222");
        type(activity, "Código de seguridad", "12345");
        click(activity, "Verificar y entrar");
        awaitText(activity, "El código no es correcto.");
        // A wrong code leaves the button enabled so the person can try again.
        assertTrue(button(activity, "Verificar y entrar").isEnabled());
        type(activity, "Código de seguridad", code);
        // Ticking the 30-day box marks this device as trusted before the correct code is sent.
        find(activity, CheckBox.class, box -> box.getText().toString().contains("30 días")).setChecked(true);
        click(activity, "Verificar y entrar");
        awaitText(activity, "Norte Grill");

        // Ending every server session and reloading the bootstrap sends the app back to sign-in
        // with the invalid-session message.
        backend().endSessions();
        activity.reloadBootstrap();
        awaitText(activity, "Sesión no válida. Inicie sesión de nuevo.");
        signIn(activity, "norte", "luis@norte.example", "Comandas-77");
        awaitText(activity, "Norte Grill");
        // The last code for the number has not changed, so the second sign-in reached the
        // workspace without a new code being sent.
        assertEquals(code, backend().lastCode("+34600111222"));
    }

    @Test
    public void accountInTwoCompaniesChoosesOne() throws Exception {
        final Activity activity = launch();
        // An account in two companies gets the chooser even though a subdomain was typed.
        signIn(activity, "norte", "eva@grupo.example", "Pase-de-cocina");
        awaitText(activity, "Elige tu empresa");
        click(activity, "Usar otra cuenta");
        // Choosing another account returns to the sign-in screen.
        assertTrue(shows(activity, "Acceso autorizado"));
        signIn(activity, "norte", "eva@grupo.example", "Pase-de-cocina");
        awaitText(activity, "Elige tu empresa");
        // Each chooser entry shows the trade name and the legal name on two lines.
        assertTrue(shows(activity, "Sur Tapas\nRestaurantes del Sur S.L."));
        click(activity, "Sur Tapas");
        awaitText(activity, "Salir");
        assertTrue(shows(activity, "Sur Tapas"));
    }

    @Test
    public void signOutReturnsToSignInAndEndsTheServerSession() throws Exception {
        final NativeFenroNorActivity activity = (NativeFenroNorActivity) launch();
        signIn(activity, "norte", "ana@norte.example", "Fogones-2026");
        awaitText(activity, "Salir");
        // The echo handler records the headers the client sent, which captures the session cookie.
        final String cookie = call(answer -> activity.api.get("/api/test/echo", answer)).get("Cookie");
        click(activity, "Salir");
        awaitText(activity, "Acceso autorizado");
        // The cookie is replayed on a connection outside the client, so the 401 shows that the
        // server ended the session, not only that the app dropped it.
        final HttpURLConnection bootstrap = (HttpURLConnection) new URL("https://norte.platform.example/api/bootstrap").openConnection();
        bootstrap.setRequestProperty("Cookie", cookie);
        assertEquals(401, bootstrap.getResponseCode());
    }
}
