/*
 * Drives MainActivity under Robolectric against the mock portal from PortalTestCase, covering page
 * loads, account switching, logout, the version prompt, the connection banner, link routing, the
 * file chooser, downloads and the log file. The @Before signs in user 7 with parent id 7, then
 * each test calls start to build the activity, keeping its WebView in web, and reads loaded URLs
 * and headers through page(). Replies must be registered before the action that triggers the
 * request. waitFor and waitForPage idle the main looper until asynchronous work lands. nextStarted
 * consumes the activities main started, oldest first.
 */
package beldelia.ourlandlord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import common.Common;
import database.models.Client;
import database.models.User;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends PortalTestCase {
    /**
     * user.me reply for the linked account 8; its switch_user_accounts is an empty JSON array
     * written as a string.
     */
    static final String BOB = "{\"id\":8,\"name\":\"Bob\",\"lastname\":\"Stone\",\"email\":\"bob@example.com\",\"switch_user_accounts\":\"[]\"}";

    private MainActivity main;
    private WebView web;

    /**
     * One linked account, id 8 named Bob Stone, which shows as spinner row 1 after the placeholder
     * row; PARENT_ID 7 is what switchUser must send as parent_id and what the switch and version
     * prompt must leave untouched.
     */
    @Before
    public void signedIn() {
        signIn("[{\"id\":8,\"name\":\"Bob Stone\"}]");
        setting("PARENT_ID", "7");
    }

    /**
     * Builds and fully sets up a new activity each call, so a test that calls it twice replaces
     * main and web and must look up views again.
     */
    private void start() {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("ACTION_CALL", "MAINMENU");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = main.findViewById(R.id.webViewLandlord);
    }

    private ShadowWebView page() {
        return shadowOf(web);
    }

    /**
     * Ready only once the last URL starts with the endpoint followed by "?data=", the form in
     * which the JSON parameters are appended; any other URL keeps the wait going.
     */
    private void waitForPage(String name) throws InterruptedException {
        waitFor(() -> Common.cString(page().getLastLoadedUrl()).startsWith(ApiEndPoint.url(name) + "?data="));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Lets another app take the intent. */
    private static void resolvable(Intent intent) {
        // With checkActivities(true), Robolectric refuses to start intents nothing resolves; this
        // entry makes only the given intent resolvable, through a package that exists just in the
        // shadow package manager.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "other.app";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "other.app";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Each call removes one intent, so consecutive calls see successive starts and a missing start
     * yields null.
     */
    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void homeAndProfileLoadWithTheBearerToken() throws Exception {
        start();
        waitForPage("LandlordHome");
        // The value after ?data= is JSON, read here to check the version and bundle sent with the
        // page.
        JSONObject data = new JSONObject(page().getLastLoadedUrl().split("\\?data=")[1]);
        assertEquals("1", data.getString("app_web_version"));
        assertEquals("beldelia.ourlandlord", data.getString("app_web_bundle"));
        // t7 is the access token signIn stored, so no renewal happened.
        assertEquals("Bearer t7", page().getLastAdditionalHttpHeaders().get("Authorization"));

        main.findViewById(R.id.toolbar_lblMyProfile).performClick();
        waitForPage("LandlordProfile");
        // With history available, Back must step the WebView back once rather than close the
        // activity.
        page().setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page().getGoBackInvocations());

        main.findViewById(R.id.toolbar_lblHome).performClick();
        waitForPage("LandlordHome");
        // An in-site link goes through the client; onRefresh must then reload that same URL, and
        // the user table must still hold exactly one row afterwards.
        page().getWebViewClient().shouldOverrideUrlLoading(web, ApiEndPoint.base() + "/index.php/rent");
        main.onRefresh();
        waitFor(() -> page().getLastLoadedUrl().equals(ApiEndPoint.base() + "/index.php/rent") && count(User.getInstance().CONTENT_URI()) == 1);

        // With no history, a volume key is not consumed and a full Back down/up pair finishes the
        // activity.
        page().setCanGoBack(false);
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeTheHomePage() throws Exception {
        // Moves the stored expiry into the past so the activity must get a new token from
        // oauth/token before loading the page.
        android.content.ContentValues expired = new android.content.ContentValues();
        expired.put("expires_in", "2000-01-01 00:00:00");
        app().getContentResolver().update(Client.getInstance().CONTENT_URI(), expired, null, null);
        reply("oauth/token", "{\"access_token\":\"t9\",\"expires_in\":3600}");
        start();
        waitForPage("LandlordHome");
        assertEquals("Bearer t9", page().getLastAdditionalHttpHeaders().get("Authorization"));
        // Renewal must send the client secret s7 that signIn stored.
        assertTrue(request("oauth/token").getBody().readUtf8().contains("client_secret=s7"));
    }

    @Test
    public void drawerShowsTheUserAndTheVersion() {
        start();
        NavigationView nav = main.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        // Name is the user row's name and lastname joined by a space.
        assertEquals("Ann Lee", ((TextView) header.findViewById(R.id.drawer_txtusername)).getText().toString());
        assertEquals("ann@example.com", ((TextView) header.findViewById(R.id.drawer_txtuseremail)).getText().toString());
        assertEquals("Ann Lee", text(R.id.toolbar_lbluser));
        assertEquals("Version 1.0.16", nav.getMenu().getItem(0).getTitle().toString());
    }

    private Spinner accounts() {
        // The account spinner lives in the drawer header, not in the activity layout.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.drawer_spinnerUser);
    }

    private void pickAccount() {
        // Fires position 0 first, the "Switch Account" placeholder, then selects and fires
        // position 1, the linked account, so the listener sees an initial selection before the
        // real pick.
        Spinner spinner = accounts();
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        spinner.setSelection(1);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, spinner.getItemIdAtPosition(1));
    }

    @Test
    public void switchingAccountSignsInAsTheLinkedAccount() throws Exception {
        start();
        // Adapter items are cursors whose column 1 holds the display name.
        Cursor items = (Cursor) accounts().getAdapter().getItem(1);
        assertEquals("Bob Stone", items.getString(1));
        assertEquals("Switch Account", ((Cursor) accounts().getAdapter().getItem(0)).getString(1));
        // Three chained replies: switchUser returns credentials for account 8, oauth/token issues
        // t8, and user.me returns BOB; the wait ends when the toolbar name and the page's bearer
        // header both reflect the new account.
        reply("apiMethodCall", "{\"success\":\"OK\",\"data\":{\"id\":8,\"client_id\":\"c8\",\"client_secret\":\"s8\"}}");
        reply("oauth/token", "{\"access_token\":\"t8\",\"expires_in\":3600}");
        reply("user.me", BOB);
        pickAccount();
        waitFor(() -> text(R.id.toolbar_lbluser).equals("Bob Stone")
                && "Bearer t8".equals(page().getLastAdditionalHttpHeaders().get("Authorization")));
        JSONObject sent = data(request("apiMethodCall"));
        assertEquals("landlordapi", sent.getString("model"));
        assertEquals("switchUser", sent.getString("method"));
        assertEquals("8", sent.getString("switch_user_id"));
        assertEquals("7", sent.getString("parent_id"));
        // Still one client row, so the switch replaced the credentials rather than adding a second
        // set.
        assertEquals(1, count(Client.getInstance().CONTENT_URI()));
        assertEquals("7", setting("PARENT_ID"));
    }

    @Test
    public void refusedSwitchShowsThePortalsMessage() throws Exception {
        start();
        // Two refusal shapes: a FAIL result whose data text is shown as is, and a success whose
        // data is an empty array, which shows "Invalid User..".
        String[][] cases = {
                {"{\"result\":\"FAIL\",\"data\":\"You may not switch to this account\"}", "You may not switch to this account"},
                {"{\"success\":\"OK\",\"data\":[]}", "Invalid User.."},
        };
        for (String[] c : cases) {
            reply("apiMethodCall", c[0]);
            // Captured per round so the wait detects a new dialog, not the one left by the
            // previous round.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            pickAccount();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Error", alert.getTitle().toString());
            assertEquals(c[1], alert.getMessage().toString());
        }
        // Neither refusal may change the signed-in user.
        assertEquals("Ann Lee", text(R.id.toolbar_lbluser));
    }

    private void assertLoggedOut() throws Exception {
        // Finishing must start LoginActivity and clear every piece of session state that signIn
        // set: both tables, PARENT_ID, the login flag and the user id.
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, count(User.getInstance().CONTENT_URI()));
        assertEquals(0, count(Client.getInstance().CONTENT_URI()));
        assertEquals("", setting("PARENT_ID"));
        assertEquals("0", Common.getSharedValues(app(), Common.IS_LOGIN_SHARED));
        assertEquals(0, Common.getUserID(app()));
    }

    @Test
    public void logoutClearsTheUserAndUnregistersThePushToken() throws Exception {
        // Stored before start so logout can send this token to writeFirebaseToken with status 0.
        Common.setSharedValues(app(), Common.FIREBASE_TOKEN, "push1");
        start();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_logout, 0);
        assertLoggedOut();
        JSONObject sent = data(request("apiMethodCall"));
        assertEquals("writeFirebaseToken", sent.getString("method"));
        assertEquals("push1", sent.getString("firebase_token"));
        assertEquals("0", sent.getString("status"));
    }

    @Test
    public void aRefusedAccessTokenLogsOut() throws Exception {
        start();
        // A 401 with invalid_token on any API call, here switchUser, must end in the same logout
        // as the menu item.
        reply("apiMethodCall", 401, "{\"error\":\"invalid_token\",\"error_description\":\"Token expired\"}");
        pickAccount();
        assertLoggedOut();
    }

    @Test
    public void rateUsOpensTheStoreOrItsWebPage() {
        start();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_rateus, 0);
        assertEquals(Uri.parse("market://details?id=beldelia.ourlandlord"), nextStarted().getData());
        page().getWebViewClient().shouldOverrideUrlLoading(web, "inapp://review");
        assertEquals("market", nextStarted().getData().getScheme());

        // From here unresolvable starts fail, and only the Play Store web URL is made resolvable,
        // so the second tap must fall back to it.
        shadowOf((android.app.Application) app()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=beldelia.ourlandlord"));
        resolvable(browser);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_rateus, 0);
        assertEquals(browser.getData(), nextStarted().getData());
    }

    @Test
    public void aNewerVersionShowsItsNotesAndKeepsParentId() throws Exception {
        // A 2020 date is more than a day old, and 1.0.17 is newer than the installed 1.0.16, so
        // the prompt must appear.
        setting("VERSION_UPDATE_DATE", "2020-01-01 00:00:00");
        reply("version.json", "{\"beldelia.ourlandlord\":{\"version\":\"1.0.17\",\"notes\":[\"Faster pages\",\"Fixes\"]}}");
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Each note is prefixed "* " and ends with a newline.
        assertEquals("* Faster pages\n* Fixes\n", ((TextView) dialog.findViewById(R.id.version_feature)).getText().toString());
        // Showing the prompt stamps today's date; the first 10 characters of the stored value are
        // the date part.
        assertTrue(setting("VERSION_UPDATE_DATE").startsWith(Common.getCurrentDateTime().substring(0, 10)));
        assertEquals("7", setting("PARENT_ID"));
        // Update dismisses the dialog and opens the store.
        dialog.findViewById(R.id.version_lblUpdate).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market", nextStarted().getData().getScheme());

        setting("VERSION_UPDATE_DATE", "2020-01-01 00:00:00");
        // With no notes the feature text is empty.
        reply("version.json", "{\"beldelia.ourlandlord\":{\"version\":\"1.0.17\",\"notes\":[]}}");
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version_feature)).getText().toString());
    }

    @Test
    public void noPromptForTheSameVersionOrWithinADay() throws Exception {
        reply("version.json", "{\"beldelia.ourlandlord\":{\"version\":\"1.0.16\",\"notes\":[\"Old\"]}}");
        start();
        // Waiting for the version request proves the check ran before asserting no dialog for the
        // same version.
        request("version.json");
        waitForPage("LandlordHome");
        assertNull(ShadowDialog.getLatestDialog());

        // A date of now suppresses the prompt even though 2.0 is newer.
        setting("VERSION_UPDATE_DATE", Common.getCurrentDateTime());
        reply("version.json", "{\"beldelia.ourlandlord\":{\"version\":\"2.0\",\"notes\":[\"New\"]}}");
        start();
        waitForPage("LandlordHome");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerFollowsTheConnection() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        start();
        View banner = main.findViewById(R.id.main_internetConnection);
        assertEquals(View.GONE, banner.getVisibility());
        // The activity's registered callbacks are fired directly, and the looper is idled so any
        // update posted to the main thread runs before the check.
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onLost(null));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onAvailable(null));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());

        // With no active network at start the banner shows at once and, after a pause, no URL has
        // been loaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_internetConnection).getVisibility());
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(page().getLastLoadedUrl());
    }

    @Test
    public void linksGoWhereTheirKindSays() throws Exception {
        start();
        waitForPage("LandlordHome");
        // tel: opens the dialer and mailto: a compose intent.
        page().getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550107");
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        page().getWebViewClient().shouldOverrideUrlLoading(web, "mailto:office@example.com");
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());

        // The print link is started from the application rather than the activity; its URL is
        // autologin with token t7 and the original URL Base64-encoded without line breaks as
        // return.
        String print = ApiEndPoint.base() + "/index.php?option=com_landlord&task=actionform.printPDF&id=1";
        page().getWebViewClient().shouldOverrideUrlLoading(web, print);
        Intent browser = shadowOf((android.app.Application) app()).getNextStartedActivity();
        assertEquals(ApiEndPoint.url("autologin") + "t7&return=" + Base64.encodeToString(print.getBytes(), Base64.NO_WRAP),
                browser.getDataString());

        // A .pdf URL is loaded in the WebView through the Google Docs viewer with the file URL
        // encoded.
        page().getWebViewClient().shouldOverrideUrlLoading(web, ApiEndPoint.base() + "/files/lease.pdf");
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(ApiEndPoint.base() + "/files/lease.pdf"), page().getLastLoadedUrl());

        // The portal's login page restarts MainActivity and finishes this one.
        page().getWebViewClient().shouldOverrideUrlLoading(web, ApiEndPoint.base() + "/index.php?option=com_users&view=login");
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void chosenAndCapturedFilesGoBackToThePage() throws Exception {
        start();
        AtomicReference<Uri[]> got = new AtomicReference<>();
        ValueCallback<Uri[]> callback = got::set;
        // Without permissions the chooser is refused with false and a permission request is made.
        assertFalse(page().getWebChromeClient().onShowFileChooser(web, callback, null));
        assertNotNull(shadowOf(main).getLastRequestedPermission());

        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // Camera capture must be resolvable for the chooser to offer it.
        resolvable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        assertTrue(page().getWebChromeClient().onShowFileChooser(web, callback, null));
        Intent chooser = nextStarted();
        // The chooser's initial intent is the camera, writing to a content URI; its main intent
        // picks content.
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class))[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // OK with no data means a photo was taken, so the callback gets the captured file under
        // FILES_PATH.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(got.get()[0].getPath().startsWith(Common.FILES_PATH));

        assertTrue(page().getWebChromeClient().onShowFileChooser(web, callback, null));
        // A single data URI is passed through.
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), got.get()[0]);

        assertTrue(page().getWebChromeClient().onShowFileChooser(web, callback, null));
        // A ClipData with two items gives both URIs in order.
        android.content.ClipData two = android.content.ClipData.newRawUri("files", Uri.parse("content://media/2"));
        two.addItem(new android.content.ClipData.Item(Uri.parse("content://media/3")));
        Intent picked = new Intent();
        picked.setClipData(two);
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/2"), Uri.parse("content://media/3")}, got.get());

        assertTrue(page().getWebChromeClient().onShowFileChooser(web, callback, null));
        // Cancel delivers null to the callback.
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertNull(got.get());
    }

    @Test
    public void downloadsAreQueued() {
        start();
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // The filename from the content disposition becomes the request title, and the user agent
        // is sent as a header.
        page().getDownloadListener().onDownloadStart(ApiEndPoint.base() + "/files/rent", "agent/1",
                "attachment; filename=\"rent.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("rent.pdf", request.getTitle().toString());
        assertEquals("agent/1", request.getRequestHeaders().stream().filter(h -> h.first.equals("User-Agent")).findFirst().get().second);
        assertEquals(app().getString(R.string.downloading2), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logFileHoldsAppDeviceAndLoginLines() throws Exception {
        start();
        // Starting the activity writes the consolidated log in FILES_PATH with app, device and
        // login lines for user 7.
        String log = new String(Files.readAllBytes(new File(Common.FILES_PATH, "consolidate_log.txt").toPath()));
        assertTrue(log.contains("Application Name:Landlord,User_Id:7,Build_version:1.0.16,DB_Version:3"));
        assertTrue(log.contains("Device_Information:Model :"));
        assertTrue(log.contains(" Login USER_ID:7\n"));
    }
}
