/*
 * Gives the shared sign-in activity the KDS title and logo, then opens the workspace page once the
 * bootstrap answer arrives.
 */
package com.fenronor.kds;

import com.fenronor.nativecore.NativeFenroNorActivity;

import org.json.JSONObject;

/** Launcher activity: the shared sign-in flow, then the KDS workspace page. */
public class MainActivity extends NativeFenroNorActivity {
    @Override
    protected String applicationTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected int brandLogoResource() {
        return R.drawable.fenronor_kds_logo;
    }

    @Override
    protected void renderApplication(JSONObject bootstrap) {
        final JSONObject company = bootstrap.optJSONObject("company");
        // The page title is the company's tradeName, then its name, then the app title; with no
        // company object the app title is used.
        showPage(company == null ? applicationTitle()
                : company.optString("tradeName", company.optString("name", applicationTitle())), true);
    }
}
