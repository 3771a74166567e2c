package beldelia.ourlandlord;

import android.util.Base64;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Every portal address the app calls. The base address is read from the Java system property
 * "portal.url" each time, so that runs and tests can point the app at a portal on this machine.
 */
public class ApiEndPoint {

    private static final Map<String, String> PATHS = new HashMap<>();

    static {
        PATHS.put("registerAPI", "/rest/index.php/com_users.user.registerAPI/app");
        PATHS.put("verifyOTP", "/rest/index.php/com_users.user.verifyOTP/app");
        PATHS.put("resendOTP", "/rest/index.php/com_users.user.resendOTP/app");
        PATHS.put("authenticate", "/rest/index.php/oauth/token");
        PATHS.put("userFetch", "/rest/index.php/com_users.user.me/app");
        PATHS.put("apiMethodCall", "/rest/index.php/com_api.api.apiMethodCall/app");
        PATHS.put("LandlordHome", "/index.php/landlord/home");
        PATHS.put("LandlordProfile", "/index.php/landlord/profile");
        PATHS.put("index", "/index.php");
        PATHS.put("reset", "/index.php?option=com_users&view=reset&tmpl=component");
        PATHS.put("autologin", "/index.php?option=com_api&task=autologin&token=");
        PATHS.put("version", "/images/android_version/version.json");
    }

    public static String base() {
        return System.getProperty("portal.url", "https://portal.example");
    }

    public static String url(String name) {
        return base() + PATHS.get(name);
    }

    /**
     * The Authorization value for an app-level call: it ties the request to the host and path it
     * is sent to, so the portal can check that the app built it for that address.
     */
    public static String autorizeToken(URL url) {
        String plain = url.getHost() + url.getPath();
        return "Basic " + Base64.encodeToString(plain.getBytes(), Base64.NO_WRAP);
    }
}
