/*
 * Robolectric tests of the sign-in screen against a local portal. The portal's replies are set
 * with reply(), and the requests it received are read back with request() and data(). waitFor()
 * polls until work done off the main thread shows on screen. A successful sign-in runs
 * registerAPI, then oauth/token with the returned client's credentials, then user.me with the
 * token, and starts MainActivity with ACTION_CALL "MAINMENU". If registerAPI answers with an
 * auto_token instead, the code step is shown, and verifyOTP continues the same chain.
 */
package beldelia.ourlandlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;
import database.models.Client;

import java.net.URL;
import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class LoginActivityTest extends PortalTestCase {
    /**
     * A successful registerAPI reply carrying client 7 and its credentials; the later token
     * request must send client_id c7.
     */
    static final String CLIENT = "{\"result\":\"OK\",\"data\":{\"id\":7,\"client_id\":\"c7\",\"client_secret\":\"s7\"}}";
    /**
     * Token reply; the user.me request must then carry "Bearer t7".
     */
    static final String TOKEN = "{\"access_token\":\"t7\",\"expires_in\":3600}";
    /**
     * switch_user_accounts arrives as a JSON array held in a string.
     */
    static final String USER = "{\"id\":7,\"name\":\"Ann\",\"lastname\":\"Lee\",\"email\":\"ann@example.com\",\"switch_user_accounts\":\"[]\"}";
    /**
     * Reply that starts the code step: auto_token must be sent back with verifyOTP and resendOTP,
     * and otp_info is shown to the user.
     */
    static final String OTP = "{\"result\":\"OK\",\"data\":{\"auto_token\":\"a1\",\"otp_info\":\"Code sent to a***@example.com\"}}";

    /**
     * setup() creates, starts and resumes the activity, so its views are ready to use.
     */
    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The click starts network work off the main thread, so callers must wait for its effects.
     */
    private static void signIn(LoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.login_btnLogin).performClick();
    }

    /**
     * Returns only once the code layout is visible, so the registerAPI reply has been handled.
     */
    private LoginActivity atCodeStep() throws InterruptedException {
        reply("registerAPI", OTP);
        LoginActivity a = start();
        signIn(a, "bob@example.com", "secret");
        waitFor(() -> a.findViewById(R.id.layout_login_otp).getVisibility() == View.VISIBLE);
        return a;
    }

    private void portalSignsIn() {
        reply("registerAPI", CLIENT);
        reply("oauth/token", TOKEN);
        reply("user.me", USER);
    }

    /**
     * Waits for an activity start and then takes it off the queue, so a second call waits for a
     * new start.
     */
    private static Intent opened(LoginActivity a) throws InterruptedException {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits for the next toast and returns its text. */
    private static String toast(int before) throws InterruptedException {
        List<Toast> toasts = shadowOf((MyApplication) app()).getShownToasts();
        // before is the number of toasts shown before the action being awaited.
        waitFor(() -> toasts.size() > before);
        // The app's own toast layout holds its text in LoginToast_lblMessage; a toast without a
        // custom view is read as plain text.
        View view = toasts.get(toasts.size() - 1).getView();
        return view != null ? ((TextView) view.findViewById(R.id.LoginToast_lblMessage)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    private static int toasts() {
        return shadowOf((MyApplication) app()).getShownToasts().size();
    }

    @Test
    public void signInButtonNeedsBothFieldsAndAnAt() {
        LoginActivity a = start();
        Button signIn = a.findViewById(R.id.login_btnLogin);
        // The button stays disabled until the email has an "@" and the password is not blank; a
        // single space disables it again.
        assertFalse(signIn.isEnabled());
        ((EditText) a.findViewById(R.id.email)).setText("ann.example.com");
        ((EditText) a.findViewById(R.id.password)).setText("pw");
        assertFalse(signIn.isEnabled());
        ((EditText) a.findViewById(R.id.email)).setText("ann@example.com");
        assertTrue(signIn.isEnabled());
        ((EditText) a.findViewById(R.id.password)).setText(" ");
        assertFalse(signIn.isEnabled());
    }

    @Test
    public void signInStoresTheClientAndOpensTheMainMenu() throws Exception {
        portalSignsIn();
        LoginActivity a = start();
        signIn(a, "ann@example.com", "secret");
        Intent next = opened(a);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MAINMENU", next.getStringExtra("ACTION_CALL"));

        RecordedRequest register = request("registerAPI");
        // registerAPI is signed with the Basic value that autorizeToken builds from the host and
        // path, not with a bearer token.
        assertEquals(ApiEndPoint.autorizeToken(new URL(ApiEndPoint.url("registerAPI"))), register.getHeader("Authorization"));
        // The form fields travel in the JSON "data" part, with accept_otp "1" and an app_type that
        // starts with the app's label.
        JSONObject sent = data(register);
        assertEquals("ann@example.com", sent.getString("username"));
        assertEquals("secret", sent.getString("password"));
        assertEquals("1", sent.getString("accept_otp"));
        assertTrue(sent.getString("app_type").startsWith("Landlord Android::"));
        assertTrue(request("oauth/token").getBody().readUtf8().contains("client_id=c7"));
        assertEquals("Bearer t7", request("user.me").getHeader("Authorization"));

        // A sign-in must leave PARENT_ID 7 in settings, IS_LOGIN "1", user id 7 and exactly one
        // client row.
        assertEquals("7", setting("PARENT_ID"));
        assertEquals("1", Common.getSharedValues(app(), Common.IS_LOGIN_SHARED));
        assertEquals(7, Common.getUserID(app()));
        assertEquals(1, count(Client.getInstance().CONTENT_URI()));
    }

    @Test
    public void signInAgainReplacesTheRowOfTheSameClient() throws Exception {
        // A row with the same id 7 already exists; signing in must replace it, leaving one row
        // with the new secret s7.
        ContentValues old = new ContentValues();
        old.put("id", 7);
        old.put("client_id", "c7");
        old.put("client_secret", "old");
        app().getContentResolver().insert(Client.getInstance().CONTENT_URI(), old);
        portalSignsIn();
        LoginActivity a = start();
        signIn(a, "ann@example.com", "secret");
        assertEquals(MainActivity.class.getName(), opened(a).getComponent().getClassName());
        Cursor c = app().getContentResolver().query(Client.getInstance().CONTENT_URI(), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("s7", c.getString(c.getColumnIndexOrThrow("client_secret")));
    }

    @Test
    public void refusedSignInsShowTheReasonAndTheFormAgain() throws Exception {
        LoginActivity a = start();
        // Three refusals: a FAIL reply shows its data text, a reply that is not JSON shows a fixed
        // not-authorized text, and an unreachable portal shows the connection text.
        String[][] cases = {
                {"{\"result\":\"FAIL\",\"data\":\"Invalid username or password\"}", "Invalid username or password"},
                {"<!doctype html><html><body>Login</body></html>", "You are not authorized to login"},
                {null, "Failed to connect Remote Server (or) No Internet connection"},
        };
        for (String[] c : cases) {
            if (c[0] == null) {
                // ApiEndPoint reads this property on every call, so the next request goes to port
                // 1 on this machine, where the connection fails.
                System.setProperty("portal.url", "http://127.0.0.1:1");
            } else {
                reply("registerAPI", c[0]);
            }
            signIn(a, "ann@example.com", "bad");
            assertEquals(c[1], toast(toasts()));
            // After each refusal the progress view must go and the form must come back, so the
            // next case can sign in again.
            waitFor(() -> a.findViewById(R.id.login_progress).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());
        }
        // None of the refusals may store a client row.
        assertEquals(0, count(Client.getInstance().CONTENT_URI()));
    }

    @Test
    public void offlineSignInOnlyToasts() throws Exception {
        // With no active network the check fails before any request is built, so the portal must
        // receive nothing.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity a = start();
        signIn(a, "ann@example.com", "secret");
        assertEquals(app().getString(R.string.Failed_to_connect_Remote_Server_No_Internet_connection), toast(0));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failedUserFetchShowsOnThePasswordField() throws Exception {
        reply("registerAPI", CLIENT);
        // Both the token and the user fetch are refused; the password field must show the user.me
        // error_description, and no screen opens.
        reply("oauth/token", 401, "{\"error\":\"invalid_client\",\"error_description\":\"Invalid client credentials\"}");
        reply("user.me", 401, "{\"error\":\"invalid_token\",\"error_description\":\"Token expired\"}");
        LoginActivity a = start();
        signIn(a, "ann@example.com", "secret");
        EditText password = a.findViewById(R.id.password);
        waitFor(() -> password.getError() != null);
        assertEquals("Token expired", password.getError().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void oneTimeCodeStepSignsInWithTheRightCode() throws Exception {
        LoginActivity a = atCodeStep();
        View otp = a.findViewById(R.id.layout_login_otp);
        // The code step hides the form and shows the portal's otp_info text.
        assertEquals(View.GONE, a.findViewById(R.id.login_form).getVisibility());
        assertEquals("Code sent to a***@example.com", ((TextView) a.findViewById(R.id.layout_login_otp_info)).getText().toString());

        // After verifyOTP returns a client, the same token and user fetch chain runs as for a
        // plain sign-in.
        portalSignsIn();
        reply("verifyOTP", CLIENT);
        ((EditText) a.findViewById(R.id.login_txtotp)).setText("123456");
        a.findViewById(R.id.btn_login_otp_verify).performClick();
        assertEquals(MainActivity.class.getName(), opened(a).getComponent().getClassName());
        JSONObject sent = data(request("verifyOTP"));
        // verifyOTP must send the typed code together with the auto_token from the earlier reply.
        assertEquals("123456", sent.getString("otp_code"));
        assertEquals("a1", sent.getString("auto_token"));
        assertEquals("7", setting("PARENT_ID"));
    }

    @Test
    public void wrongOrEmptyCodeKeepsTheCodeStep() throws Exception {
        reply("verifyOTP", "{\"result\":\"FAIL\",\"data\":\"Invalid one-time code\"}");
        LoginActivity a = atCodeStep();
        View otp = a.findViewById(R.id.layout_login_otp);

        a.findViewById(R.id.btn_login_otp_verify).performClick();
        // An empty code is refused on the device with a toast; the earlier steps showed no toast,
        // hence 0.
        assertEquals("Empty OTP not allowed", toast(0));

        ((EditText) a.findViewById(R.id.login_txtotp)).setText("000000");
        a.findViewById(R.id.btn_login_otp_verify).performClick();
        assertEquals("Invalid one-time code", toast(1));
        // A wrong code leaves the user on the code step, with the form still hidden.
        waitFor(() -> otp.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void resendCountsDownAndCancelReturnsToTheForm() throws Exception {
        LoginActivity a = atCodeStep();
        View otp = a.findViewById(R.id.layout_login_otp);

        reply("resendOTP", OTP);
        Button resend = a.findViewById(R.id.login_btnResend);
        resend.performClick();
        // Resending sends only the auto_token, without any code, and disables the button while its
        // text counts down in seconds.
        assertEquals("Resend OTP triggered successfully!", toast(0));
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().matches("Resend in \\d+ Sec\\(s\\)"));
        JSONObject sent = data(request("resendOTP"));
        assertEquals("a1", sent.getString("auto_token"));
        assertFalse(sent.has("otp_code"));

        // Moving the main looper on by 61 seconds must end the countdown and restore the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        assertEquals("Resend OTP", resend.getText().toString());

        // A second resend starts a new countdown; cancelling during it must return to the form and
        // reset the button at once.
        resend.performClick();
        waitFor(() -> toasts() == 2);
        a.findViewById(R.id.btn_login_otp_cancel).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, otp.getVisibility());
        assertTrue(resend.isEnabled());
        assertEquals("Resend OTP", resend.getText().toString());
    }

    @Test
    public void signedInStartGoesToTheMainMenuAndFillsAnEmptyParentId() throws Exception {
        // A stored USER_ID counts as signed in, so the screen goes straight to the main menu. An
        // empty PARENT_ID is filled with that id, while an existing PARENT_ID "3" is kept.
        Common.setSharedValues(app(), "USER_ID", "7");
        assertEquals("MAINMENU", opened(start()).getStringExtra("ACTION_CALL"));
        assertEquals("7", setting("PARENT_ID"));

        setting("PARENT_ID", "3");
        opened(start());
        assertEquals("3", setting("PARENT_ID"));
    }

    @Test
    public void forgotPasswordLoadsTheResetPageAndCloseReturns() throws Exception {
        LoginActivity a = start();
        // Forgot password opens MainActivity with FORGOTPASSWORD. That screen must load the reset
        // address in its WebView and show a close label that finishes it and returns to
        // LoginActivity.
        a.findViewById(R.id.login_lblForgotPassword).performClick();
        Intent next = opened(a);
        assertEquals("FORGOTPASSWORD", next.getStringExtra("ACTION_CALL"));

        MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowWebView web = shadowOf((android.webkit.WebView) m.findViewById(R.id.webViewLandlord));
        assertEquals(ApiEndPoint.url("reset"), web.getLastLoadedUrl());
        View close = m.findViewById(R.id.toolbar_lblclose);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(m.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
