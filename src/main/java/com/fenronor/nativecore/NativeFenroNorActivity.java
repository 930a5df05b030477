/*
 * Base activity for the app's native screens: it runs sign-in from credentials, through an
 * optional company choice and one-time code, to a bootstrap JSON load that it hands to the
 * subclass's renderApplication. Each screen is built in code and replaces the content view. The
 * message and content fields hold the error label and root of the screen last built, so showError
 * writes into whatever form is on screen. Two hooks choose between a classic login form and a
 * mobile workspace design. The mobile design also allows a biometric lock that onPause arms and
 * onResume asks for. Login credentials wait in pendingEmail and pendingPassword until a company
 * login finishes or the user starts over.
 */
package com.fenronor.nativecore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NativeFenroNorActivity extends Activity {
    /**
     * Name of the private SharedPreferences file that holds the biometric lock switch; onCreate
     * opens it, and every read or write of BIOMETRIC_LOCK_ENABLED goes through it.
     */
    private static final String SECURITY_PREFERENCES = "fenronor.mobile.security";
    private static final String BIOMETRIC_LOCK_ENABLED = "biometric_lock_enabled";

    /**
     * Shared palette for the built-in screens; the accent values are only defaults, returned by
     * the loginAccent hooks that subclasses can override.
     */
    private static final int INK = Color.rgb(15, 23, 42);
    private static final int MUTED = Color.rgb(100, 116, 139);
    private static final int ACCENT = Color.rgb(0, 86, 205);
    private static final int ACCENT_DARK = Color.rgb(0, 65, 156);
    private static final int ACCENT_LIGHT = Color.rgb(232, 242, 255);
    private static final int ACCENT_DISABLED = Color.rgb(145, 177, 224);
    private static final int PAGE = Color.rgb(247, 249, 252);
    private static final int BORDER = Color.rgb(218, 226, 236);

    /**
     * Created anew in each onCreate and closed in onDestroy only when the activity is finishing;
     * it is protected so subclasses can reach it.
     */
    protected FenroNorApiClient api;

    /**
     * Root layout of the screen last built; every screen builder sets it after setContentView, and
     * content() hands it to subclasses.
     */
    private LinearLayout content;
    /**
     * Error label of the current screen, replaced by each builder and set to null before the
     * workspace renders, so showError then falls back to a Toast unless a later builder such as
     * showPage supplies a new label.
     */
    private TextView message;
    /**
     * Credentials from the first login step, kept so connectToCompany can log in again with a
     * chosen company id; emptied after a company login succeeds, by the start-over buttons, and
     * when handleLoginResponse goes straight to the workspace.
     */
    private String pendingEmail = "";
    private String pendingPassword = "";
    /**
     * True only after loadApplication or reloadBootstrap loads the bootstrap data, and reset by
     * showLogin; the biometric lock in onPause and onResume acts only while it is true.
     */
    private boolean authenticatedWorkspace = false;
    /**
     * Set in onPause and consumed in onResume, so the unlock prompt appears when the activity
     * comes back to the foreground.
     */
    private boolean biometricLockPending = false;
    /**
     * Blocks a second prompt while one is open; requestNativeBiometric sets it, and its wrapped
     * callbacks clear it before running the caller's action.
     */
    private boolean biometricPromptVisible = false;
    /**
     * Guards refreshBootstrapSilently so overlapping calls are dropped instead of queued; both
     * callbacks clear it.
     */
    private boolean bootstrapRefreshInFlight = false;
    private SharedPreferences securityPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client and the preferences must exist before showLogin, which may call
        // api.selectPlatform, and before any biometric check reads securityPreferences.
        api = new FenroNorApiClient();
        securityPreferences = getSharedPreferences(SECURITY_PREFERENCES, MODE_PRIVATE);
        showLogin();
    }

    /**
     * App name, used as the default login title and as the heading of the classic loading page.
     */
    protected abstract String applicationTitle();

    /**
     * Switches to an account-first login: there is no tenant field, the client is pointed at the
     * platform with selectPlatform, and the company is chosen after the credentials are accepted.
     * Together with usesPremiumMobileWorkspaceLogin it selects the mobile workspace screens.
     */
    protected boolean usesCompanySelectorLogin() {
        return false;
    }

    /**
     * Selects the mobile workspace screens only when usesCompanySelectorLogin is also true, but on
     * its own it already gates the biometric lock; with the selector off, the classic form is
     * still shown.
     */
    protected boolean usesPremiumMobileWorkspaceLogin() {
        return false;
    }

    /**
     * Drawable id of a logo. Zero means none: the classic login then shows a text badge, and the
     * mobile screens show no brand at all.
     */
    protected int brandLogoResource() {
        return 0;
    }

    protected String loginEyebrow() {
        return "FENRONOR";
    }

    protected String loginTitle() {
        return applicationTitle();
    }

    protected String loginSubtitle() {
        return "Conecte a su empresa para continuar.";
    }

    protected String premiumLoginTitle() {
        return "Entrar a FenroNor";
    }

    protected String premiumLoginPrimaryAction() {
        return "Entrar a mi cuenta";
    }

    protected String loginPrimaryAction() {
        return "Iniciar sesión";
    }

    protected String loginTenantLabel() {
        return "Empresa";
    }

    protected String loginTenantHint() {
        return "Subdominio de la empresa";
    }

    protected String loginTenantHelp() {
        return "Ejemplo: tuempresa";
    }

    /**
     * Login accent colours. The pressed and disabled values are read only by the mobile primary
     * button's state drawable, and the soft value fills the initial badge on mobile company cards.
     */
    protected int loginAccentColor() {
        return ACCENT;
    }

    protected int loginAccentPressedColor() {
        return ACCENT_DARK;
    }

    protected int loginAccentDisabledColor() {
        return ACCENT_DISABLED;
    }

    protected int loginAccentSoftColor() {
        return ACCENT_LIGHT;
    }

    /**
     * Hook run by resetToLogin after the client session is cleared and before the login screen is
     * built.
     */
    protected void onSessionReset() {
    }

    /**
     * Receives whether the lock ended up enabled; this is false whenever enabling was refused or
     * the prompt did not succeed.
     */
    protected interface BiometricLockCallback {
        void onResult(boolean enabled);
    }

    /**
     * Returns false at once unless the mobile workspace login is on. From API 29 it asks
     * BiometricManager whether an enrolled biometric can authenticate; below that, API 28
     * included, it needs fingerprint hardware with at least one enrolled finger, even though API
     * 28 then authenticates through BiometricPrompt.
     */
    protected final boolean canUseBiometricLock() {
        if (!usesPremiumMobileWorkspaceLogin()) return false;
        if (Build.VERSION.SDK_INT >= 29) {
            final BiometricManager manager = (BiometricManager) getSystemService(BIOMETRIC_SERVICE);
            return manager != null
                    && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        final FingerprintManager manager =
                (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        return manager != null
                && manager.isHardwareDetected()
                && manager.hasEnrolledFingerprints();
    }

    /**
     * The stored switch counts only while the mobile workspace login is on and the preferences are
     * open; a missing key reads as off.
     */
    protected final boolean isBiometricLockEnabled() {
        return usesPremiumMobileWorkspaceLogin()
                && securityPreferences != null
                && securityPreferences.getBoolean(BIOMETRIC_LOCK_ENABLED, false);
    }

    /**
     * Turning the lock off writes false at once with no prompt. Turning it on stores true only
     * after a successful prompt, so a cancelled or failed prompt leaves the stored value as it was
     * and reports false. If biometrics are unusable or a prompt is already open, it reports false
     * without prompting.
     */
    protected final void setBiometricLockEnabled(
            final boolean enabled,
            final BiometricLockCallback callback
    ) {
        if (!enabled) {
            securityPreferences.edit().putBoolean(BIOMETRIC_LOCK_ENABLED, false).apply();
            callback.onResult(false);
            return;
        }
        if (!canUseBiometricLock() || biometricPromptVisible) {
            callback.onResult(false);
            return;
        }
        requestNativeBiometric(
                "Activar desbloqueo biométrico",
                "Usa la huella o el reconocimiento facial de este teléfono.",
                "Cancelar",
                () -> {
                    securityPreferences.edit().putBoolean(BIOMETRIC_LOCK_ENABLED, true).apply();
                    callback.onResult(true);
                },
                () -> callback.onResult(false)
        );
    }

    /**
     * Builds a scrolling page with a bold heading, an optional Salir button and a hidden error
     * label, installs it as the content view and returns the vertical layout for the caller to
     * fill. It replaces message and content, so errors shown afterwards land in this page's label.
     */
    protected final LinearLayout showPage(String title, boolean allowLogout) {
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // Adjusts the bottom padding and follows the focused input when the keyboard opens;
        // setClipToPadding(false) above lets content draw into that padding.
        bindKeyboardAwareScroll(scroll);
        final LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(24), dp(20), dp(28));
        page.setBackgroundColor(Color.rgb(248, 250, 252));
        scroll.addView(page, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT
        ));

        final LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final TextView heading = text(title, 25, Color.rgb(17, 24, 39));
        heading.setTypeface(null, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Logout returns to the login screen whether the server call succeeds or fails, so a
        // network error does not keep the user in the workspace.
        if (allowLogout) {
            final Button logout = button("Salir");
            logout.setOnClickListener(view -> api.logout(new FenroNorApiClient.Callback() {
                @Override public void onSuccess(JSONObject response) { showLogin(); }
                @Override public void onFailure(FenroNorApiClient.ApiException error) { showLogin(); }
            }));
            header.addView(logout);
        }
        page.addView(header);
        // A fresh label each time, so later showError calls target this page and not a label left
        // from an earlier screen.
        message = text("", 14, Color.rgb(185, 28, 28));
        message.setVisibility(View.GONE);
        final LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = dp(10);
        page.addView(message, messageParams);
        setContentView(scroll);
        content = page;
        return page;
    }

    /**
     * Replaces the screen with a loading view and reloads the workspace data. Any failure sends
     * the user to login, and showError runs after showLogin because showLogin builds the label
     * that receives the text.
     */
    protected final void reloadBootstrap() {
        showLoading("Actualizando datos…");
        api.loadBootstrap(new FenroNorApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                authenticatedWorkspace = true;
                // The loading screen's label is dropped before rendering; renderApplication
                // supplies a new one if it calls showPage, otherwise errors appear as Toasts.
                message = null;
                renderApplication(response);
            }
            @Override public void onFailure(FenroNorApiClient.ApiException error) {
                showLogin();
                showError(error.getMessage());
            }
        });
    }

    /** Reloads the workspace data in the background without showing a loading screen. */
    protected final void refreshBootstrapSilently() {
        // With no client, or with a refresh already running, the call does nothing, so repeated
        // triggers cost at most one request at a time.
        if (api == null || bootstrapRefreshInFlight) return;
        bootstrapRefreshInFlight = true;
        api.loadBootstrap(new FenroNorApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                bootstrapRefreshInFlight = false;
                message = null;
                renderApplication(response);
            }

            @Override public void onFailure(FenroNorApiClient.ApiException error) {
                bootstrapRefreshInFlight = false;
                final int status = error.statusCode();
                // Only 401, 403 and 404 end the session; any other failure is ignored, and the
                // screen that is showing stays as it is.
                if (status == 401 || status == 403 || status == 404) {
                    resetToLogin("La empresa ya no está disponible. Vuelva a iniciar sesión.");
                }
            }
        });
    }

    /**
     * Logs out and returns to login whatever the outcome; in selector mode showLogin points the
     * client at the platform again, and the company is picked after the next login.
     */
    protected final void changeCompany() {
        api.logout(new FenroNorApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) { showLogin(); }
            @Override public void onFailure(FenroNorApiClient.ApiException error) { showLogin(); }
        });
    }

    /**
     * Clears the client session first, lets the subclass drop its own state, then shows login with
     * the reason. The order matters because showLogin creates the label that showError fills.
     */
    protected final void resetToLogin(String reason) {
        api.clearSession();
        onSessionReset();
        showLogin();
        showError(reason);
    }

    /**
     * Null becomes a generic message. An empty string hides the label, which is how the forms
     * clear an old error before a request; with no label, empty text shows nothing and other text
     * becomes a long Toast.
     */
    protected final void showError(String value) {
        final String text = value == null ? "Ocurrió un error." : value;
        if (message != null) {
            message.setText(text);
            message.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        } else if (!text.isEmpty()) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    protected final TextView text(String value, float sp, int color) {
        final TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    protected final Button button(String label) {
        final Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        return view;
    }

    /**
     * Converts density-independent pixels with rounding: at density 2.625, dp(20) is 52.5 and
     * rounds to 53.
     */
    protected final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Compact when the current configuration is narrower than 420 dp. This trims the top spacing
     * and the title size and picks the smaller preferred shell width.
     */
    private boolean isCompactLogin() {
        return getResources().getConfiguration().screenWidthDp < 420;
    }

    /**
     * The shell takes the preferred width unless the screen minus 36 dp of margins is narrower,
     * and it is never below 300 dp. At density 2 on a 720 px screen: available 648, preferred
     * 1040, result 648. On a 500 px screen at the same density, the 600 px floor wins over the 428
     * available.
     */
    private int loginShellWidth() {
        final int horizontalMargins = dp(36);
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final int available = screenWidth - horizontalMargins;
        final int preferred = dp(isCompactLogin() ? 520 : 560);
        return Math.max(dp(300), Math.min(preferred, available));
    }

    protected final LinearLayout content() {
        return content;
    }

    /**
     * Shown at start, after logout and after most failures. It clears the workspace and
     * pending-lock flags, points the client at the platform in selector mode, then builds either
     * the mobile workspace login or the classic form with an optional tenant field. Its submit
     * handler checks the fields, selects the tenant or the platform, stores the credentials for a
     * later company login and calls api.login.
     */
    private void showLogin() {
        authenticatedWorkspace = false;
        biometricLockPending = false;
        final boolean corporateSelector = usesCompanySelectorLogin();
        if (corporateSelector) api.selectPlatform();
        if (corporateSelector && usesPremiumMobileWorkspaceLogin()) {
            showMobileWorkspaceLogin();
            return;
        }

        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        final LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(dp(18), dp(18), dp(18), dp(28));
        page.setBackgroundColor(PAGE);
        scroll.addView(page, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.MATCH_PARENT
        ));

        final int brandLogo = brandLogoResource();
        final LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(0, dp(isCompactLogin() ? 18 : 34), 0, dp(20));
        page.addView(shell, new LinearLayout.LayoutParams(
                loginShellWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        final LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.setPadding(0, 0, 0, 0);
        // Without a logo, a bold text badge takes its place and the title block gets 14 dp of left
        // padding to separate them; with a logo the padding is zero.
        if (brandLogo != 0) {
            final ImageView logo = new ImageView(this);
            logo.setImageResource(brandLogo);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setContentDescription("FenroNor");
            brand.addView(logo, new LinearLayout.LayoutParams(dp(184), dp(58)));
        } else {
            final TextView mark = text("K1", 19, Color.WHITE);
            mark.setTypeface(null, Typeface.BOLD);
            mark.setGravity(Gravity.CENTER);
            mark.setIncludeFontPadding(false);
            mark.setBackground(roundBackground(INK, INK, 18));
            brand.addView(mark, new LinearLayout.LayoutParams(dp(58), dp(58)));
        }
        final LinearLayout titleBlock = new LinearLayout(this);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        titleBlock.setPadding(brandLogo == 0 ? dp(14) : 0, 0, 0, 0);
        final TextView eyebrow = text(loginEyebrow(), 12, loginAccentColor());
        eyebrow.setTypeface(null, Typeface.BOLD);
        titleBlock.addView(eyebrow);
        final TextView title = text(loginTitle(), isCompactLogin() ? 27 : 30, INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setIncludeFontPadding(false);
        titleBlock.addView(title, topParams(dp(4)));
        final TextView subtitle = text(loginSubtitle(), 14, MUTED);
        subtitle.setLineSpacing(0, 1.2f);
        titleBlock.addView(subtitle, topParams(dp(7)));
        brand.addView(titleBlock, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        shell.addView(brand, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(24), dp(22), dp(22));
        card.setBackground(roundBackground(Color.WHITE, Color.rgb(226, 232, 240), 22));
        card.setElevation(dp(2));
        final LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.topMargin = dp(24);
        shell.addView(card, cardParams);

        final TextView formTitle = text("Acceso autorizado", 18, INK);
        formTitle.setTypeface(null, Typeface.BOLD);
        card.addView(formTitle);

        // Left null in selector mode; the submit handler reads null as an empty tenant and skips
        // the tenant checks.
        final EditText tenant;
        if (corporateSelector) {
            tenant = null;
            final TextView selectorHelp = text(
                    "Después de entrar elegirás la empresa en la que quieres trabajar.",
                    13,
                    MUTED
            );
            selectorHelp.setLineSpacing(0, 1.18f);
            card.addView(selectorHelp, topParams(dp(8)));
        } else {
            tenant = labeledField(card, loginTenantLabel(), loginTenantHint(), InputType.TYPE_CLASS_TEXT);
            tenant.setSingleLine(true);
            final TextView tenantHelp = text(loginTenantHelp(), 12, MUTED);
            card.addView(tenantHelp, topParams(dp(5)));
        }
        final EditText email = labeledField(
                card, "Correo electrónico", "usuario@empresa.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        card.addView(fieldLabel("Contraseña"), topParams(dp(18)));
        final FrameLayout passwordWrap = new FrameLayout(this);
        final EditText password = field(
                "Introduce tu contraseña",
                passwordInputType(true)
        );
        setPasswordHidden(password, true);
        // A right padding of 54 dp keeps typed text clear of the 52 dp eye button laid over the
        // end of the field.
        password.setPadding(dp(16), 0, dp(54), 0);
        passwordWrap.addView(password, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56)
        ));
        final ImageButton passwordToggle = new ImageButton(this);
        passwordToggle.setImageResource(R.drawable.ic_visibility);
        passwordToggle.setImageTintList(ColorStateList.valueOf(MUTED));
        passwordToggle.setBackgroundColor(Color.TRANSPARENT);
        passwordToggle.setContentDescription("Mostrar contraseña");
        passwordToggle.setPadding(dp(12), dp(12), dp(12), dp(12));
        final FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(
                dp(52), dp(56), Gravity.END | Gravity.CENTER_VERTICAL);
        passwordWrap.addView(passwordToggle, toggleParams);
        card.addView(passwordWrap, topParams(dp(8)));
        // Reads the current state from the transformation method, flips it and restores the cursor
        // position taken before the change. getSelectionStart gives -1 when there is no selection,
        // hence the clamp to 0. The icon and description are chosen from the old state, so a
        // password that is now visible shows the closed-eye icon.
        passwordToggle.setOnClickListener(view -> {
            final int selection = password.getSelectionStart();
            final boolean hidden = password.getTransformationMethod()
                    instanceof PasswordTransformationMethod;
            setPasswordHidden(password, !hidden);
            password.setSelection(Math.max(0, selection));
            passwordToggle.setImageResource(hidden
                    ? R.drawable.ic_visibility_off : R.drawable.ic_visibility);
            passwordToggle.setContentDescription(hidden
                    ? "Ocultar contraseña" : "Mostrar contraseña");
        });

        message = text("", 13, Color.rgb(185, 28, 28));
        message.setVisibility(View.GONE);
        message.setPadding(dp(12), dp(10), dp(12), dp(10));
        message.setBackground(roundBackground(Color.rgb(254, 242, 242), Color.rgb(254, 202, 202), 10));
        card.addView(message, topParams(dp(16)));

        final Button submit = primaryButton(loginPrimaryAction());
        card.addView(submit, topParams(dp(20)));

        final TextView legal = text("HTTPS FenroNor · sesión aislada por empresa", 12, MUTED);
        legal.setGravity(Gravity.CENTER);
        shell.addView(legal, centeredParams(dp(16)));

        setContentView(scroll);
        content = page;
        // Selector mode needs only email and password; otherwise the tenant is required too. When
        // api.selectTenantSlug does not accept the slug, the form stops with its own message
        // before any request.
        submit.setOnClickListener(view -> {
            final String emailValue = email.getText().toString().trim();
            final String passwordValue = password.getText().toString();
            final String tenantValue = tenant == null ? "" : tenant.getText().toString().trim();
            if (emailValue.isEmpty() || passwordValue.isEmpty()
                    || (!corporateSelector && tenantValue.isEmpty())) {
                showError(corporateSelector
                        ? "Ingrese su correo y contraseña."
                        : "Ingrese el subdominio, su correo y contraseña.");
                return;
            }
            if (!corporateSelector && !api.selectTenantSlug(tenantValue)) {
                showError("El subdominio de la empresa no es válido.");
                return;
            }
            // Selector mode selects the platform again right before the request, not only when the
            // screen was built.
            if (corporateSelector) api.selectPlatform();
            // Kept so that a later company choice can repeat the login with the same credentials.
            pendingEmail = emailValue;
            pendingPassword = passwordValue;
            submit.setEnabled(false);
            showError("");
            // No company id is sent at this step; handleLoginResponse decides the next screen from
            // the reply.
            api.login(emailValue, passwordValue, "", new FenroNorApiClient.Callback() {
                @Override public void onSuccess(JSONObject response) {
                    handleLoginResponse(response);
                }
                @Override public void onFailure(FenroNorApiClient.ApiException error) {
                    // The button stays disabled for the server's retry delay, and the message
                    // states the wait.
                    submit.setEnabled(error.retryAfter() <= 0);
                    if (error.retryAfter() > 0) submit.postDelayed(() -> submit.setEnabled(true), error.retryAfter() * 1000L);
                    submit.setText(loginPrimaryAction());
                    showError(retryMessage(error));
                }
            });
        });
    }

    /**
     * Mobile workspace variant of the login: a logo, a centred title and a white panel with email,
     * password and the same eye toggle, inside a keyboard-aware scroll view. There is no tenant
     * field, because the company comes after login. The submit button hands the fields to
     * beginMobileWorkspaceLogin.
     */
    private void showMobileWorkspaceLogin() {
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        bindKeyboardAwareScroll(scroll);
        final LinearLayout page = mobileLoginPage();
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(page, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.MATCH_PARENT
        ));

        addMobileBrand(page, dp(isCompactLogin() ? 24 : 42));
        final TextView title = text(premiumLoginTitle(), 28, INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        page.addView(title, centeredParams(dp(18)));

        final LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(20), dp(20), dp(20));
        form.setBackground(roundBackground(Color.WHITE, Color.rgb(232, 237, 245), 20));
        form.setElevation(0);
        page.addView(form, mobilePanelParams(dp(24)));

        form.addView(mobileFieldLabel("Correo electrónico"));
        final EditText email = mobileField("tu@email.com", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, scroll);
        form.addView(email, topParams(dp(7)));

        form.addView(mobileFieldLabel("Contraseña"), topParams(dp(18)));
        final FrameLayout passwordWrap = new FrameLayout(this);
        // Each input gets the scroll view, so its focus listener can bring it into view.
        final EditText password = mobileField("Tu contraseña", passwordInputType(true), scroll);
        setPasswordHidden(password, true);
        // A right padding of 58 dp clears the 56 dp toggle laid over the end of the 60 dp tall
        // field.
        password.setPadding(dp(18), 0, dp(58), 0);
        passwordWrap.addView(password, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        final ImageButton toggle = new ImageButton(this);
        toggle.setImageResource(R.drawable.ic_visibility);
        toggle.setImageTintList(ColorStateList.valueOf(MUTED));
        toggle.setBackgroundColor(Color.TRANSPARENT);
        toggle.setContentDescription("Mostrar contraseña");
        toggle.setPadding(dp(14), dp(14), dp(14), dp(14));
        passwordWrap.addView(toggle, new FrameLayout.LayoutParams(
                dp(56), dp(60), Gravity.END | Gravity.CENTER_VERTICAL));
        form.addView(passwordWrap, topParams(dp(7)));
        toggle.setOnClickListener(view -> {
            final int cursor = password.getSelectionStart();
            final boolean hidden = password.getTransformationMethod() instanceof PasswordTransformationMethod;
            setPasswordHidden(password, !hidden);
            password.setSelection(Math.max(0, cursor));
            toggle.setImageResource(hidden ? R.drawable.ic_visibility_off : R.drawable.ic_visibility);
            toggle.setContentDescription(hidden ? "Ocultar contraseña" : "Mostrar contraseña");
        });

        message = mobileMessage();
        form.addView(message, topParams(dp(18)));
        final Button submit = mobilePrimaryButton(premiumLoginPrimaryAction());
        form.addView(submit, topParams(dp(18)));

        setContentView(scroll);
        content = page;
        submit.setOnClickListener(view -> beginMobileWorkspaceLogin(email, password, submit));
    }

    /**
     * Checks email and password, points the client at the platform and logs in without a company
     * id. While the request runs, the button reads Verificando… and is disabled. On failure the
     * label comes back, and the button stays disabled for any retry delay the server sent, with
     * the wait spelled out by retryMessage.
     */
    private void beginMobileWorkspaceLogin(EditText email, EditText password, Button submit) {
        final String emailValue = email.getText().toString().trim();
        final String passwordValue = password.getText().toString();
        if (emailValue.isEmpty() || passwordValue.isEmpty()) {
            showError("Ingrese su correo y contraseña.");
            return;
        }
        api.selectPlatform();
        pendingEmail = emailValue;
        pendingPassword = passwordValue;
        submit.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
        submit.setText("Verificando…");
        submit.setEnabled(false);
        showError("");
        api.login(emailValue, passwordValue, "", new FenroNorApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                handleLoginResponse(response);
            }

            @Override public void onFailure(FenroNorApiClient.ApiException error) {
                submit.setText(premiumLoginPrimaryAction());
                submit.setEnabled(error.retryAfter() <= 0);
                if (error.retryAfter() > 0) submit.postDelayed(() -> submit.setEnabled(true), error.retryAfter() * 1000L);
                showError(retryMessage(error));
            }
        });
    }

    /**
     * Picks the next step from a login or code-verification response, in this order: an explicit
     * company choice, a one-time code, more than one company without the flag, and finally the
     * workspace. Code verification also routes here, so a verified login can still branch into
     * company choice.
     */
    private void handleLoginResponse(JSONObject response) {
        if (response.optBoolean("companySelectionRequired", false)) {
            final JSONArray companies = response.optJSONArray("companies");
            // An empty or missing list means the account has no company to enter, so the flow
            // restarts at login.
            if (companies == null || companies.length() == 0) {
                showLogin();
                showError("No hay empresas disponibles para esta cuenta.");
                return;
            }
            // A single company is entered directly with the pending credentials, without showing a
            // list.
            if (companies.length() == 1) {
                connectToCompany(companies.optJSONObject(0));
                return;
            }
            showCompanySelection(companies);
            return;
        }
        if (response.optBoolean("otpRequired", false)) {
            // Missing fields fall back to an empty phone, no trusted-device option and 30 days.
            showOtp(
                    response.optString("maskedPhone", ""),
                    response.optBoolean("allowTrustDevice", false),
                    response.optInt("trustDays", 30)
            );
            return;
        }
        final JSONArray companies = response.optJSONArray("companies");
        // Several companies without the selection flag: it logs out first and shows the list
        // whichever way the logout ends. The pending credentials are kept for connectToCompany.
        if (companies != null && companies.length() > 1) {
            api.logout(new FenroNorApiClient.Callback() {
                @Override public void onSuccess(JSONObject ignored) {
                    showCompanySelection(companies);
                }
                @Override public void onFailure(FenroNorApiClient.ApiException ignored) {
                    showCompanySelection(companies);
                }
            });
            return;
        }
        // Only a finished login reaches this point, so the stored credentials are no longer
        // needed.
        pendingEmail = "";
        pendingPassword = "";
        loadApplication();
    }

    /**
     * Classic list with one button per company and a button to start over; null entries are
     * skipped. A label uses the trade name, falling back to the legal name and then Empresa. It
     * adds the legal name on a second line when that differs, and the slug with the workspace
     * domain on a third. Trade name Alfa, name Alfa Servicios and slug alfa give Alfa, Alfa
     * Servicios and alfa.workspace.example.
     */
    private void showCompanySelection(final JSONArray companies) {
        if (usesCompanySelectorLogin() && usesPremiumMobileWorkspaceLogin()) {
            showMobileWorkspaceCompanySelection(companies);
            return;
        }
        final LinearLayout page = showPage("Elige tu empresa", false);
        page.addView(text("Selecciona el espacio en el que quieres trabajar.", 15, MUTED), fieldParams());
        for (int index = 0; index < companies.length(); index++) {
            final JSONObject company = companies.optJSONObject(index);
            if (company == null) continue;
            final String name = company.optString("tradeName", company.optString("name", "Empresa"));
            final String legalName = company.optString("name", "");
            final String label = !legalName.isEmpty() && !legalName.equals(name)
                    ? name + "\n" + legalName
                    : name;
            final String slug = company.optString("slug", "").trim();
            final String address = slug.isEmpty() ? label : label + "\n" + slug + ".workspace.example";
            final Button choice = button(address);
            choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            choice.setPadding(dp(16), dp(12), dp(16), dp(12));
            page.addView(choice, fieldParams());
            choice.setOnClickListener(view -> connectToCompany(company));
        }
        // Starting over drops the stored credentials, so no later company choice can reuse them.
        final Button cancel = button("Usar otra cuenta");
        cancel.setOnClickListener(view -> {
            pendingEmail = "";
            pendingPassword = "";
            showLogin();
        });
        page.addView(cancel, fieldParams());
    }

    /**
     * Mobile version of the company list: a header, an error label, a column of cards from
     * mobileCompanyChoice and a secondary button that starts over. This scroll view gets no
     * keyboard handling, as the screen has no inputs.
     */
    private void showMobileWorkspaceCompanySelection(final JSONArray companies) {
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        final LinearLayout page = mobileLoginPage();
        scroll.addView(page, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.MATCH_PARENT
        ));

        addMobileBrand(page, dp(18));
        final TextView eyebrow = text("TU CUENTA", 12, loginAccentColor());
        eyebrow.setTypeface(null, Typeface.BOLD);
        page.addView(eyebrow, topParams(dp(18)));
        final TextView title = text("Elige una empresa", 28, INK);
        title.setTypeface(null, Typeface.BOLD);
        page.addView(title, topParams(dp(5)));
        page.addView(text("Selecciona el espacio en el que quieres trabajar ahora.", 15, MUTED),
                topParams(dp(6)));

        message = mobileMessage();
        page.addView(message, topParams(dp(16)));

        final LinearLayout companiesList = new LinearLayout(this);
        companiesList.setOrientation(LinearLayout.VERTICAL);
        page.addView(companiesList, mobilePanelParams(dp(22)));
        for (int index = 0; index < companies.length(); index++) {
            final JSONObject company = companies.optJSONObject(index);
            if (company == null) continue;
            final View card = mobileCompanyChoice(company);
            card.setOnClickListener(view -> connectToCompany(company));
            // The first card sits flush with the top of the list, since the panel params already
            // put 22 dp above it; later cards are 12 dp apart.
            companiesList.addView(card, topParams(index == 0 ? 0 : dp(12)));
        }

        final Button cancel = mobileSecondaryButton("Usar otra cuenta");
        cancel.setOnClickListener(view -> {
            pendingEmail = "";
            pendingPassword = "";
            showLogin();
        });
        page.addView(cancel, mobilePanelParams(dp(22)));
        setContentView(scroll);
        content = page;
    }

    /**
     * Builds a tappable card: an accent-coloured initial, the trade name in bold, and either the
     * legal name on one ellipsized line or a generic caption when the legal name is empty or
     * equals the trade name ignoring case. The trimmed name falls back to Empresa when empty, so
     * substring(0, 1) always has a character to take.
     */
    private View mobileCompanyChoice(final JSONObject company) {
        String name = company.optString("tradeName", company.optString("name", "Empresa")).trim();
        if (name.isEmpty()) name = "Empresa";
        final String legalName = company.optString("name", "").trim();
        final LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(15), dp(14), dp(15));
        card.setBackground(roundBackground(Color.WHITE, Color.rgb(226, 232, 240), 18));
        card.setElevation(dp(1));

        final TextView initial = text(name.substring(0, 1).toUpperCase(), 18, loginAccentColor());
        initial.setTypeface(null, Typeface.BOLD);
        initial.setGravity(Gravity.CENTER);
        initial.setBackground(roundBackground(loginAccentSoftColor(), Color.TRANSPARENT, 14));
        card.addView(initial, new LinearLayout.LayoutParams(dp(48), dp(48)));

        final LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(13), 0, dp(8), 0);
        final TextView tradeName = text(name, 16, INK);
        tradeName.setTypeface(null, Typeface.BOLD);
        copy.addView(tradeName);
        if (!legalName.isEmpty() && !legalName.equalsIgnoreCase(name)) {
            final TextView legal = text(legalName, 13, MUTED);
            legal.setMaxLines(1);
            legal.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(legal, topParams(dp(3)));
        } else {
            copy.addView(text("Espacio de trabajo autorizado", 13, MUTED), topParams(dp(3)));
        }
        card.addView(copy, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final TextView chevron = text("›", 30, MUTED);
        chevron.setGravity(Gravity.CENTER);
        card.addView(chevron, new LinearLayout.LayoutParams(dp(28), dp(48)));
        return card;
    }

    /**
     * Logs in again with the stored credentials and the chosen company's id, after selecting its
     * slug in the client. A null company, a slug the client does not accept, or credentials
     * already cleared all send the user back to login. On success the credentials are cleared, and
     * the flow goes to the code screen or loads the workspace.
     */
    private void connectToCompany(final JSONObject company) {
        if (company == null) {
            showLogin();
            showError("No se pudo seleccionar la empresa.");
            return;
        }
        final String slug = company.optString("slug", "").trim();
        final String companyId = company.optString("id", "").trim();
        if (pendingEmail.isEmpty() || pendingPassword.isEmpty() || !api.selectTenantSlug(slug)) {
            showLogin();
            showError("La empresa seleccionada no está disponible.");
            return;
        }
        // The loading label reads only tradeName, not the legal name, and falls back to a generic
        // phrase.
        showLoading("Conectando con " + company.optString("tradeName", "tu empresa") + "…");
        api.login(pendingEmail, pendingPassword, companyId, new FenroNorApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                pendingEmail = "";
                pendingPassword = "";
                if (response.optBoolean("otpRequired", false)) {
                    showOtp(
                            response.optString("maskedPhone", ""),
                            response.optBoolean("allowTrustDevice", false),
                            response.optInt("trustDays", 30)
                    );
                    return;
                }
                loadApplication();
            }
            @Override public void onFailure(FenroNorApiClient.ApiException error) {
                // On failure the list is rebuilt with only this company, and the stored
                // credentials are still set, so the user can try again. The error is shown after
                // the rebuild because the rebuilt screen owns the label.
                showCompanySelection(new JSONArray().put(company));
                showError(error.getMessage());
            }
        });
    }

    /**
     * Classic one-time code screen. The trust checkbox shows only when the server allows it, with
     * a day count of at least 1. Its value is sent only when it is both allowed and checked, and
     * the code is sent as typed. Success goes back through handleLoginResponse; failure re-enables
     * the button and shows the server's message.
     */
    private void showOtp(String phone, boolean allowTrustDevice, int trustDays) {
        if (usesCompanySelectorLogin() && usesPremiumMobileWorkspaceLogin()) {
            showMobileWorkspaceOtp(phone, allowTrustDevice, trustDays);
            return;
        }
        final LinearLayout page = showPage("Verificación", false);
        page.addView(text("Ingrese el código enviado a " + phone + ".", 15, Color.rgb(71, 85, 105)), fieldParams());
        final EditText code = field("Código de seguridad", InputType.TYPE_CLASS_NUMBER);
        page.addView(code, fieldParams());
        final CheckBox trustDevice = new CheckBox(this);
        trustDevice.setText("Confiar en este dispositivo durante " + Math.max(1, trustDays) + " días");
        trustDevice.setTextColor(Color.rgb(71, 85, 105));
        trustDevice.setTextSize(13);
        trustDevice.setVisibility(allowTrustDevice ? View.VISIBLE : View.GONE);
        page.addView(trustDevice, fieldParams());
        final Button verify = button("Verificar y entrar");
        page.addView(verify, fieldParams());
        verify.setOnClickListener(view -> {
            verify.setEnabled(false);
            showError("");
            api.verifyOtp(
                    code.getText().toString(),
                    allowTrustDevice && trustDevice.isChecked(),
                    new FenroNorApiClient.Callback() {
                @Override public void onSuccess(JSONObject response) { handleLoginResponse(response); }
                @Override public void onFailure(FenroNorApiClient.ApiException error) {
                    verify.setEnabled(true);
                    showError(error.getMessage());
                }
            });
        });
    }

    /**
     * Mobile version of the code screen, with a centred, slightly spaced code field. Unlike the
     * classic screen, its failures go through retryMessage, so any retry delay is spelled out.
     */
    private void showMobileWorkspaceOtp(
            final String phone,
            final boolean allowTrustDevice,
            final int trustDays
    ) {
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        final LinearLayout page = mobileLoginPage();
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(page, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.MATCH_PARENT
        ));

        addMobileBrand(page, dp(42));
        final TextView title = text("Código de seguridad", 27, INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        page.addView(title, centeredParams(dp(18)));
        final TextView subtitle = text("Introduce el código enviado a " + phone + ".", 15, MUTED);
        subtitle.setGravity(Gravity.CENTER);
        page.addView(subtitle, centeredParams(dp(5)));

        final LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(20), dp(20), dp(20));
        form.setBackground(roundBackground(Color.WHITE, Color.rgb(232, 237, 245), 20));
        form.setElevation(0);
        page.addView(form, mobilePanelParams(dp(24)));

        form.addView(mobileFieldLabel("Código de seguridad"));
        final EditText code = mobileField("000000", InputType.TYPE_CLASS_NUMBER, scroll);
        // Letter spacing is in ems, so this is one dp's pixel count divided by 100; at density 2
        // the digits get 0.02 em.
        code.setLetterSpacing(dp(1) / 100f);
        code.setGravity(Gravity.CENTER);
        form.addView(code, topParams(dp(7)));

        final CheckBox trustDevice = new CheckBox(this);
        trustDevice.setText("Confiar en este dispositivo durante " + Math.max(1, trustDays) + " días");
        trustDevice.setTextColor(MUTED);
        trustDevice.setTextSize(13);
        trustDevice.setPadding(0, dp(8), 0, 0);
        trustDevice.setVisibility(allowTrustDevice ? View.VISIBLE : View.GONE);
        form.addView(trustDevice, topParams(dp(12)));

        message = mobileMessage();
        form.addView(message, topParams(dp(16)));
        final Button verify = mobilePrimaryButton("Verificar y entrar");
        form.addView(verify, topParams(dp(20)));

        setContentView(scroll);
        content = page;
        verify.setOnClickListener(view -> {
            verify.setEnabled(false);
            showError("");
            api.verifyOtp(
                    code.getText().toString(),
                    allowTrustDevice && trustDevice.isChecked(),
                    new FenroNorApiClient.Callback() {
                @Override public void onSuccess(JSONObject response) {
                    handleLoginResponse(response);
                }
                @Override public void onFailure(FenroNorApiClient.ApiException error) {
                    verify.setEnabled(true);
                    showError(retryMessage(error));
                }
            });
        });
    }

    /**
     * Final step of a login: it shows the loading screen and fetches the bootstrap data. Success
     * marks the workspace as authenticated, which arms the biometric lock, and passes the data to
     * renderApplication; failure returns to login with the error.
     */
    private void loadApplication() {
        showLoading("Cargando datos seguros…");
        api.loadBootstrap(new FenroNorApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                authenticatedWorkspace = true;
                message = null;
                renderApplication(response);
            }
            @Override public void onFailure(FenroNorApiClient.ApiException error) {
                showLogin();
                showError(error.getMessage());
            }
        });
    }

    /**
     * The classic variant is a showPage screen titled with applicationTitle and without the Salir
     * button.
     */
    private void showLoading(String label) {
        if (usesCompanySelectorLogin() && usesPremiumMobileWorkspaceLogin()) {
            showMobileWorkspaceLoading(label);
            return;
        }
        final LinearLayout page = showPage(applicationTitle(), false);
        final ProgressBar progress = new ProgressBar(this);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = dp(36);
        page.addView(progress, params);
        final TextView value = text(label, 15, Color.rgb(71, 85, 105));
        value.setGravity(Gravity.CENTER);
        page.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * The mobile loading screen is set directly as the content view, without a scroll view, with
     * the logo placed lower on the page.
     */
    private void showMobileWorkspaceLoading(final String label) {
        final LinearLayout page = mobileLoginPage();
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        addMobileBrand(page, dp(96));
        final ProgressBar progress = new ProgressBar(this);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(28);
        page.addView(progress, params);
        final TextView value = text(label, 15, MUTED);
        value.setGravity(Gravity.CENTER);
        page.addView(value, centeredParams(dp(16)));
        setContentView(page);
        content = page;
    }

    /**
     * Adds the wait to the server message when a retry delay is given. At an hour or more it gives
     * hours and leftover minutes: 5400 s reads 1 h 30 min., and 7200 s reads 2 h. Below an hour it
     * gives seconds, so 45 reads Espere 45 segundos.
     */
    private String retryMessage(final FenroNorApiClient.ApiException error) {
        if (error.retryAfter() <= 0) return error.getMessage();
        final int seconds = error.retryAfter();
        if (seconds >= 3600) {
            final int hours = seconds / 3600;
            final int minutes = (seconds % 3600) / 60;
            return error.getMessage() + " Espere aproximadamente " + hours + " h"
                    + (minutes > 0 ? " " + minutes + " min." : ".");
        }
        return error.getMessage() + " Espere " + seconds + " segundos.";
    }

    /**
     * Shared root for the mobile screens. The 24 dp side padding matches the 48 dp that
     * mobilePanelParams takes off the screen width, and the large bottom padding with clipping off
     * leaves room below the last panel.
     */
    private LinearLayout mobileLoginPage() {
        final LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(18), dp(24), dp(64));
        page.setClipToPadding(false);
        page.setBackgroundColor(PAGE);
        return page;
    }

    /**
     * Panels take the screen width minus the page padding, capped at 540 dp, floored at 300 dp and
     * centred. At density 3 on 1080 px: available 936, cap 1620, floor 900, width 936.
     */
    private LinearLayout.LayoutParams mobilePanelParams(final int topMargin) {
        final int available = getResources().getDisplayMetrics().widthPixels - dp(48);
        final int width = Math.max(dp(300), Math.min(dp(540), available));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin;
        return params;
    }

    /**
     * With no logo nothing is added and the given top margin goes unused, so the next view's own
     * margin sets the spacing.
     */
    private void addMobileBrand(final LinearLayout page, final int topMargin) {
        final int brandLogo = brandLogoResource();
        if (brandLogo == 0) return;
        final ImageView logo = new ImageView(this);
        logo.setImageResource(brandLogo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setContentDescription("FenroNor");
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(176), dp(58));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin;
        page.addView(logo, params);
    }

    private TextView mobileFieldLabel(final String value) {
        final TextView label = text(value, 13, Color.rgb(51, 65, 85));
        label.setTypeface(null, Typeface.BOLD);
        return label;
    }

    /**
     * Single-line input for the mobile screens. Focus gives it a white fill and an accent border,
     * and blur restores the soft fill and grey border. Gaining focus also schedules a scroll that
     * brings the field into view after 260 ms, on top of the scrolling done by
     * bindKeyboardAwareScroll.
     */
    private EditText mobileField(
            final String hint,
            final int type,
            final ScrollView scroll
    ) {
        final EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(type);
        view.setSingleLine(true);
        view.setTextColor(INK);
        view.setTextSize(16);
        view.setHintTextColor(Color.rgb(148, 163, 184));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(18), 0, dp(18), 0);
        // Both minimums are set, TextView's setMinHeight and View's setMinimumHeight, so the 60 dp
        // floor holds whichever one the measurement uses.
        view.setMinHeight(dp(60));
        view.setMinimumHeight(dp(60));
        view.setBackground(roundBackground(Color.rgb(250, 251, 253), BORDER, 16));
        view.setOnFocusChangeListener((focusedView, focused) -> {
            focusedView.setBackground(roundBackground(
                    focused ? Color.WHITE : Color.rgb(250, 251, 253),
                    focused ? loginAccentColor() : BORDER, 16));
            if (!focused) return;
            focusedView.postDelayed(
                    () -> scrollFocusedInputIntoView(scroll, focusedView), 260L);
        });
        return view;
    }

    /**
     * Each layout pass estimates the keyboard as the root height minus the bottom of the visible
     * window frame, and counts more than a seventh of the root height as open. An open keyboard
     * gets 24 dp of bottom padding and a scroll of the focused input 80 ms later; a closed one
     * gets 40 dp. A 2400 px root with the frame ending at 1500 gives 900, above the 342 threshold.
     */
    private void bindKeyboardAwareScroll(final ScrollView scroll) {
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            final View root = scroll.getRootView();
            if (root == null || root.getHeight() <= 0) return;
            final Rect visibleFrame = new Rect();
            root.getWindowVisibleDisplayFrame(visibleFrame);
            final int keyboardHeight = Math.max(0, root.getHeight() - visibleFrame.bottom);
            final int reservedBottom = keyboardHeight > root.getHeight() / 7
                    ? dp(24) : dp(40);
            // The padding is set only when it changes, because setPadding asks for another layout,
            // which would run this listener again.
            if (scroll.getPaddingBottom() != reservedBottom) {
                scroll.setPadding(scroll.getPaddingLeft(), scroll.getPaddingTop(),
                        scroll.getPaddingRight(), reservedBottom);
            }
            final View focused = getCurrentFocus();
            if (focused instanceof EditText && keyboardHeight > root.getHeight() / 7) {
                focused.postDelayed(() -> scrollFocusedInputIntoView(scroll, focused), 80L);
            }
        });
    }

    /**
     * Maps the input's bounds into the scroll child's coordinates and compares them with the
     * visible band, inset 12 dp at the top and 12 dp above the bottom padding. Below the band it
     * scrolls the input's bottom to just above that inset; above it, the top to 12 dp below the
     * edge. With scrollY 0, height 1000, padding 48 and 12 dp as 24, an input ending at 1100
     * scrolls to 172.
     */
    private void scrollFocusedInputIntoView(final ScrollView scroll, final View focused) {
        if (scroll.getChildCount() == 0) return;
        // Each scroll view here holds one layout that contains the inputs, so the first child
        // serves as the coordinate frame.
        final ViewGroup container = (ViewGroup) scroll.getChildAt(0);
        final Rect inputRect = new Rect();
        focused.getDrawingRect(inputRect);
        container.offsetDescendantRectToMyCoords(focused, inputRect);
        final int visibleTop = scroll.getScrollY() + dp(12);
        final int visibleBottom = scroll.getScrollY() + scroll.getHeight()
                - scroll.getPaddingBottom() - dp(12);
        if (inputRect.bottom > visibleBottom) {
            scroll.smoothScrollTo(0,
                    Math.max(0, inputRect.bottom - scroll.getHeight()
                            + scroll.getPaddingBottom() + dp(12)));
        } else if (inputRect.top < visibleTop) {
            scroll.smoothScrollTo(0, Math.max(0, inputRect.top - dp(12)));
        }
    }

    /**
     * Hidden until showError gives it text; builders assign it to message so errors appear inside
     * the form.
     */
    private TextView mobileMessage() {
        final TextView error = text("", 13, Color.rgb(185, 28, 28));
        error.setVisibility(View.GONE);
        error.setPadding(dp(13), dp(11), dp(13), dp(11));
        error.setBackground(roundBackground(
                Color.rgb(254, 242, 242), Color.rgb(254, 202, 202), 12));
        return error;
    }

    private Button mobilePrimaryButton(String value) {
        final Button view = button(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setAllCaps(false);
        view.setTypeface(null, Typeface.BOLD);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(58));
        view.setMinimumHeight(dp(58));
        view.setPadding(dp(18), 0, dp(18), 0);
        view.setBackground(mobilePrimaryButtonBackground());
        // Removing the state list animator drops the default change of elevation on press, so the
        // flat button keeps zero elevation.
        view.setStateListAnimator(null);
        view.setElevation(0);
        view.setTranslationZ(0);
        return view;
    }

    /**
     * StateListDrawable uses the first matching entry, so disabled is listed before pressed, and
     * the empty set, which matches any state, must come last. The ripple draws a translucent white
     * wave over it and has no mask layer.
     */
    private Drawable mobilePrimaryButtonBackground() {
        final StateListDrawable states = new StateListDrawable();
        states.addState(
                new int[]{-android.R.attr.state_enabled},
                roundBackground(loginAccentDisabledColor(), loginAccentDisabledColor(), 16));
        states.addState(
                new int[]{android.R.attr.state_pressed},
                roundBackground(loginAccentPressedColor(), loginAccentPressedColor(), 16));
        states.addState(
                new int[]{},
                roundBackground(loginAccentColor(), loginAccentColor(), 16));
        return new RippleDrawable(
                ColorStateList.valueOf(Color.argb(48, 255, 255, 255)),
                states,
                null
        );
    }

    private Button mobileSecondaryButton(String value) {
        final Button view = button(value);
        view.setTextColor(INK);
        view.setTextSize(15);
        view.setAllCaps(false);
        view.setTypeface(null, Typeface.BOLD);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(56));
        view.setMinimumHeight(dp(56));
        view.setPadding(dp(18), 0, dp(18), 0);
        view.setBackground(roundBackground(Color.WHITE, BORDER, 16));
        view.setStateListAnimator(null);
        view.setElevation(0);
        view.setTranslationZ(0);
        return view;
    }

    /**
     * Classic input with a rounded light fill. Its focus listener only swaps the border between
     * the accent colour and grey and always uses a white fill, so after the first focus change the
     * field stays white.
     */
    private EditText field(String hint, int inputType) {
        final EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(inputType);
        view.setSingleLine(true);
        view.setTextColor(Color.rgb(17, 24, 39));
        view.setTextSize(15);
        view.setHintTextColor(Color.rgb(148, 163, 184));
        view.setBackground(roundBackground(Color.rgb(248, 250, 252), BORDER, 14));
        view.setPadding(dp(16), 0, dp(16), 0);
        view.setMinHeight(dp(56));
        view.setOnFocusChangeListener((focusedView, focused) -> {
            focusedView.setBackground(roundBackground(Color.WHITE, focused ? loginAccentColor() : BORDER, 14));
        });
        return view;
    }

    /**
     * A password input type can switch the field to a monospace typeface, so the default typeface
     * is set again to keep both states alike; the transformation method is what masks the
     * characters.
     */
    private void setPasswordHidden(final EditText view, final boolean hidden) {
        view.setInputType(passwordInputType(hidden));
        view.setSingleLine(true);
        view.setTypeface(Typeface.DEFAULT);
        view.setTransformationMethod(hidden
                ? PasswordTransformationMethod.getInstance() : null);
    }

    /**
     * The visible-password variation contains the password variation's bits, so OR-ing it in turns
     * the hidden type into the visible one; suggestions stay off in both.
     */
    private int passwordInputType(final boolean hidden) {
        return InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (hidden ? 0 : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

    /**
     * Adds a bold label 18 dp below the previous view and the input 8 dp below that, then returns
     * the input so the caller can read it.
     */
    private EditText labeledField(LinearLayout parent, String label, String hint, int inputType) {
        parent.addView(fieldLabel(label), topParams(dp(18)));
        final EditText input = field(hint, inputType);
        parent.addView(input, topParams(dp(8)));
        return input;
    }

    private TextView fieldLabel(String value) {
        final TextView label = text(value, 13, Color.rgb(51, 65, 85));
        label.setTypeface(null, Typeface.BOLD);
        return label;
    }

    /**
     * Classic button filled flat with the accent colour; it has no pressed or disabled look of its
     * own.
     */
    private Button primaryButton(String value) {
        final Button view = button(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setTypeface(null, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(56));
        view.setPadding(dp(16), 0, dp(16), 0);
        view.setBackground(roundBackground(loginAccentColor(), loginAccentColor(), 14));
        view.setElevation(dp(2));
        return view;
    }

    private LinearLayout.LayoutParams centeredParams(int topMargin) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = topMargin;
        return params;
    }

    private LinearLayout.LayoutParams topParams(int topMargin) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = topMargin;
        return params;
    }

    /**
     * The radius is in dp, and a transparent stroke means no border at all rather than an
     * invisible one.
     */
    private GradientDrawable roundBackground(int fill, int stroke, int radiusDp) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1), stroke);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private LinearLayout.LayoutParams fieldParams() {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(14);
        return params;
    }

    /**
     * Arms the lock when an authenticated workspace goes to the background with the lock on. A
     * pause that happens while a prompt is up does not arm it, so a prompt cannot queue another
     * one behind itself.
     */
    @Override protected void onPause() {
        if (authenticatedWorkspace && isBiometricLockEnabled() && !biometricPromptVisible) {
            biometricLockPending = true;
        }
        super.onPause();
    }

    /**
     * All the conditions are checked again, since the lock may have been turned off or the session
     * ended while the activity was paused.
     */
    @Override protected void onResume() {
        super.onResume();
        if (biometricLockPending && authenticatedWorkspace
                && isBiometricLockEnabled() && !biometricPromptVisible) {
            requestBiometricUnlock();
        }
    }

    /**
     * If biometrics are no longer usable, the stored switch is turned off and the workspace stays
     * open with no prompt. Otherwise success leaves the current screen as it is, while cancelling
     * or any error ends the session through resetToLogin; the negative button is labelled as a
     * login action to match.
     */
    private void requestBiometricUnlock() {
        if (!canUseBiometricLock()) {
            securityPreferences.edit().putBoolean(BIOMETRIC_LOCK_ENABLED, false).apply();
            biometricLockPending = false;
            return;
        }
        biometricLockPending = false;
        requestNativeBiometric(
                "Desbloquear FenroNor",
                "Confirma tu identidad para continuar.",
                "Iniciar sesión",
                () -> {},
                () -> resetToLogin("La aplicación permanece protegida. Inicie sesión para continuar."));
    }

    /**
     * Marks a prompt as visible and wraps both actions so the flag is cleared before they run.
     * From API 28 it uses the system BiometricPrompt and routes its negative button and any
     * authentication error to failure. Older versions fall back to FingerprintManager under a
     * full-screen cover built here.
     */
    private void requestNativeBiometric(
            final String title,
            final String subtitle,
            final String cancelText,
            final Runnable onSuccess,
            final Runnable onFailure
    ) {
        biometricPromptVisible = true;
        final Runnable success = () -> {
            biometricPromptVisible = false;
            onSuccess.run();
        };
        final Runnable failure = () -> {
            biometricPromptVisible = false;
            onFailure.run();
        };
        if (Build.VERSION.SDK_INT >= 28) {
            final BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setNegativeButton(cancelText, getMainExecutor(),
                            (dialog, which) -> failure.run())
                    .build();
            prompt.authenticate(
                    new CancellationSignal(),
                    getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult result
                        ) {
                            super.onAuthenticationSucceeded(result);
                            success.run();
                        }
                        @Override public void onAuthenticationError(int code, CharSequence error) {
                            super.onAuthenticationError(code, error);
                            failure.run();
                        }
                    });
            return;
        }
        final FingerprintManager manager =
                (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        // Without the fingerprint service there is nothing to listen to, so the attempt fails at
        // once.
        if (manager == null) {
            failure.run();
            return;
        }
        // FingerprintManager shows nothing, so a cover with the prompt's text and cancel button
        // hides the screen beneath and takes its touches until the attempt ends.
        final LinearLayout cover = new LinearLayout(this);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setBackgroundColor(Color.WHITE);
        cover.setClickable(true);
        cover.addView(text(title, 22, INK));
        cover.addView(text(subtitle, 15, MUTED));
        final CancellationSignal signal = new CancellationSignal();
        final Button cancel = button(cancelText);
        cover.addView(cancel);
        addContentView(cover, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Removes the cover only while it is still attached, so the cancel button and a later
        // callback can both call it.
        final Runnable uncover = () -> {
            if (cover.getParent() != null) ((ViewGroup) cover.getParent()).removeView(cover);
        };
        cancel.setOnClickListener(view -> {
            signal.cancel();
            uncover.run();
            failure.run();
        });
        // Only onAuthenticationError or the cover's button ends the attempt here. A fingerprint
        // that is not recognised calls onAuthenticationFailed, which is not overridden, so the
        // sensor keeps listening.
        manager.authenticate(
                null,
                signal,
                0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(
                            FingerprintManager.AuthenticationResult result
                    ) {
                        super.onAuthenticationSucceeded(result);
                        uncover.run();
                        success.run();
                    }
                    @Override public void onAuthenticationError(int code, CharSequence error) {
                        super.onAuthenticationError(code, error);
                        // The cover's button has already ended an attempt that it cancelled.
                        if (signal.isCanceled()) return;
                        uncover.run();
                        failure.run();
                    }
                },
                null);
    }

    /**
     * Called with the bootstrap JSON after each successful load, from loadApplication,
     * reloadBootstrap and refreshBootstrapSilently; the subclass builds the workspace from it.
     */
    protected abstract void renderApplication(JSONObject bootstrap);

    @Override protected void onDestroy() {
        // The client is closed only when the activity is finishing, not when it is destroyed to be
        // recreated, for example after a configuration change.
        if (isFinishing()) api.close();
        super.onDestroy();
    }
}
