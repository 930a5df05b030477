/*
 * Checks the rules under the jobs directly against the client and a Selector activity. These are
 * which subdomain labels are accepted, how the lock message states a wait, which login endpoint
 * and host a sign-in uses, and how the company chooser handles zero, one and several companies. It
 * also covers a lock that arrives while the chooser is open.
 */
package com.fenronor.nativecore;

import static com.fenronor.nativecore.Screen.*;
import static org.junit.Assert.*;

import com.fenronor.nativecore.SharedModuleJobsTest.Selector;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void subdomainLabelsAreCheckedAndARefusedOneKeepsTheSession() {
        backend();
        final FenroNorApiClient api = new FenroNorApiClient();
        assertTrue(api.selectTenantSlug("norte"));
        // The client signs in first so the test can show that the refused labels below leave its
        // session alone.
        assertNull(answer(answer -> api.login("ana@norte.example", "Fogones-2026", "", answer)).error);
        // Refused here are null, empty, one character, "a-b", "admin", "www", "api", a dotted
        // name, a non-ASCII letter and 64 characters.
        for (String label : new String[] {null, "", "n", "a-b", "admin", "www", "api", "norte.sur", "ñu", "x".repeat(64)}) {
            assertFalse(label, api.selectTenantSlug(label));
        }
        // Surrounding spaces and capitals are accepted for norte, and the bootstrap still answers
        // for cmp_norte, so the session survived the refused labels.
        assertTrue(api.selectTenantSlug(" Norte "));
        assertEquals("cmp_norte", answer(api::loadBootstrap).response.optJSONObject("company").optString("id"));
        // Sixty-three characters is accepted while 64 was refused, and two characters such as "k1"
        // pass while one does not.
        assertTrue(api.selectTenantSlug("x".repeat(63)));
        assertTrue(api.selectTenantSlug("k1"));
    }

    @Test
    public void retryMessageStatesTheWaitInSecondsOrHours() throws Exception {
        // retryMessage is private, so it is called by reflection on a Selector instance.
        final Method retryMessage = NativeFenroNorActivity.class.getDeclaredMethod("retryMessage", FenroNorApiClient.ApiException.class);
        retryMessage.setAccessible(true);
        final Selector activity = launch(Selector.class).get();
        // Traced through the expected messages: a wait of 0 leaves the server text alone; 90 and
        // 3599 are stated in seconds; from 3600 the wait is given in hours, with minutes added
        // when they are not zero, so 5400 is 1 h 30 min and 7260 is 2 h 1 min.
        final int[] waits = {0, 90, 3599, 3600, 5400, 7260};
        final String[] messages = {"Bloqueado.", "Bloqueado. Espere 90 segundos.", "Bloqueado. Espere 3599 segundos.",
            "Bloqueado. Espere aproximadamente 1 h.", "Bloqueado. Espere aproximadamente 1 h 30 min.",
            "Bloqueado. Espere aproximadamente 2 h 1 min."};
        for (int index = 0; index < waits.length; index++) {
            assertEquals(messages[index], retryMessage.invoke(activity, new FenroNorApiClient.ApiException(429, waits[index], "Bloqueado.")));
        }
    }

    @Test
    public void mobileIdentityPathOnlyOnThePlatformWithoutCompanyId() {
        backend();
        final FenroNorApiClient api = new FenroNorApiClient();
        // The three logins are made on the platform without a company id, on the platform with
        // cmp_norte, and on the norte subdomain without one.
        api.selectPlatform();
        answer(answer -> api.login("eva@grupo.example", "Pase-de-cocina", "", answer));
        answer(answer -> api.login("eva@grupo.example", "Pase-de-cocina", "cmp_norte", answer));
        api.selectTenantSlug("norte");
        answer(answer -> api.login("eva@grupo.example", "Pase-de-cocina", "", answer));
        final List<String> requests = backend().requests();
        // Only the first login uses the mobile identity path; a company id sends it to auth/login
        // on the platform host, and a subdomain sends it to auth/login on that tenant's host.
        assertEquals(List.of("POST admin.platform.example/api/mobile/identity/login", "POST admin.platform.example/api/auth/login",
                "POST norte.platform.example/api/auth/login"), requests.subList(requests.size() - 3, requests.size()));
    }

    @Test
    public void companyChooserBranches() {
        final Selector activity = launch(Selector.class).get();
        // A null slug is passed because the Selector screen has no subdomain field, and this
        // account has no companies.
        signIn(activity, null, "baja@norte.example", "Sin-Empresa-0");
        awaitText(activity, "No hay empresas disponibles para esta cuenta.");

        // An account with a single company goes straight to its workspace without the chooser.
        signIn(activity, null, "ana@norte.example", "Fogones-2026");
        awaitText(activity, "Salir");
        assertTrue(shows(activity, "Norte Grill"));
        // changeCompany returns to the sign-in screen.
        activity.changeCompany();
        awaitText(activity, "Acceso autorizado");

        signIn(activity, null, "pase@grupo.example", "Expedidor-4");
        awaitText(activity, "Elige tu empresa");
        // A separate platform client makes five wrong attempts for the same account while the
        // chooser is open.
        final FenroNorApiClient other = new FenroNorApiClient();
        other.selectPlatform();
        for (int attempt = 0; attempt < 5; attempt++) answer(answer -> other.login("pase@grupo.example", "mal", "", answer));
        // Choosing a company then meets the lock, so the chooser still shows Sur Tapas with the
        // lock message and never reaches Norte Grill.
        click(activity, "Sur Tapas");
        awaitText(activity, "Demasiados intentos fallidos.");
        assertTrue(shows(activity, "Sur Tapas"));
        assertFalse(shows(activity, "Norte Grill"));
    }
}
