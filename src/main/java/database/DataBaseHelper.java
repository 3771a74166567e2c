/*
 * Creates and migrates the local SQLite database behind the model classes' content provider. Each
 * CREATE statement is built once, when the class loads, from a model's table name and column
 * constants, so the schema follows those constants. onCreate builds the newest schema in one pass,
 * while onUpgrade replays only the steps an older database file lacks.
 */
package database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import database.models.Client;
import database.models.Settings;
import database.models.User;

public class DataBaseHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "Ourlandlord.db";

    /**
     * Each type string starts with a space so it can follow a column name directly; for example
     * "id" + TYPE_INTEGER gives "id INTEGER".
     */
    private static final String TYPE_INTEGER = " INTEGER";
    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_DATETIME = " DATETIME";
    private static final String TYPE_DOUBLE = " DOUBLE";
    private static final String TYPE_BOOLEAN = " BOOLEAN";
    private static final String COMMA_SEP = ",";

    /**
     * Built when the class loads, so the Client singleton must already exist. expires_in holds the
     * "yyyy-MM-dd HH:mm:ss" text that Client.BIND writes and bind(Cursor) parses back.
     */
    private static final String SQL_CREATE_CLIENTS =
            "CREATE TABLE " + Client.getInstance().TABLE_NAME() + " (" +
                    Client.COLUMN_NAME_ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                    Client.COLUMN_NAME_CLIENT_ID + TYPE_TEXT + COMMA_SEP +
                    Client.COLUMN_NAME_CLIENT_SECRET + TYPE_TEXT + COMMA_SEP +
                    Client.COLUMN_NAME_ACCESS_TOKEN + TYPE_TEXT + COMMA_SEP +
                    Client.COLUMN_NAME_EXPIRES_IN + TYPE_DATETIME +
                    ")";

    private static final String SQL_CREATE_USERS =
            "CREATE TABLE " + User.getInstance().TABLE_NAME() + " (" +
                    User.COLUMN_NAME_ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                    User.COLUMN_NAME_NAME + TYPE_TEXT + COMMA_SEP +
                    User.COLUMN_NAME_LASTNAME + TYPE_TEXT + COMMA_SEP +
                    User.COLUMN_NAME_EMAIL + TYPE_TEXT + COMMA_SEP +
                    User.COLUMN_NAME_MOBILE + TYPE_TEXT + COMMA_SEP +
                    User.COLUMN_NAME_PICTURE + TYPE_TEXT + COMMA_SEP +
                    User.COLUMN_NAME_PAYMENTMETHOD + TYPE_TEXT +
                    ")";

    /**
     * AUTOINCREMENT lets Settings.save insert rows without an id, and SQLite assigns one.
     */
    private static final String SQL_CREATE_SETTINGS =
            "CREATE TABLE " + Settings.getInstance().TABLE_NAME() + " (" +
                    Settings.COLUMN_NAME_ID + TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT " + COMMA_SEP +
                    Settings.COLUMN_NAME_NAME + TYPE_TEXT + COMMA_SEP +
                    Settings.COLUMN_NAME_VALUE + TYPE_TEXT  +
                    ")";

    /**
     * Adds the switch_user_accounts column that User reads and writes. NOT NULL needs the DEFAULT
     * so that rows already present get an empty string.
     */
    public String SQL_ALTER_USERS1 =
            "ALTER TABLE " + User.TABLE_NAME + " ADD COLUMN switch_user_accounts  text NOT NULL DEFAULT ''";


    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase db) {
            }
        });
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CLIENTS);
        db.execSQL(SQL_CREATE_USERS);
        db.execSQL(SQL_CREATE_SETTINGS);
        // The freshly created users table has no switch_user_accounts column, so the ALTER used by
        // upgrades completes it here. It must run after SQL_CREATE_USERS.
        db.execSQL(SQL_ALTER_USERS1);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 lacks the settings table; versions 1 and 2 lack the switch_user_accounts column
        switch (oldVersion) {
            // Case 1 has no break and falls through into case 2. Going from 1 to 3 runs both the
            // settings CREATE and the ALTER, while going from 2 to 3 runs only the ALTER.
            case 1:
                db.execSQL(SQL_CREATE_SETTINGS);
            case 2:
                db.execSQL(SQL_ALTER_USERS1);
                break;
        }
    }

    @Override
    public String getDatabaseName() {
        return DATABASE_NAME;
    }

    public int getDatabaseVersion() {
        return DATABASE_VERSION;
    }
}
