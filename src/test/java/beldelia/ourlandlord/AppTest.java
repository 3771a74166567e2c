/*
 * Robolectric tests of what the application sets up at start, of push notices, of the content
 * provider and of the database upgrade. They drive the app only through its public surfaces: the
 * ContentResolver on the model URIs, FireMsgService.onMessageReceived and DataBaseHelper. Results
 * are read back through Robolectric shadows of NotificationManager and ConnectivityManager, and
 * through Common's static values and shared preferences.
 */
package beldelia.ourlandlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;

import beldelia.ourlandlord.firebase.FireMsgService;
import com.google.firebase.messaging.RemoteMessage;

import common.Common;
import database.DataBaseHelper;
import database.models.Client;
import database.models.Model;
import database.models.Settings;
import database.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends PortalTestCase {

    @Test
    public void appStartSetsFilesPathChannelAndNetworkMonitor() {
        // App start must have created the files directory and stored its path with a trailing
        // separator.
        assertTrue(new File(Common.FILES_PATH).isDirectory());
        assertTrue(Common.FILES_PATH.endsWith("/"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist under this id with the name "Landlord"; the push test checks that
        // notices are posted on it.
        assertEquals("Landlord", nm.getNotificationChannel("beldelia.ourlandlord.Notification").getName().toString());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one default-network callback, the app's NetworkMonitor, must be registered after
        // start, and onTerminate must remove it.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // No push token is stored right after start.
        assertEquals("", Common.getSharedValues(app(), Common.FIREBASE_TOKEN));
        ((MyApplication) app()).onTerminate();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    /**
     * Sets the login flag, delivers a data message whose "data" value is itself a JSON string with
     * title and message, and returns how many notifications are showing. The count adds up across
     * calls within one test.
     */
    private static int notifyWhenLoginIs(String flag) {
        Common.setSharedValues(app(), Common.IS_LOGIN_SHARED, flag);
        Robolectric.buildService(FireMsgService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("data", "{\"title\":\"Rent due\",\"message\":\"Flat 2 pays on Friday\"}").build());
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void pushMessageNotifiesOnlyWhileSignedIn() {
        // A flag of "0" must post nothing, and a flag of "1" must post exactly one notice.
        assertEquals(0, notifyWhenLoginIs("0"));
        assertEquals(1, notifyWhenLoginIs("1"));
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Rent due", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Flat 2 pays on Friday", n.extras.getString(Notification.EXTRA_TEXT));
        // The big-text style must carry the whole message as well.
        assertEquals("Flat 2 pays on Friday", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("beldelia.ourlandlord.Notification", n.getChannelId());
        assertEquals(R.drawable.notification_small, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // One notice is already showing, so this holds whether or not a flag of "-1" posts
        // another.
        assertTrue(notifyWhenLoginIs("-1") >= 1);
    }

    @Test
    public void providerServesEachTableAndItsRows() throws Exception {
        ContentResolver cr = app().getContentResolver();
        Settings settings = Settings.getInstance();
        ContentValues row = new ContentValues();
        row.put("name", "A");
        row.put("value", "1");
        // insert returns the new row's URI, which is later used for a single-row query, update and
        // delete.
        Uri a = cr.insert(settings.CONTENT_URI(), row);
        row.put("name", "B");
        cr.insert(settings.CONTENT_URI(), row);
        assertEquals(2, cr.query(settings.CONTENT_URI(), null, null, null, null).getCount());
        Cursor one = cr.query(a, null, null, null, null);
        one.moveToFirst();
        assertEquals("A", one.getString(one.getColumnIndexOrThrow("name")));
        assertEquals(1, cr.query(settings.CONTENT_URI(), null, "name=?", new String[]{"B"}, null).getCount());
        ContentValues client = new ContentValues();
        // Client rows get explicit ids 1 and 2, so the URI ending in "2" must select exactly one
        // of them.
        for (int id = 1; id <= 2; id++) {
            client.put("id", id);
            cr.insert(Client.getInstance().CONTENT_URI(), client);
        }
        assertEquals(1, cr.query(Uri.withAppendedPath(Client.getInstance().CONTENT_URI(), "2"), null, null, null, null).getCount());
        Client c = Client.getInstance();
        // Client.BIND builds an insert operation from the JSON, and applyBatch runs it through the
        // provider's authority. clientId must then find the row by its client_id, and the row,
        // bound back into the shared Client, must pass isValid.
        cr.applyBatch(Model.CONTENT_AUTHORITY, new ArrayList<>(Collections.singletonList(c.BIND(ContentProviderOperation.newInsert(c.CONTENT_URI()),
                new JSONObject("{\"id\":3,\"client_id\":\"c3\",\"client_secret\":\"s3\",\"access_token\":\"t3\",\"expires_in\":3600}"), null))));
        Cursor three = c.clientId(app(), "c3");
        assertTrue(three.moveToFirst());
        c.bind(three);
        assertTrue(c.isValid());

        ContentValues v = new ContentValues();
        v.put("value", "2");
        assertEquals(1, cr.update(a, v, null, null));
        // With "__RAW_QUERY__" as the sort order, the provider runs the selection text as a whole
        // SQL statement with the given arguments.
        Cursor raw = cr.query(settings.CONTENT_URI(), null, "select value from settings where name=?", new String[]{"A"}, "__RAW_QUERY__");
        raw.moveToFirst();
        assertEquals("2", raw.getString(0));

        // The provider's "execute" call runs its argument as an SQL statement, which here removes
        // row B.
        cr.call(settings.CONTENT_URI(), "execute", "delete from settings where name='B'", null);
        assertEquals(1, cr.query(settings.CONTENT_URI(), null, null, null, null).getCount());
        assertEquals(1, cr.delete(a, null, null));
        assertEquals(0, cr.query(settings.CONTENT_URI(), null, null, null, null).getCount());
    }

    @Test
    public void dummyUpdatesSendNoChangeNotice() {
        ContentResolver cr = app().getContentResolver();
        ContentValues user = new ContentValues();
        user.put("id", 5);
        user.put("name", "Ann");
        cr.insert(User.getInstance().CONTENT_URI(), user);
        Uri row = Uri.withAppendedPath(User.getInstance().CONTENT_URI(), "5");
        boolean[] notified = {false};
        cr.registerContentObserver(User.getInstance().CONTENT_URI(), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        user.put("name", "Bea");
        // Updating through the row URI with "_dummy" appended must still change the row but must
        // send no change notice; the same update through the plain URI must notify.
        assertEquals(1, cr.update(Uri.parse(row + "_dummy"), user, null, null));
        // Idling the main looper lets any posted change notice arrive before the flag is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(notified[0]);
        assertEquals(1, cr.update(row, user, null, null));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(notified[0]);
        Cursor c = cr.query(row, null, null, null, null);
        c.moveToFirst();
        assertEquals("Bea", c.getString(c.getColumnIndexOrThrow("name")));
    }

    /**
     * Builds a database with the given version and the old client and users tables, then opens it
     * with DataBaseHelper. The upgrade must reach version 3 and add switch_user_accounts, which
     * the existing row reads as "". It must also leave an empty settings table, whether or not one
     * existed before.
     */
    private static void assertUpgradedFrom(int version, boolean withSettings) {
        File file = app().getDatabasePath("Ourlandlord.db");
        file.getParentFile().mkdirs();
        // Deleting the file first makes each call start from the old schema alone.
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE clients (id INTEGER PRIMARY KEY, client_id TEXT, client_secret TEXT, access_token TEXT, expires_in DATETIME)");
        old.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT, lastname TEXT, email TEXT, mobile TEXT, profile_picture TEXT, payment_method TEXT)");
        old.execSQL("INSERT INTO users (id, name) VALUES (1, 'Ann')");
        if (withSettings) {
            old.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT)");
        }
        // Stamping the old version is what makes DataBaseHelper upgrade from it rather than create
        // afresh.
        old.setVersion(version);
        old.close();
        SQLiteDatabase db = new DataBaseHelper(app()).getWritableDatabase();
        assertEquals(3, db.getVersion());
        Cursor user = db.rawQuery("select switch_user_accounts from users", null);
        user.moveToFirst();
        assertEquals("", user.getString(0));
        assertEquals(0, db.rawQuery("select * from settings", null).getCount());
        db.close();
    }

    @Test
    public void databaseUpgradesFromVersionsOneAndTwo() {
        // Version 1 lacks the settings table, while version 2 already has it.
        assertUpgradedFrom(1, false);
        assertUpgradedFrom(2, true);
    }
}
