/*
 * Launches the app through its manifest launcher and checks the sign-in screen on its own, with no
 * backend answer involved. The screen must show the app name, the KDS logo and the three fields,
 * which are found by their hints. The password toggle must switch between hidden and plain text
 * without moving the caret. Empty fields and bad subdomains must be refused on screen before any
 * request is sent.
 */
package com.fenronor.kds;

import static com.fenronor.nativecore.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fenronor.nativecore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {
    @Test
    public void launcherShowsSignInWithNameLogoAndFields() throws Exception {
        final Activity activity = launch();
        assertTrue(shows(activity, "FenroNor KDS"));
        // The logo is matched by its content description, and its drawable must come from the KDS
        // app's own resource, not from the shared module's.
        final ImageView logo = find(activity, ImageView.class, view -> "FenroNor".contentEquals(view.getContentDescription()));
        assertEquals(com.fenronor.kds.R.drawable.fenronor_kds_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        field(activity, "Subdominio de la empresa");
        field(activity, "usuario@empresa.com");
        field(activity, "Introduce tu contraseña");
    }

    @Test
    public void passwordToggleSwitchesVisibilityImageAndDescription() throws Exception {
        final Activity activity = launch();
        final EditText password = field(activity, "Introduce tu contraseña");
        // The caret is put at index 3 so the test can check below that toggling visibility keeps
        // it there.
        password.setText("secreto");
        password.setSelection(3);
        // The predicate accepts any view, so this is the first shown ImageButton in the tree; the
        // test relies on the password toggle being the only one.
        final ImageButton toggle = find(activity, ImageButton.class, view -> true);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        toggle.performClick();
        // A null transformation method means the password is shown as plain text.
        assertNull(password.getTransformationMethod());
        assertEquals(3, password.getSelectionStart());
        // The icon, the description and the transformation method change together on each click,
        // and a second click restores all three.
        assertEquals(R.drawable.ic_visibility_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals("Ocultar contraseña", toggle.getContentDescription());
        toggle.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_visibility, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals("Mostrar contraseña", toggle.getContentDescription());
    }

    @Test
    public void emptyFieldsAndInvalidSubdomainsAreRefusedOnScreen() throws Exception {
        final Activity activity = launch();
        // With all three fields empty, one combined message asks for all of them.
        click(activity, "Iniciar sesión");
        assertTrue(shows(activity, "Ingrese el subdominio, su correo y contraseña."));
        type(activity, "usuario@empresa.com", "ana@example.com");
        type(activity, "Introduce tu contraseña", "secreto");
        // Email and password are already filled, so only the subdomain check can refuse these
        // three labels; type replaces the field's text on each round.
        for (String slug : new String[] {"admin", "a-b", "x"}) {
            type(activity, "Subdominio de la empresa", slug);
            click(activity, "Iniciar sesión");
            assertTrue(slug, shows(activity, "El subdominio de la empresa no es válido."));
        }
    }
}
