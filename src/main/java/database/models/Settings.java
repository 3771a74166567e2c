/*
 * Keeps name/value pairs in the settings table through the content provider, using one shared
 * instance. A caller sets name and calls load, which fetches the matching row's id and value. It
 * then changes value and calls save, which updates that id or inserts a new row when id is 0.
 * delete removes rows by name through the provider's "execute" call.
 */
package database.models;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import common.Common;

import java.util.ArrayList;

import org.json.JSONObject;

public class Settings extends Model {

    /**
     * Shared by all callers, so load and save act on whatever name, id and value the instance
     * holds at that moment.
     */
    private static final Settings ourInstance = new Settings();
    public static Settings getInstance() {
        return ourInstance;
    }

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_VALUE = "value";

    public int id = 0;
    public String name = "";
    public String value = "";

    private Settings() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String TABLE_NAME() {
        return "settings";
    }

    @Override
    public String DIR_NAME() {
        return "settings";
    }

    @Override
    public String ITEM_NAME() {
        return "settings";
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder ope, JSONObject item, Cursor cursor) throws Exception
    {
        // This JSON form carries the id through. The two-argument form below leaves id out, so
        // inserts get an autoincremented key and updates keep the id given in the URI.
        return ope.withValue(COLUMN_NAME_ID, item.getLong(COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_NAME, item.getString(COLUMN_NAME_NAME))
                .withValue(COLUMN_NAME_VALUE, item.getString(COLUMN_NAME_VALUE))
                .build();
    }

    public ContentProviderOperation BIND(ContentProviderOperation.Builder ope, Cursor cursor)throws Exception
    {
        return ope.withValue(COLUMN_NAME_NAME, name)
                .withValue(COLUMN_NAME_VALUE, value)
                .build();
    }


    @Override
    public String[] PROJECTION() {
        return new String[]{COLUMN_NAME_ID
                ,COLUMN_NAME_NAME
                ,COLUMN_NAME_VALUE
        };
    }

    public void load(Context context)
    {
        // Quotes in the name are doubled so the literal stays intact
        String selection = COLUMN_NAME_NAME +"='"+String.valueOf(name).replace("'", "''")+"'";

        Cursor cursor = context.getContentResolver().query(CONTENT_URI(), PROJECTION(), selection, null, null);

        // When nothing matches, id stays 0 and value empty, so a later save inserts.
        id = 0;
        value = "";
        // A null cursor leaves the reset defaults in place.
        if (cursor!=null){
            if (cursor.getCount()>0){
                // If several rows share the name, only the first is used.
                cursor.moveToFirst();
                id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NAME_ID));
                name = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_NAME)));
                value = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_VALUE)));
            }
            cursor.close();
        }
    }

    public void save(Context context)
    {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            ContentProviderOperation.Builder ope;
            // An id above 0 means load found a row, so id 5 updates the URI ending in /settings/5;
            // otherwise a new row is inserted. The new row's id is not read back, so id stays 0
            // until the next load.
            if (id>0){
                ope = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CONTENT_URI(), id));
            }else{
                ope = ContentProviderOperation.newInsert(CONTENT_URI());
            }

            operations.add(BIND(ope,null));
            context.getContentResolver().applyBatch(CONTENT_AUTHORITY, operations);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void delete(Context context,String name){
        try{
            Settings model = Settings.getInstance();
            // Uses the name parameter, not the instance's name field; any exception from the
            // provider call is dropped.
            String sql = " delete from " + model.TABLE_NAME() +" where name="+ Common.tosql(name);
            context.getContentResolver().call(model.CONTENT_URI(),"execute",sql,null);
        }catch (Exception e){

        }
    }
}
