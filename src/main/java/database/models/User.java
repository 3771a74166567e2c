/*
 * Mirrors one row of the users table and moves user data between server JSON, provider operations,
 * ContentValues and a shared singleton. The JSON paths, BIND with a JSONObject and
 * getContentValues, read each column through Common.getJSONItem under a key equal to the column
 * name. The two-argument BIND writes the instance's own fields instead. load returns a raw cursor
 * and does not fill those fields.
 */
package database.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import common.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Model {
    private static final User ourInstance = new User();

    /**
     * Static so that DataBaseHelper's ALTER string can name the table without the instance;
     * TABLE_NAME() returns the same value.
     */
    public static final String TABLE_NAME = "users";


    public static User getInstance() {
        return ourInstance;
    }

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_LASTNAME = "lastname";
    public static final String COLUMN_NAME_EMAIL = "email";
    public static final String COLUMN_NAME_MOBILE = "mobile";
    public static final String COLUMN_NAME_PICTURE = "profile_picture";
    public static final String COLUMN_NAME_PAYMENTMETHOD = "payment_method";
    /**
     * This column exists only after the ALTER in DataBaseHelper, which runs both when the database
     * is created and on upgrade from versions 1 and 2.
     */
    public static final String COLUMN_NAME_SWITCH_USER_ACCOUNTS = "switch_user_accounts";

    /**
     * Fields default to 0 and empty strings rather than null, so the instance-based BIND writes
     * empty values for anything never set.
     */
    public int id = 0;
    public String name = "";
    public String lastname = "";
    public String email = "";
    public String mobile = "";
    public String profile_picture = "";
    public String payment_method = "";
    public String switch_user_accounts= "";

    private User() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String TABLE_NAME() {
        return TABLE_NAME;
    }

    @Override
    public String DIR_NAME() {
        return "users";
    }

    @Override
    public String ITEM_NAME() {
        return "user";
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder ope, JSONObject item, Cursor cursor) throws JSONException
    {
        // Every column, id included, takes its value from the JSON key of the same name, so
        // incoming keys must match column names such as profile_picture and payment_method.
        return ope.withValue(COLUMN_NAME_ID, Common.getJSONItem(item,COLUMN_NAME_ID))
                .withValue(COLUMN_NAME_NAME, Common.getJSONItem(item,COLUMN_NAME_NAME))
                .withValue(COLUMN_NAME_LASTNAME, Common.getJSONItem(item,COLUMN_NAME_LASTNAME))
                .withValue(COLUMN_NAME_EMAIL, Common.getJSONItem(item,COLUMN_NAME_EMAIL))
                .withValue(COLUMN_NAME_MOBILE, Common.getJSONItem(item,COLUMN_NAME_MOBILE))
                .withValue(COLUMN_NAME_PICTURE, Common.getJSONItem(item,COLUMN_NAME_PICTURE))
                .withValue(COLUMN_NAME_PAYMENTMETHOD, Common.getJSONItem(item,COLUMN_NAME_PAYMENTMETHOD))
                .withValue(COLUMN_NAME_SWITCH_USER_ACCOUNTS, Common.getJSONItem(item,COLUMN_NAME_SWITCH_USER_ACCOUNTS))
                .build();
    }

    public ContentProviderOperation BIND(ContentProviderOperation.Builder ope, Cursor cursor)throws Exception
    {
        // Unlike Settings, id is written too, so an insert built from this uses the id the
        // instance currently holds, 0 if never set.
        return ope.withValue(COLUMN_NAME_ID, id)
                .withValue(COLUMN_NAME_NAME, name)
                .withValue(COLUMN_NAME_LASTNAME, lastname)
                .withValue(COLUMN_NAME_EMAIL, email)
                .withValue(COLUMN_NAME_MOBILE, mobile)
                .withValue(COLUMN_NAME_PICTURE, profile_picture)
                .withValue(COLUMN_NAME_PAYMENTMETHOD, payment_method)
                .withValue(COLUMN_NAME_SWITCH_USER_ACCOUNTS, switch_user_accounts)
                .build();
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{COLUMN_NAME_ID
                ,COLUMN_NAME_NAME
                ,COLUMN_NAME_LASTNAME
                ,COLUMN_NAME_EMAIL
                ,COLUMN_NAME_MOBILE
                ,COLUMN_NAME_PICTURE
                ,COLUMN_NAME_PAYMENTMETHOD
                ,COLUMN_NAME_SWITCH_USER_ACCOUNTS};
    }

    /**
     * A user_id of 0 or less drops the filter and returns every user row: load(ctx, 0) lists all
     * users, while load(ctx, 7) selects id=7. The caller must close the cursor.
     */
    public Cursor load(Context context,int user_id){
        ContentResolver cr = context.getContentResolver();
        Cursor cursor;
        if (user_id>0){
            String selection = User.COLUMN_NAME_ID +"="+user_id;
            cursor = cr.query(CONTENT_URI(), PROJECTION(), selection, null,null);
        }else{
            cursor = cr.query(CONTENT_URI(), PROJECTION(), null, null,null);
        }
        return cursor;
    }

    /**
     * Builds the same column-to-key mapping as the JSON BIND, but as ContentValues, without
     * needing an operation builder.
     */
    public ContentValues getContentValues(JSONObject item) {
        ContentValues m = new ContentValues();
        m.put(COLUMN_NAME_ID, Common.getJSONItem(item,COLUMN_NAME_ID));
        m.put(COLUMN_NAME_NAME, Common.getJSONItem(item,COLUMN_NAME_NAME));
        m.put(COLUMN_NAME_LASTNAME, Common.getJSONItem(item,COLUMN_NAME_LASTNAME));
        m.put(COLUMN_NAME_EMAIL, Common.getJSONItem(item,COLUMN_NAME_EMAIL));
        m.put(COLUMN_NAME_MOBILE, Common.getJSONItem(item,COLUMN_NAME_MOBILE));
        m.put(COLUMN_NAME_PICTURE, Common.getJSONItem(item,COLUMN_NAME_PICTURE));
        m.put(COLUMN_NAME_PAYMENTMETHOD, Common.getJSONItem(item,COLUMN_NAME_PAYMENTMETHOD));
        m.put(COLUMN_NAME_SWITCH_USER_ACCOUNTS, Common.getJSONItem(item,COLUMN_NAME_SWITCH_USER_ACCOUNTS));


        return m;
    }
}
