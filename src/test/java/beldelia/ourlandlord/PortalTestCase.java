/*
 * Base for Robolectric tests that point the code under test at a MockWebServer, whose root URL
 * without a trailing slash goes into the portal.url system property before each test. Tests
 * register replies by path fragment in replies; the dispatcher answers with the first entry whose
 * key the request path contains, or 404. request returns recorded requests by fragment in arrival
 * order, keeping those not yet asked for in taken. The remaining helpers seed and read the user,
 * client and settings data the app stores.
 */
package beldelia.ourlandlord;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import common.Common;
import database.models.Client;
import database.models.Settings;
import database.models.User;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Points the app at a MockWebServer whose replies each test sets by a part of the path.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestCase {
    /**
     * Started fresh for every test and shut down after it.
     */
    protected MockWebServer server;
    /**
     * Concurrent because server threads read it while the test writes it; a path that matches two
     * keys gets whichever the map iterates first.
     */
    protected final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /**
     * Requests already taken off the server but not yet claimed by request; touched only on the
     * test thread.
     */
    private final List<RecordedRequest> taken = new ArrayList<>();

    @Before
    public void startPortal() throws Exception {
        // Android creates the manifest's providers at process start; Robolectric only on first use.
        app().getContentResolver().acquireContentProviderClient(app().getPackageName()).close();
        // Answers from replies at dispatch time, so a reply registered before a request arrives is
        // used even if the server is already running.
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (Map.Entry<String, MockResponse> reply : replies.entrySet()) {
                    if (request.getPath().contains(reply.getKey())) {
                        return reply.getValue();
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Stripping the trailing slash lets callers append paths that start with "/" without
        // doubling it.
        System.setProperty("portal.url", server.url("/").toString().replaceAll("/$", ""));
    }

    @After
    public void stopPortal() throws Exception {
        server.shutdown();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected void reply(String pathPart, String body) {
        // Replaces any earlier reply for the same fragment; the same response answers every
        // matching request.
        replies.put(pathPart, new MockResponse().setBody(body));
    }

    protected void reply(String pathPart, int code, String body) {
        replies.put(pathPart, new MockResponse().setResponseCode(code).setBody(body));
    }

    /** The first request (in order of arrival) whose path holds pathPart; waits up to 5 s. */
    protected RecordedRequest request(String pathPart) throws Exception {
        // Scans buffered requests first, then takes the next one from the server, buffers it and
        // rescans; the 5 s limit applies to each arrival, so unrelated traffic can extend the
        // total wait.
        for (int i = 0; ; i++) {
            for (RecordedRequest r : taken) {
                if (r.getPath().contains(pathPart)) {
                    taken.remove(r);
                    return r;
                }
            }
            RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
            if (r == null) {
                // fail throws, so a null is never buffered.
                fail("no request to " + pathPart);
            }
            taken.add(r);
        }
    }

    /** The JSON that a request sent in its "data" field, form or multipart. */
    protected static JSONObject data(RecordedRequest r) throws Exception {
        // Reading consumes the body, so a request's body can be parsed once.
        String body = r.getBody().readUtf8();
        // Form body: strip "data=" (5 characters) and URL-decode the rest.
        if (body.startsWith("data=")) {
            return new JSONObject(URLDecoder.decode(body.substring(5), "UTF-8"));
        }
        // Otherwise the JSON is taken from the first '{' to the last '}' inclusive, so it must be
        // the only braced text in the multipart body.
        return new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1));
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep, about 5 s plus idle time; idling first lets
        // pending main-thread work run before each check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    protected static void setting(String name, String value) {
        // Settings is a shared instance, so name and value are overwritten on each call; loading
        // by name before saving makes the save apply to that setting's row.
        Settings s = Settings.getInstance();
        s.name = name;
        s.load(app());
        s.value = value;
        s.save(app());
    }

    protected static String setting(String name) {
        Settings s = Settings.getInstance();
        s.name = name;
        s.load(app());
        return s.value;
    }

    protected static int count(Uri uri) {
        // Number of rows a query with no selection returns.
        return app().getContentResolver().query(uri, null, null, null, null).getCount();
    }

    /** A signed-in user 7 whose client holds a token valid for an hour. */
    protected static void signIn(String switchAccounts) {
        Context context = app();
        ContentValues client = new ContentValues();
        client.put("id", 7);
        client.put("client_id", "c7");
        client.put("client_secret", "s7");
        client.put("access_token", "t7");
        // An expiry far in the future means no renewal; anExpiredTokenIsRenewedBeforeTheHomePage
        // overwrites it.
        client.put("expires_in", "2999-01-01 00:00:00");
        context.getContentResolver().insert(Client.getInstance().CONTENT_URI(), client);
        ContentValues user = new ContentValues();
        user.put("id", 7);
        user.put("name", "Ann");
        user.put("lastname", "Lee");
        user.put("email", "ann@example.com");
        user.put("profile_picture", "");
        user.put("switch_user_accounts", switchAccounts);
        context.getContentResolver().insert(User.getInstance().CONTENT_URI(), user);
        // These are the values assertLoggedOut expects to be reset to 0 and "0".
        Common.setSharedValues(context, "USER_ID", "7");
        Common.setSharedValues(context, Common.IS_LOGIN_SHARED, "1");
    }
}
