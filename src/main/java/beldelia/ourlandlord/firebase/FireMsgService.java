/*
 * Turns Firebase Cloud Messaging messages into system notifications. The title and body come from
 * a JSON string stored under the "data" key of the message's data map. The notification is posted
 * only when the stored login flag reads "1" or "-1", on the channel whose id
 * MyApplication.onCreate stored in Common. That onCreate always runs before any service in the
 * process is created.
 */
package beldelia.ourlandlord.firebase;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import common.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import beldelia.ourlandlord.R;

import org.json.JSONObject;

public class FireMsgService extends FirebaseMessagingService {

    private static final String TAG = "ContentValues";

    /**
     * Holds the body wrapped in bold as a Spanned; it is replaced for each parsed message but
     * lives on the service instance between messages.
     */
    List<Spanned> lineMessage = new ArrayList<Spanned>();
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "Notification Message Status");
        if (message == null) {
            Log.d(TAG, "Notification Body: returns");
            return;
        }

        Random rand = new Random();

        // Notification id in range 28 to 44
        int noteId = rand.nextInt(17) + 28;

        // Stay empty when there is no data payload or parsing fails, so a logged-in user still
        // gets a notification with blank text.
        String title="", messageNotice="";

        if (message.getData().size() > 0) {
            JSONObject json;
            try {
                // A missing "data" entry or missing "title" or "message" key throws and is caught
                // below. If "title" parses but "message" does not, the title is kept and the body
                // stays empty.
                json = new JSONObject(message.getData().get("data"));
                Log.v("JSONS==", json.toString());


                title = json.getString("title");
                messageNotice = json.getString("message");

                lineMessage = new ArrayList<Spanned>();

                Spanned spanned = Html.fromHtml("<b>" + messageNotice + "</b>");
                lineMessage.add(spanned);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }

        }


        // Only notify when the login state is set
        String isAlreadyLogin = Common.cString(Common.getSharedValues(getApplicationContext(), Common.IS_LOGIN_SHARED));
        // Only these two flag values post a notification; any other value drops the message
        // silently.
        if (isAlreadyLogin.equals("1") || isAlreadyLogin.equals("-1")) {
            sendNotification(title,messageNotice, noteId);
        }

    }
    private void sendNotification(String title,String message, int id)             {
                Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.logo);

                // The message is used both as the collapsed text and as the expanded BigTextStyle
                // text, and the title is repeated as content info.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), Common.NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentInfo(title)
                        .setLargeIcon(bitmap)
                        .setSmallIcon(R.drawable.notification_small);

                        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // Posting with an id already on screen replaces that notification instead of
                // adding one.
                notificationManager.notify(id, notificationBuilder.build());
    }


}
