/*
 * Drives the app from a text script under Robolectric. It launches the launcher activity and reads
 * stdin lines of the form verb, argument, rest, and runs each one against the current activity.
 * After each command it lets the main looper and background work run, then prints the visible
 * views, the current activity's showing dialog, and any new toasts and notifications. Shared state
 * is the current activity, which is replaced whenever the app starts one of its own activities,
 * plus counters so each toast and notification is printed once.
 */
package beldelia.ourlandlord;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import beldelia.ourlandlord.firebase.FireMsgService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (start.sh, not a test): launches the app as Android does, prints the screen, then
 * runs the commands read from standard input (see README) and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The activity that every command and print acts on; only open replaces it.
     */
    private Activity current;
    /**
     * Number of toasts and notifications already printed; show starts printing from these indexes.
     */
    private int toastsShown, notificationsShown;
    /**
     * Network info saved by the first "net" command, so "net on" can restore it after "net off"
     * set it to null.
     */
    private NetworkInfo online;

    @Test
    public void run() throws Exception {
        // Android creates the manifest's providers at process start; Robolectric only on first use.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName()).close();
        // Building the launch intent's activity through setup takes it through create, start and
        // resume before the first screen is printed.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // A limit of 3 keeps spaces in the rest, so "type email a b" gives "type", "email" and
            // "a b"; missing parts become "".
            String[] w = line.trim().split(" ", 3);
            try {
                command(w[0], w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "");
            } catch (Exception e) {
                // A failing command is printed and the loop goes on, so settle and show still run
                // and later commands are not lost.
                System.out.println("! " + e);
            }
            settle();
            show();
        }
    }

    private void command(String verb, String arg, String rest) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        switch (verb) {
            case "type": ((EditText) find(arg)).setText(rest); break;
            case "click": find(arg).performClick(); break;
            case "pick": Spinner s = (Spinner) find(arg);
                int position = Integer.parseInt(rest);
                // Robolectric's spinner calls the listener here and again on layout; a pick calls it once
                AdapterView.OnItemSelectedListener listener = s.getOnItemSelectedListener();
                s.setOnItemSelectedListener(null);
                s.setSelection(position);
                s.setOnItemSelectedListener(listener);
                break;
            // Resolves the menu item id from its resource name and runs it as if it were tapped in
            // the drawer.
            case "menu": ((NavigationView) find("nav_view")).getMenu().performIdentifierAction(id(arg), 0); break;
            case "link": WebView web = (WebView) find("webViewLandlord");
                // Rejoins arg and rest with one space, because the split may have cut a URL that
                // contains a space.
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg + (rest.isEmpty() ? "" : " " + rest));
                break;
            // Throws ClassCastException, which run prints, if the current activity does not
            // implement the refresh listener.
            case "refresh": ((SwipeRefreshLayout.OnRefreshListener) current).onRefresh(); break;
            case "back": current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "net":
                if (online == null) online = cm.getActiveNetworkInfo();
                // Any argument other than "on" takes the network away.
                shadowOf(cm).setActiveNetworkInfo(arg.equals("on") ? online : null);
                // Registered callbacks are told directly, because changing the shadow's active
                // network does not call them.
                for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
                    if (arg.equals("on")) c.onAvailable(null); else c.onLost(null);
                }
                break;
            // "push Hi|Rent due" gives "Hi|Rent due", which splits at the first "|" into title
            // "Hi" and message "Rent due"; without a "|" the message is "".
            case "push": String[] p = (arg + " " + rest).trim().split("\\|", 2);
                String data = new JSONObject().put("title", p[0]).put("message", p.length > 1 ? p[1] : "").toString();
                // Each push builds and creates a fresh service, then delivers one data entry named
                // "data" that holds the JSON.
                Robolectric.buildService(FireMsgService.class).create().get()
                        .onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("data", data).build());
                break;
            default: System.out.println("! unknown command " + verb);
        }
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, and that lookup then finds no view.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View find(String name) {
        // Lookup order is the current activity's showing dialog, then the activity, then the
        // drawer header; an unknown name throws.
        Dialog d = ShadowDialog.getLatestDialog();
        View v = ofCurrent(d) ? d.findViewById(id(name)) : null;
        if (v == null) v = current.findViewById(id(name));
        NavigationView nav = current.findViewById(R.id.nav_view);
        if (v == null && nav != null) v = nav.getHeaderView(0).findViewById(id(name));
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    private boolean ofCurrent(Dialog d) {
        Context c = d == null || !d.isShowing() ? null : d.getContext();
        while (c instanceof ContextWrapper && c != current) c = ((ContextWrapper) c).getBaseContext();
        return c == current;
    }

    private void open(Intent intent) throws Exception {
        // The activity class comes from the intent's component, so the intent must name one
        // explicitly.
        current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper for two seconds while the app's background tasks go on. */
    private void settle() throws Exception {
        // 40 rounds of 50 ms give about two seconds of real time for other threads, with the main
        // looper drained each round.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // Started activities are drained every round; ones in the app's package replace
            // current, and others are only reported.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                } else {
                    System.out.println("-> opens " + next.getAction() + " " + next.getData());
                }
            }
        }
    }

    private void show() {
        System.out.println("== " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finished)" : ""));
        print(current.getWindow().getDecorView(), "  ");
        Dialog d = ShadowDialog.getLatestDialog();
        if (ofCurrent(d)) {
            System.out.println("  dialog:");
            print(d.getWindow().getDecorView(), "    ");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // The counter carries over between calls, so only toasts shown since the last print
        // appear.
        for (; toastsShown < toasts.size(); toastsShown++) {
            View v = toasts.get(toastsShown).getView();
            // Custom-layout toasts are read from their message view; otherwise the text of the
            // latest toast is printed.
            TextView t = v == null ? null : v.findViewById(R.id.LoginToast_lblMessage);
            System.out.println("  toast: " + (t != null ? t.getText() : org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        }
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notificationsShown < notes.size(); notificationsShown++) {
            Notification n = notes.get(notificationsShown);
            System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
        }
    }

    private void print(View v, String indent) {
        if (v instanceof WebView) {
            // shown once a page finishes, which no page does under Robolectric
            System.out.println(indent + "page: " + shadowOf((WebView) v).getLastLoadedUrl());
            return;
        }
        // Gone views and invisible views are skipped, except that an invisible NavigationView is
        // still printed.
        if (v.getVisibility() == View.GONE || (v.getVisibility() == View.INVISIBLE && !(v instanceof NavigationView))) {
            return;
        }
        // Only ids whose top byte is 0x7f are named, e.g. 0x7f0a0012 >>> 24 = 0x7f; framework ids
        // and views without an id get "".
        String name = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : "";
        if (v instanceof Spinner && ((Spinner) v).getAdapter() != null) {
            // The first item is cast to Cursor, so the adapter must be cursor-backed; the loop
            // walks every row of it and prints column 1.
            Cursor c = (Cursor) ((Spinner) v).getAdapter().getItem(0);
            StringBuilder items = new StringBuilder();
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) items.append(" [").append(c.getString(1)).append("]");
            System.out.println(indent + name + ":" + items);
        } else if (v instanceof TextView && (!name.isEmpty() || ((TextView) v).length() > 0)) {
            TextView t = (TextView) v;
            name = name.isEmpty() ? "-" : name;
            // Empty text shows the hint in parentheses; a disabled view and a set error are
            // appended.
            String text = t.getText().length() == 0 && t.getHint() != null ? "(" + t.getHint() + ")" : t.getText().toString();
            System.out.println(indent + name + ": " + text + (v.isEnabled() ? "" : " [disabled]") + (t.getError() != null ? " ! " + t.getError() : ""));
        } else if (v instanceof ImageView && !name.isEmpty()) {
            System.out.println(indent + name + ": (image)");
        }
        if (v instanceof NavigationView) {
            System.out.println(indent + "drawer " + name + ":");
            print(((NavigationView) v).getHeaderView(0), indent + "  ");
            Menu menu = ((NavigationView) v).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println(indent + "  menu " + app.getResources().getResourceEntryName(menu.getItem(i).getItemId()) + ": " + menu.getItem(i).getTitle());
            }
        } else if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
