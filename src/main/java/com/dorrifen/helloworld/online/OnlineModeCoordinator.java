/*
 * Runs the online-mode switch and a Google sign-in that goes through the system browser and
 * returns through a deep-link callback. startSignIn keeps a code verifier in preferences and opens
 * the browser with its challenge. handleIntent checks the callback, takes the stored verifier and
 * exchanges the auth code on a background executor, saving the session if it succeeds. The busy
 * flag and a temporary status override decide what refreshUi reports to the StatusListener. The
 * SessionListener is notified whenever the enabled state or the session may have changed.
 */
package com.dorrifen.helloworld.online;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dorrifen.helloworld.AppDebugLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OnlineModeCoordinator {
    /**
     * Colors are ARGB with full alpha, shown for neutral, warning and signed-in states.
     */
    private static final int STATUS_INFO_COLOR = 0xFF90CAF9;
    private static final int STATUS_WARN_COLOR = 0xFFFFC107;
    private static final int STATUS_READY_COLOR = 0xFF8BC34A;

    public interface StatusListener {
        void onOnlineModeStateChanged(boolean enabled, boolean busy, boolean signedIn, int color, String text);
    }

    public interface SessionListener {
        void onOnlineSessionChanged();
    }

    private final Activity activity;
    private final AuthSessionStore sessionStore;
    private final OnlineModePreferences preferences;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final SessionListener sessionListener;
    /**
     * Set only while the auth-code exchange is in flight; startSignIn does nothing while it is
     * true.
     */
    private boolean busy;
    /**
     * When non-null, this text and statusOverrideColor replace the default status; toggling,
     * signing out and a successful sign-in clear it.
     */
    private String statusOverrideText;
    private int statusOverrideColor = STATUS_INFO_COLOR;

    public OnlineModeCoordinator(
            Activity activity,
            StatusListener statusListener,
            SessionListener sessionListener
    ) {
        this.activity = activity;
        this.preferences = new OnlineModePreferences(activity);
        this.sessionStore = new AuthSessionStore(activity);
        this.statusListener = statusListener;
        this.sessionListener = sessionListener;
    }

    /**
     * Declared after the constructor but still final, and assigned there.
     */
    private final StatusListener statusListener;

    public void onResume() {
        // An expired session is removed before the UI refresh, so the status shows signed out
        // rather than a stale account.
        clearExpiredSessionIfNeeded();
        refreshUi();
        notifySessionListener();
    }

    public void onDestroy() {
        executor.shutdownNow();
    }

    public void setEnabled(boolean enabled) {
        // Turning the mode off keeps any stored session, so the status reads "Disabled. Signed in
        // as ...". It also drops a pending verifier, so an old callback is refused.
        preferences.setEnabled(enabled);
        if (!enabled) {
            busy = false;
            preferences.clearPendingCodeVerifier();
        }
        clearStatusOverride();
        AppDebugLog.log("ONLINE", "toggle enabled=" + enabled);
        refreshUi();
        notifySessionListener();
    }

    /**
     * Does nothing when online mode is off or an exchange is running. The verifier is saved before
     * the browser opens because the callback arrives later in a separate intent. Each failure path
     * removes it again.
     */
    public void startSignIn() {
        if (!preferences.isEnabled() || busy) {
            return;
        }
        try {
            String codeVerifier = OnlineAuthApiClient.createCodeVerifier();
            String codeChallenge = OnlineAuthApiClient.createCodeChallenge(codeVerifier);
            preferences.setPendingCodeVerifier(codeVerifier);
            setStatusOverride(STATUS_INFO_COLOR, "Continue sign-in in the browser.");
            AppDebugLog.log("ONLINE", "start google sign-in");
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    OnlineAuthApiClient.buildGoogleStartUri(codeChallenge)
            );
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            preferences.clearPendingCodeVerifier();
            AppDebugLog.log("ONLINE", "browser missing error=" + e);
            setStatusOverride(STATUS_WARN_COLOR, "No browser found for Google sign-in.");
        } catch (Exception e) {
            preferences.clearPendingCodeVerifier();
            AppDebugLog.log("ONLINE", "sign-in start failed error=" + e);
            setStatusOverride(STATUS_WARN_COLOR, "Failed to start Google sign-in.");
        }
    }

    public void signOut() {
        busy = false;
        preferences.clearPendingCodeVerifier();
        sessionStore.clear();
        clearStatusOverride();
        AppDebugLog.log("ONLINE", "sign out");
        refreshUi();
        notifySessionListener();
        Toast.makeText(activity, "Signed out.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true for any intent whose URI matches the callback scheme, host and path, including
     * error callbacks, so the caller knows it has been handled. It checks, in order, the error
     * parameter, the auth code and the stored verifier.
     */
    public boolean handleIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null
                || !"dorrifen".equals(uri.getScheme())
                || !"auth".equals(uri.getHost())
                || !"/callback".equals(uri.getPath())) {
            return false;
        }

        // Clearing the data keeps the same intent from being handled twice if it is delivered
        // again.
        intent.setData(null);
        String callbackError = trimOrEmpty(uri.getQueryParameter("error"));
        if (!callbackError.isEmpty()) {
            busy = false;
            preferences.clearPendingCodeVerifier();
            AppDebugLog.log("ONLINE", "callback error=" + callbackError);
            setStatusOverride(STATUS_WARN_COLOR, "Google sign-in was cancelled or failed.");
            return true;
        }

        String authCode = trimOrEmpty(uri.getQueryParameter("auth_code"));
        if (authCode.isEmpty()) {
            busy = false;
            preferences.clearPendingCodeVerifier();
            setStatusOverride(STATUS_WARN_COLOR, "Sign-in did not return an auth code.");
            return true;
        }

        String codeVerifier = trimOrEmpty(preferences.getPendingCodeVerifier());
        if (codeVerifier.isEmpty()) {
            busy = false;
            setStatusOverride(STATUS_WARN_COLOR, "Sign-in session expired. Start again.");
            return true;
        }

        busy = true;
        // The verifier is removed before the exchange starts, so each one can be used only once.
        preferences.clearPendingCodeVerifier();
        setStatusOverride(STATUS_INFO_COLOR, "Completing sign-in...");
        AppDebugLog.log("ONLINE", "exchange auth code");

        // The network exchange runs off the UI thread; every change to busy, the override and the
        // UI is posted back to the UI thread.
        executor.execute(() -> {
            try {
                OnlineAuthApiClient.ExchangeResult result = OnlineAuthApiClient.exchangeAuthCode(authCode, codeVerifier);
                // An empty token goes to the catch block, which clears any stored session.
                if (result.getToken().isEmpty()) {
                    throw new IllegalStateException("empty token");
                }
                sessionStore.save(
                        result.getUserId(),
                        result.getToken(),
                        result.getExpiresAt(),
                        result.getName(),
                        result.getEmail()
                );
                AppDebugLog.log("ONLINE", "sign-in complete email=" + result.getEmail());
                activity.runOnUiThread(() -> {
                    busy = false;
                    clearStatusOverride();
                    refreshUi();
                    notifySessionListener();
                    Toast.makeText(activity, "Signed in.", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                AppDebugLog.log("ONLINE", "exchange failed error=" + e);
                activity.runOnUiThread(() -> {
                    busy = false;
                    sessionStore.clear();
                    setStatusOverride(STATUS_WARN_COLOR, "Google sign-in failed. Try again.");
                    notifySessionListener();
                });
            }
        });
        return true;
    }

    /**
     * The override, when set, decides both the text and the color. Loading the session can also
     * remove an expired one.
     */
    public void refreshUi() {
        if (statusListener == null) {
            return;
        }
        AuthSessionStore.Session session = getActiveSession();
        boolean enabled = preferences.isEnabled();
        boolean signedIn = session != null;
        String statusText = statusOverrideText != null
                ? statusOverrideText
                : buildDefaultStatusText(enabled, session);
        int statusColor = statusOverrideText != null
                ? statusOverrideColor
                : buildDefaultStatusColor(enabled, session);
        statusListener.onOnlineModeStateChanged(enabled, busy, signedIn, statusColor, statusText);
    }

    private AuthSessionStore.Session getActiveSession() {
        AuthSessionStore.Session session = sessionStore.load();
        if (session == null) {
            return null;
        }
        if (session.isExpired()) {
            AppDebugLog.log("ONLINE", "stored session expired");
            sessionStore.clear();
            return null;
        }
        return session;
    }

    /**
     * Called only for the side effect of getActiveSession, which clears an expired session.
     */
    private void clearExpiredSessionIfNeeded() {
        getActiveSession();
    }

    /**
     * Picks one of four messages from the enabled flag and from whether a session exists.
     */
    private String buildDefaultStatusText(boolean enabled, AuthSessionStore.Session session) {
        if (!enabled) {
            return session == null
                    ? "Disabled. Online features stay off."
                    : "Disabled. Signed in as " + buildAccountLabel(session) + ".";
        }
        if (session == null) {
            return "Online mode is on. Sign in with Google to connect your account.";
        }
        return "Signed in as " + buildAccountLabel(session) + ".";
    }

    /**
     * Disabled always shows the warning color; when enabled, no session shows the neutral color
     * and a session shows the ready color.
     */
    private int buildDefaultStatusColor(boolean enabled, AuthSessionStore.Session session) {
        if (!enabled) {
            return STATUS_WARN_COLOR;
        }
        return session == null ? STATUS_INFO_COLOR : STATUS_READY_COLOR;
    }

    /**
     * Uses the email first, then the name, then a generic label when both are blank.
     */
    private String buildAccountLabel(AuthSessionStore.Session session) {
        String email = trimOrEmpty(session.getEmail());
        if (!email.isEmpty()) {
            return email;
        }
        String name = trimOrEmpty(session.getName());
        return name.isEmpty() ? "Google account" : name;
    }

    private void setStatusOverride(int color, String text) {
        statusOverrideColor = color;
        statusOverrideText = text;
        refreshUi();
    }

    /**
     * Does not refresh the UI itself; each caller calls refreshUi afterwards.
     */
    private void clearStatusOverride() {
        statusOverrideText = null;
    }

    private void notifySessionListener() {
        if (sessionListener != null) {
            sessionListener.onOnlineSessionChanged();
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
