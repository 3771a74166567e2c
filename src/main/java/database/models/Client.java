/*
 * Holds one set of client credentials plus an access token and its expiry, and maps it between
 * server JSON, provider rows and a single shared instance. BIND turns a JSON item into a provider
 * operation and stores the expiry as formatted date text. bind(Cursor) parses that text back, and
 * bind(JSONObject) fills the fields directly from JSON. isEmpty and isValid then report whether a
 * row was loaded and whether its token can still be used.
 */
package database.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import common.Common;
import common.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Client extends Model{
    /**
     * The constructor is private, so every caller shares this one instance; its public fields are
     * overwritten by each bind call.
     */
    private static final Client ourInstance = new Client();
    public static Client getInstance() {
        return ourInstance;
    }

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_CLIENT_ID = "client_id";
    public static final String COLUMN_NAME_CLIENT_SECRET = "client_secret";
    public static final String COLUMN_NAME_ACCESS_TOKEN = "access_token";
    public static final String COLUMN_NAME_EXPIRES_IN = "expires_in";

    public Long id;
    public String client_id;
    public String client_secret;
    /**
     * Starts empty rather than null, so isValid returns false until a token is bound.
     */
    public String access_token="";
    public Date expires_in;

    private Client() {
    }

    @Override
    public String PRIMARY_KEY() {
        return COLUMN_NAME_ID;
    }

    @Override
    public String TABLE_NAME() {
        return "clients";
    }

    @Override
    public String DIR_NAME() {
        return "clients";
    }

    @Override
    public String ITEM_NAME() {
        return "client";
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder ope, JSONObject item, Cursor cursor) throws Exception
    {
        // getLong, getString and getInt throw when a key is missing, which aborts building the
        // operation and passes the error to the caller. Locale.US keeps the stored digits in ASCII
        // whatever the device locale is.
        return ope.withValue(COLUMN_NAME_ID, item.getLong("id"))
                .withValue(COLUMN_NAME_CLIENT_ID, item.getString("client_id"))
                .withValue(COLUMN_NAME_CLIENT_SECRET, item.getString("client_secret"))
                .withValue(COLUMN_NAME_ACCESS_TOKEN, item.getString("access_token"))
                .withValue(COLUMN_NAME_EXPIRES_IN, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(Utils.addSecondsToDate(item.getInt("expires_in"), new Date())))
                .build();
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{COLUMN_NAME_ID
                ,COLUMN_NAME_CLIENT_ID
                ,COLUMN_NAME_CLIENT_SECRET
                ,COLUMN_NAME_ACCESS_TOKEN
                ,COLUMN_NAME_EXPIRES_IN
        };
    }

    /**
     * A null id means no row was bound, for example when bind(Cursor) failed before reaching the
     * id column.
     */
    public boolean isEmpty() {
        if (id==null)
            return true;

        //The value must be greater than zero
        return (id<=0);
    }

    public boolean isValid() {
        // The token counts only when present, non-empty and not yet expired; an expiry equal to
        // the current instant still passes, because before() is strict.
        if (access_token==null || expires_in==null)
            return false;

        if (access_token.isEmpty())
            return false;

        Date now = new Date();
        return !expires_in.before(now);
    }

    public void bind(Cursor cursor){
        // Any failure, such as a missing column, is swallowed: fields read before the failure keep
        // their new values and the rest keep their old ones.
        try{
            id = Common.clong(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_NAME_ID)));
            client_id = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CLIENT_ID)));
            client_secret = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_CLIENT_SECRET)));
            access_token = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_ACCESS_TOKEN)));

            //expires in
            String str_expdate = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_EXPIRES_IN)));
            if (str_expdate!=null)expires_in= Utils.stringFromDate(str_expdate,"yyyy-MM-dd HH:mm:ss");

        }catch (Exception e){

        }
    }

    public void bind(JSONObject item)
    {
        try{
            // Only keys present in the JSON overwrite fields, so a partial item updates part of
            // the instance. Unlike the cursor path, expires_in here is an integer count passed to
            // Utils.addSecondsToDate together with the current time.
            if(item.has(COLUMN_NAME_ID))id = Common.clong(item.getLong(COLUMN_NAME_ID));
            if(item.has(COLUMN_NAME_CLIENT_ID))client_id = Common.cString(item.getString(COLUMN_NAME_CLIENT_ID));
            if(item.has(COLUMN_NAME_CLIENT_SECRET))client_secret = Common.cString(item.getString(COLUMN_NAME_CLIENT_SECRET));
            if(item.has(COLUMN_NAME_ACCESS_TOKEN))access_token = Common.cString(item.getString(COLUMN_NAME_ACCESS_TOKEN));
            if(item.has(COLUMN_NAME_EXPIRES_IN)){

                expires_in = Utils.addSecondsToDate(item.getInt(COLUMN_NAME_EXPIRES_IN),new Date());
            }
        }catch (Exception e){

        }
    }

    public Cursor clientId(Context context,String clientid){
        ContentResolver cr = context.getContentResolver();
        // The caller owns the returned cursor and must close it.
        String selection = COLUMN_NAME_CLIENT_ID +"="+Common.tosql(clientid);

        return cr.query(CONTENT_URI(), PROJECTION(),
                selection, null,null);
    }
}
