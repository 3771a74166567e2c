/*
 * Collects a table name and WHERE fragments, then runs a query, update or delete on an
 * SQLiteDatabase with them. table() must be called before those three. Conditions and arguments
 * only accumulate and are never cleared, so each statement needs a new builder.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the table and WHERE clause of a query, update or delete. Each where() is joined to the
 * ones before it with AND, and its arguments follow theirs.
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    public SelectionBuilder where(String where, String... args) {
        // A null or empty clause adds nothing, and any arguments passed with it are dropped too.
        if (TextUtils.isEmpty(where)) {
            return this;
        }
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        // Each clause is wrapped in brackets so an OR inside it cannot bind across the AND:
        // where("a=? OR b=?") then where("c=?") gives (a=? OR b=?) AND (c=?).
        selection.append("(").append(where).append(")");
        if (args != null) {
            selectionArgs.addAll(Arrays.asList(args));
        }
        return this;
    }

    /**
     * With no where() calls this is "", which SQLiteDatabase treats as no WHERE clause, so every
     * row of the table is read, updated or deleted.
     */
    private String selection() {
        return selection.toString();
    }

    private String[] selectionArgs() {
        return selectionArgs.toArray(new String[0]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(table, columns, selection(), selectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, selection(), selectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, selection(), selectionArgs());
    }
}
