/*
 * Base for the model singletons: each subclass names its table, key and URI segments, and this
 * class turns them into provider MIME types and a content URI. BASE_CONTENT_URI and
 * CONTENT_AUTHORITY are static and must be set before CONTENT_URI or a batch apply is used.
 */
package database.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;

public abstract class Model {
    public static String CONTENT_AUTHORITY="";
    public static Uri BASE_CONTENT_URI;

    public abstract String PRIMARY_KEY();
    public abstract String TABLE_NAME();
    public abstract String DIR_NAME();
    public abstract String ITEM_NAME();

    public String CONTENT_TYPE() {
        return "vnd.android.cursor.dir/vnd.ourlandlord." + DIR_NAME();
    }

    public String CONTENT_ITEM_TYPE() {
        return "vnd.android.cursor.item/vnd.ourlandlord." + ITEM_NAME();
    }

    public Uri CONTENT_URI() {
        return BASE_CONTENT_URI.buildUpon().appendPath(DIR_NAME()).build();
    }

    public abstract ContentProviderOperation BIND(ContentProviderOperation.Builder ope, JSONObject item, Cursor cursor) throws Exception;
    public abstract String[] PROJECTION();
}
