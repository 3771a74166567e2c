/*
 * Exposes the clients, users and settings tables through a ContentProvider whose authority is the
 * app's package name. Each table has two routes: the collection, and a form with one trailing
 * segment. getModel maps a URI to a Model singleton that supplies the table name, primary key and
 * MIME types. getType's answer decides whether the last segment becomes a primary-key filter.
 * query, insert, delete and update build their SQL with SelectionBuilder over DataBaseHelper's
 * database and notify observers of the URI. query can also take whole SQL through a sort-order
 * marker, and call runs SQL directly.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import common.Common;

import database.DataBaseHelper;
import database.SelectionBuilder;
import database.models.Client;
import database.models.Model;
import database.models.Settings;
import database.models.User;

public class LandlordProvider extends ContentProvider {

    /**
     * URI ID for route: /clients
     */
    public static final int ROUTE_CLIENTS = 1;

    /**
     * URI ID for route: /clients/{ID}
     */
    public static final int ROUTE_CLIENTS_ID = 2;


    /**
     * URI ID for route: /users
     */
    public static final int ROUTE_USERS = 3;

    /**
     * URI ID for route: /users/{ID}
     */
    public static final int ROUTE_USERS_ID = 4;

    /**
     * URI ID for route: /settings
     */
    private static final int ROUTE_SETTINGS = 5;

    /**
     * URI ID for route: /settings/{ID}
     */
    private static final int ROUTE_SETTINGS_ID = 6;

    /**
     * UriMatcher, used to decode incoming URIs.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Empty until onCreate fills in the package name; the matcher is registered only after that,
     * so routes use the real authority.
     */
    private static String AUTHORITY = "";

    DataBaseHelper mDatabaseHelper;

    /**
     * Registers in the shared {@link UriMatcher} all {@link Uri} variations supported by
     * this {@link ContentProvider}.
     */
    private void assignUriMatcher(){
        UriMatcher matcher = sUriMatcher;

        matcher.addURI(AUTHORITY, "clients", ROUTE_CLIENTS);
        matcher.addURI(AUTHORITY, "clients/*", ROUTE_CLIENTS_ID);

        matcher.addURI(AUTHORITY, "users", ROUTE_USERS);
        matcher.addURI(AUTHORITY, "users/*", ROUTE_USERS_ID);

        matcher.addURI(AUTHORITY, "settings", ROUTE_SETTINGS);
        matcher.addURI(AUTHORITY, "settings/*", ROUTE_SETTINGS_ID);


    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        // Model's static authority and base URI are filled in here. The system creates providers
        // before Application.onCreate, so Model URIs are ready for the rest of the app.
        Model.CONTENT_AUTHORITY = getContext().getPackageName();
        AUTHORITY = Model.CONTENT_AUTHORITY;
        Model.BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
        assignUriMatcher();

        mDatabaseHelper = new DataBaseHelper(getContext());
        return true;
    }

    /**
     * Both forms of a route return the same Model singleton; the route id is not needed here
     * because getType tells the two forms apart.
     */
    public Model getModel(Uri uri){
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ROUTE_CLIENTS_ID: {
                return Client.getInstance();
            }
            case ROUTE_CLIENTS:{
                return Client.getInstance();
            }

            case ROUTE_USERS_ID: {
                return User.getInstance();
            }
            case ROUTE_USERS:{
                return User.getInstance();
            }

            case ROUTE_SETTINGS_ID: {
                return Settings.getInstance();
            }
            case ROUTE_SETTINGS:{
                return Settings.getInstance();
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {

            case ROUTE_CLIENTS: {
                return Client.getInstance().CONTENT_TYPE();
            }
            case ROUTE_CLIENTS_ID: {
                return Client.getInstance().CONTENT_ITEM_TYPE();
            }
            case ROUTE_USERS: {
                return User.getInstance().CONTENT_TYPE();
            }
            case ROUTE_USERS_ID: {
                return User.getInstance().CONTENT_ITEM_TYPE();
            }
            case ROUTE_SETTINGS: {
                return Settings.getInstance().CONTENT_TYPE();
            }
            case ROUTE_SETTINGS_ID: {
                return Settings.getInstance().CONTENT_ITEM_TYPE();
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c;
        SelectionBuilder builder = new SelectionBuilder();


        // A "__RAW_QUERY__" sort order marks the selection as a complete SQL statement
        if (Common.cString(sortOrder).equals("__RAW_QUERY__")){
            // In this mode the URI is never matched, so any URI works. selection is the full
            // statement, selectionArgs bind its "?" placeholders, and projection is ignored.
            c = db.rawQuery(selection, selectionArgs);
        }
        else {
            Model model = getModel(uri);
            // The caller's selection goes in first; for a single-row URI a primary-key clause is
            // added, e.g. settings/3 adds "<primary key>=?" bound to "3".
            builder.table(model.TABLE_NAME()).where(selection, selectionArgs);

            if (getType(uri).equals(model.CONTENT_ITEM_TYPE())) {
                String id = uri.getLastPathSegment();
                String primaryKey = model.PRIMARY_KEY();

                builder.where(primaryKey + "=?", id);
            }

            c = builder.query(db, projection, sortOrder);
        }


        Context ctx = getContext();
        Log.d("setNotificationUri:",  uri.toString());
        // Tying the cursor to this URI lets notifyChange calls from insert, delete or update on
        // the same URI tell its observers to re-query.
        c.setNotificationUri(ctx.getContentResolver(), uri);

        return c;
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Model model = getModel(uri);
        // Inserting through a single-row URI is rejected; rows are inserted only through the
        // collection URI.
        if (getType(uri).equals(model.CONTENT_ITEM_TYPE())) {
            throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
        }
        // insertOrThrow throws on failure, so no notification is sent then. The returned row id is
        // appended to CONTENT_URI, e.g. id 12 gives ".../12".
        long id = db.insertOrThrow(model.TABLE_NAME(), null, values);

        final Uri retUri = Uri.parse(model.CONTENT_URI() + "/" + id);

        // The false argument asks for no network sync; observers of the URI are still notified.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return retUri;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Model model = getModel(uri);
        int deleteCount;
        if (getType(uri).equals(model.CONTENT_ITEM_TYPE())) {
            String id = uri.getLastPathSegment();

            // Both the primary-key clause and any caller selection apply, so a row is deleted only
            // if it also meets the caller's condition.
            deleteCount = builder.table(model.TABLE_NAME())
                    .where(model.PRIMARY_KEY() + "=?", id).where(selection, selectionArgs).delete(db);
        } else {
            deleteCount = builder.table(model.TABLE_NAME()).where(selection, selectionArgs).delete(db);
        }
        getContext().getContentResolver().notifyChange(uri, null, false);
        return deleteCount ;
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Model model = getModel(uri);



        String id = "";

        String sql = "";
        String CONTENT_TYPE = getType(uri);
        // A "_dummy" marker in the uri suppresses the change notification
        boolean isNeedEvent = true;
        if (uri.toString().contains("_dummy")){
            isNeedEvent = false; uri = Uri.parse(uri.toString().replace("_dummy", ""));
        }
        int upCount;
        if (CONTENT_TYPE.equals(model.CONTENT_ITEM_TYPE())) {
            id = uri.getLastPathSegment();

            // For a single row the primary-key clause and the caller's selection both apply;
            // upCount is the number of rows changed.
            upCount = builder.table(model.TABLE_NAME()).where(model.PRIMARY_KEY() + "=?", id).where(selection, selectionArgs).update(db, values);
        } else {
            upCount = builder.table(model.TABLE_NAME()).where(selection, selectionArgs).update(db, values);
        }


        // Builds a debug line with the id, types, values and selection; logging it has no effect
        // on the update.
        String paramsValues = values.toString();
        sql = "Sql: id" + id + " type" + CONTENT_TYPE + " ContentTYPE" + model.CONTENT_ITEM_TYPE()
                + " " + paramsValues + "selection" + selection + "selectionArgs" + selectionArgs;
        Log.d("PROVIDER", sql);
        if (isNeedEvent == true) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        return upCount;
    }

    /**
     * Method "execute" runs the SQL statement given as arg.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // For "execute", arg is run with execSQL, null is returned, and no change notification is
        // sent. Any other method name goes to the default ContentProvider handling.
        if ("execute".equals(method)) {
            mDatabaseHelper.getWritableDatabase().execSQL(arg);
            return null;
        }
        return super.call(method, arg, extras);
    }

}
