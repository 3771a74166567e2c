/*
 * Hosts the signed-in landlord web portal inside a WebView, with a navigation drawer, a toolbar
 * profile strip and pull-to-refresh. The intent extra ACTION_CALL picks the start page.
 * FetchAccessTokenAsyncTask makes sure a bearer token exists and then loads the home or profile
 * URL with that token as a header. MyWebClient sends navigations either back into the view, to the
 * dialer, mail or an external browser, or to a restart of the activity. UserFetchAsyncTask
 * refreshes the stored user, and loadUser paints the header and the switch-account spinner from
 * it; a spinner pick runs SwitchUserAsyncTask, which swaps the stored client and reloads in place.
 * File chooser, downloads, a version check against a remote JSON file, and network and logout
 * broadcasts from elsewhere in the app are also handled here.
 */
package beldelia.ourlandlord;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import common.Common;

import database.DataBaseHelper;
import database.models.Client;
import database.models.Settings;
import database.models.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for drawer menu picks and for the swipe-to-refresh gesture on the same instance, so both
 * callbacks share the WebView and the last URL held in strurl.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "MainActivity";

    private TextView txtusername,txtuseremail,toolbar_lbluser;
    private Receiver receiver = null;
    private WebView myWebView;
    private ProgressBar progressBarCenter,progressBarTop;
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    /**
     * strurl holds the last URL the WebView navigated to or was told to load, and is reused by
     * refresh; action is the ACTION_CALL extra, with null turned into a string by Common.cString
     * so equals() below never sees null.
     */
    private String strurl="",action="";
    private RelativeLayout layoutInternetConnection,layoutprogressBarCenter;
    private LinearLayout layoutProfile;
    MyApplication myapplication;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private ImageView imguser,toolbar_imageuser;
    private NavigationView navigationView;
    private TextView lblMyProfile,lblHome,toolbar_lblclose;

    /**
     * file_message is the single-Uri callback used only on pre-Lollipop devices and file_path is
     * the array callback from onShowFileChooser; onActivityResult must call whichever is pending,
     * or the page's file input stays blocked.
     */
    private ValueCallback<Uri> file_message;
    private ValueCallback<Uri[]> file_path;
    /**
     * Absolute path of the temp photo file created for the camera intent, read back in
     * onActivityResult when the result intent carries no data.
     */
    private String cameraFilePath;

    @SuppressLint("JavaScriptInterface")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Marks the session as logged in before anything else; doLogout sets the same shared value
        // back to "0".
        Common.setSharedValues(getApplicationContext(),Common.IS_LOGIN_SHARED,"1");
        action = Common.cString(getIntent().getStringExtra("ACTION_CALL"));

        myapplication = (MyApplication) getApplicationContext();

        swipeRefreshLayout = findViewById(R.id.main_swipe);

        toolbar_imageuser      = findViewById(R.id.toolbar_imageuser);
        toolbar_lbluser      = findViewById(R.id.toolbar_lbluser);
        toolbar_lblclose     = findViewById(R.id.toolbar_lblclose);

        myWebView            = findViewById(R.id.webViewLandlord);
        progressBarCenter   = findViewById(R.id.progressBarCenter);
        progressBarTop      = findViewById(R.id.progressBarTop);
        layoutInternetConnection = findViewById(R.id.main_internetConnection);
        layoutprogressBarCenter    = findViewById(R.id.layoutprogressBarCenter);

        toolbar         = findViewById(R.id.toolbar);
        drawer          = findViewById(R.id.drawer_layout);
        navigationView  = findViewById(R.id.nav_view);

        View header     = navigationView.getHeaderView(0);
        imguser         = header.findViewById(R.id.drawer_imguser);
        txtusername     = header.findViewById(R.id.drawer_txtusername);
        txtuseremail    = header.findViewById(R.id.drawer_txtuseremail);
        layoutProfile   = findViewById(R.id.toolbar_layoutProfile);
        lblMyProfile    = findViewById(R.id.toolbar_lblMyProfile);
        lblHome         = findViewById(R.id.toolbar_lblHome);
        // The spinner is looked up in the drawer header, not the activity layout, so it must come
        // from header.findViewById like the other header views.
        spinnerUser     = header.findViewById(R.id.drawer_spinnerUser);
        setSupportActionBar(toolbar);

        Common.showActionBar(getSupportActionBar(),this);

        navigationView.setNavigationItemSelectedListener(this);
        // getEnvironment currently yields an empty string, so the first menu item reads just the
        // version label and number; a non-empty value would be appended in brackets.
        String env = getEnvironment();
        if(navigationView.getMenu().getItem(0) != null ) {
            if(env.isEmpty()){
                navigationView.getMenu().getItem(0).setTitle(getString(R.string.Version) + " 1.0.16");
            }else{
                navigationView.getMenu().getItem(0).setTitle(getString(R.string.Version) + " 1.0.16 ( "+env+" ) ");
            }
        }
        swipeRefreshLayout.setOnRefreshListener(this);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // The toggle wires the drawer to the toolbar; syncState installs the navigation icon that
        // the posted runnable below then removes.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Only sets the initial offline banner; later changes arrive through Receiver as
        // NETWORK_CONNECTION_FOUND / NOT_FOUND broadcasts.
        if(myapplication.isOnline()){
            layoutInternetConnection.setVisibility(View.GONE);
        }else{
            layoutInternetConnection.setVisibility(View.VISIBLE);
        }

        toolbar_lbluser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(navigationView);
            }
        });

        toolbar_imageuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(navigationView);
            }
        });

        // Posted so it runs after the toggle's syncState has set the hamburger icon; doing it
        // inline could be overwritten, leaving the icon visible. The drawer is opened from the
        // user name and picture instead.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setNavigationIcon(null);
            }
        });


        loadUser();
        // Must pair with unregisterReceiver in onDestroy, which assumes receiver was set here.
        registerReceiver();
        myWebView.setPadding(0, 0, 0, 0);
        // Scale 1 together with overview mode and a wide viewport makes pages fit the screen width
        // rather than open zoomed in.
        myWebView.setInitialScale(1);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        // Kept hidden until MyWebClient.onPageFinished shows it, so the first visible frame is a
        // loaded page behind the centre spinner.
        myWebView.setVisibility(View.GONE);
        myWebView.getSettings().setSaveFormData(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setDomStorageEnabled(true);

        // Lets http sub-resources load inside https pages; without it, newer WebView versions
        // block mixed content.
        myWebView .getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            myWebView .setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }



        myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Sends a fixed mobile browser user agent instead of the WebView default, so the server
        // sees the same string on every device.
        myWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 9; Google Nexus 9 Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");

        // Pull-to-refresh is only enabled when the page is scrolled to the top; otherwise a
        // downward swipe inside a scrolled page would trigger a reload instead of scrolling up.
        myWebView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (myWebView.getScrollY() == 0) {
                    swipeRefreshLayout.setEnabled(true);
                }
                else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        MyWebClient myWebClient = new MyWebClient();
        myWebView.setWebViewClient(myWebClient);
        myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Registers a second MyWebClient instance as a JavaScript object named MyWebClient; on API
        // 17 and later only methods annotated with @JavascriptInterface are reachable from page
        // scripts.
        myWebView.addJavascriptInterface(new MyWebClient(), "MyWebClient");

        toolbar_lblclose.setVisibility(View.GONE);
        toolbar_imageuser.setVisibility(View.VISIBLE);
        toolbar_lbluser.setVisibility(View.VISIBLE);

        layoutprogressBarCenter.setVisibility(View.VISIBLE);
        layoutProfile.setVisibility(View.VISIBLE);

        // Fetches the push messaging token through Common; doLogout later reads FIREBASE_TOKEN
        // from shared values to deregister it.
        Common.fetchFBToken(getApplicationContext());

        // MAINMENU loads the home page with a bearer token; FORGOTPASSWORD loads the reset page
        // directly without a token and shows only a close label in the toolbar. Any other
        // ACTION_CALL value leaves the WebView unloaded until the user taps Home or pulls to
        // refresh.
        if(action.equals("MAINMENU")){
            fetchAccessToken("MAIN");
        }else if(action.equals("FORGOTPASSWORD")){
            strurl = ApiEndPoint.url("reset");
            checkInternetConnection(false);
            toolbar_lblclose.setVisibility(View.VISIBLE);

            layoutProfile.setVisibility(View.GONE);

            toolbar_imageuser.setVisibility(View.GONE);
            toolbar_lbluser.setVisibility(View.GONE);
        }

        // Closing leaves this screen and brings LoginActivity forward; SINGLE_TOP reuses an
        // existing login instance if it is already on top.
        toolbar_lblclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });


        // Hands file downloads to the system DownloadManager, sending along the WebView's cookie
        // for that URL and its user agent so session-protected files download with the same login.
        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                try {

                    String cookie = CookieManager.getInstance().getCookie(url);

                    // When storage or media permission is missing, only a permission request is
                    // made and the download is dropped; the user has to tap the link again after
                    // granting.
                    if (!check_permission(FILECHOOSER_REQUEST_CODE)) {
                        permission();
                    } else {

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimetype);
                        request.addRequestHeader("cookie", cookie);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription(getString(R.string.downloading));
                        String[]  dispositionParts = contentDisposition.split("=");
                        // With a disposition such as attachment; filename="report.pdf", splitting
                        // on '=' gives "\"report.pdf\"", and trimming then cutting the first and
                        // last character yields report.pdf. Without any '=', the name is guessed
                        // from the URL, disposition and MIME type.
                        String filename = dispositionParts.length > 1 ? dispositionParts[1].trim().substring(1,dispositionParts[1].trim().length()-1) : URLUtil.guessFileName(url, contentDisposition, mimetype);
                        request.setTitle(filename);
                        Log.d("MIMETYPE===",mimetype+" "+contentDisposition);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        }

                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                        Toast.makeText(getApplicationContext(), getString(R.string.downloading2), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        });

        // Supplies the file chooser for input type=file fields and drives both progress bars from
        // page load progress.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePath, final FileChooserParams fileChooserParams) {

                // Needs both the storage/media permissions and camera; returning false tells the
                // WebView no chooser was shown, so the page receives no files for this attempt.
                if (!check_permission(FILECHOOSER_REQUEST_CODE) || !check_permission(FILE_PERMISSION_REQUEST_CODE)) {
                    permission();
                    return false;
                }

                // Stored so onActivityResult can deliver the picked URIs; it must be answered
                // exactly once per chooser, including on cancel.
                file_path = filePath;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String file_name_video="";
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = create_image();
                        // The photo file's base name, without .jpg, is handed to create_video, so
                        // the photo and video targets share one name and differ only by extension.
                        // onActivityResult relies on this when it swaps .jpg for .mp4.
                        file_name_video = photoFile.getName().replace(".jpg","");
                        takePictureIntent.putExtra("PhotoPath", cameraFilePath);
                    } catch (IOException ex) {
                        Log.e(TAG, "Image file creation failed", ex);
                    }
                    if (photoFile != null) {
                        cameraFilePath = photoFile.getAbsolutePath();
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Common.fileUri(MainActivity.this, photoFile));
                    } else {
                        // A camera intent without an output file is dropped from the chooser
                        // rather than offered without EXTRA_OUTPUT.
                        takePictureIntent = null;
                    }
                }
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {

                    File videoFile = null;
                    try {
                        videoFile = create_video(file_name_video);
                    } catch (IOException ex) {
                        Log.e(TAG, "Video file creation failed", ex);
                    }
                    if (videoFile != null) {
                        takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Common.fileUri(MainActivity.this, videoFile));
                    } else {
                        takeVideoIntent = null;
                    }
                }
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType(FILE_TYPE);
                contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                Intent[] intentArray;
                // Only the capture intents that resolved and got an output file are offered next
                // to the document picker; when neither did, the chooser shows only the picker.
                if (takePictureIntent != null && takeVideoIntent != null) {
                    intentArray = new Intent[]{takePictureIntent, takeVideoIntent};
                } else if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else if (takeVideoIntent != null) {
                    intentArray = new Intent[]{takeVideoIntent};
                } else {
                    intentArray = new Intent[0];
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, FILECHOOSER_REQUEST_CODE);
                return true;
            }

            //progress bar on top
            public void onProgressChanged(WebView view, int progress) {
                progressBarTop.setVisibility(View.VISIBLE);
                layoutprogressBarCenter.setVisibility(View.VISIBLE);

                progressBarCenter.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);
                progressBarTop.getIndeterminateDrawable().setColorFilter(0xff8bc34a, android.graphics.PorterDuff.Mode.MULTIPLY);
                MainActivity.this.progressBarTop.setProgress(progress);
                if (progress == 100) {
                    progressBarTop.getIndeterminateDrawable().setColorFilter(0xff3f51b5, android.graphics.PorterDuff.Mode.MULTIPLY);
                    layoutprogressBarCenter.setVisibility(View.GONE);
                    progressBarTop.setVisibility(View.GONE);
                }
            }
        });

        // Home and My Profile both go through fetchAccessToken so every page switch uses a checked
        // or refreshed bearer token.
        lblHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarCenter.setVisibility(View.VISIBLE);
                fetchAccessToken("MAIN");
            }
        });

        lblMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarCenter.setVisibility(View.VISIBLE);
                fetchAccessToken("MYPROFILE");

            }
        });

        // Runs the daily update check and writes the device and user log on each creation of this
        // screen.
        CheckVersionAvailable();

        writeConsolidateLog();

        spinnerUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Setting the adapter in loadSwitchUserAccounts fires one selection of row 0 on
                // its own; this flag swallows that first callback so no switch starts on launch.
                if(boolFirstTime){
                    boolFirstTime = false;
                    return;
                }
                // The selected id comes from the MatrixCursor _id column; row 0 is the "Switch
                // Account" placeholder with id 0, so only real accounts with positive ids trigger
                // a switch.
                final int switch_user_id  = (int) spinnerUser.getSelectedItemId();

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawers();
                if (myapplication.isOnline()) {
                    if(switch_user_id > 0){
                        SwitchUserAsyncTask taskSwitchUser = new SwitchUserAsyncTask(getApplicationContext());
                        taskSwitchUser.switch_user_id = switch_user_id;
                        taskSwitchUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Writes a header block to the consolidated log with app name, user id, build and database
     * version, database size and device fields, then flushes it through
     * Common.writeConsolidateLog.
     */
    private void writeConsolidateLog(){

        DataBaseHelper db = new DataBaseHelper(getApplicationContext());

        String buildversion = "1.0.16";

        String dbversion = String.valueOf(db.getDatabaseVersion());

        String android_version = Common.getAndroidVersion(Build.VERSION.SDK_INT);
        String dbName=db.getDatabaseName();
        File filedb=getApplicationContext().getDatabasePath(dbName);
        // Integer division gives whole kilobytes, e.g. a 20,480-byte database file logs as 20 and
        // a 1,000-byte one as 0.
        Long length= filedb.length()/1024;

        StringBuffer devicedetail = new StringBuffer()
                .append("Model :"+ Build.MODEL +"  " )
                .append("Device: "+ Build.DEVICE +"  " )
                .append("Brand: "+ Build.BRAND +"   " )
                .append("Serial: "+ Build.SERIAL +"  " );
        Common.appendConsolidateLogFile("*************   Application Name:"+getApplicationContext().getResources().getString(R.string.app_name)+",User_Id:"+Common.getUserID(getApplicationContext())+",Build_version:"+buildversion+",DB_Version:"+dbversion+",DB_Size(Kb):"+length+",Android_Version:"+android_version+"  ************"+"\n");
        Common.appendConsolidateLogFile("************Device_Information:"+devicedetail+"  ***********"+"\n");

        Common.appendConsolidateLogFile(" ==============User Login ================"+"\n",true);
        Common.appendConsolidateLogFile(" Login USER_ID:"+Common.getUserID(getApplicationContext())+"\n") ;
        Common.appendConsolidateLogFile(" =========================================="+"\n",true);
        Common.writeConsolidateLog(getApplicationContext());
    }

    /**
     * Runs the remote version check at most about once a day after an update prompt: the saved
     * VERSION_UPDATE_DATE is compared with now, and the check runs only when at least one whole
     * day has passed or when no date is stored.
     */
    private void CheckVersionAvailable(){
        Settings settings  = Settings.getInstance();
        settings.name 		 = "VERSION_UPDATE_DATE";
        settings.load(getApplicationContext());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if(Common.cString(settings.value).isEmpty()){
            // With no stored date the check starts here; parsing the empty value below then fails,
            // leaving d1 null so getDaysDifference returns 0 and no second task starts.
            new VersionUpdateTask().execute(ApiEndPoint.url("version"));
        }
        //convert String to date object
        Date d1 = null,d2=null;
        try {
            d1 = dateFormat.parse(settings.value);
            d2 = dateFormat.parse(Common.getCurrentDateTime());

        } catch (Exception e) {
            e.printStackTrace();
        }

        Boolean dayOld=false;
        // e.g. a stored time of 2 days and 3 hours ago gives 2 and triggers a check, while 23
        // hours ago gives 0 and skips it.
        int days=getDaysDifference(d1,d2);

        if(days>0){
            dayOld=true;
        }
        if(dayOld && myapplication.isOnline() ){
            new VersionUpdateTask().execute(ApiEndPoint.url("version"));
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void permission() {
        List<String> permission = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.CAMERA);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.POST_NOTIFICATIONS);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.READ_MEDIA_IMAGES);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.READ_MEDIA_VIDEO);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.READ_MEDIA_AUDIO);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        // Requesting with an empty array is skipped, so nothing is shown when everything is
        // already granted.
        if (!permission.isEmpty()) {
            ActivityCompat.requestPermissions(this, permission.toArray(new String[permission.size()]), FILE_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Creates an empty .jpg in Common.FILES_PATH for the camera to write into; createTempFile adds
     * a unique random part after the prefix, so repeated calls in the same second do not collide.
     */
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String new_name = "file_" + file_name+"_";
        File sd_directory = new File(Common.FILES_PATH);
        return File.createTempFile(new_name, ".jpg", sd_directory);
    }

    /**
     * With a non-empty fn, creates or reuses fn.mp4 next to the photo file; createNewFile returns
     * false without error if the file already exists, and the File is returned either way. With an
     * empty fn, falls back to a fresh temp .mp4.
     */
    private File create_video(String fn) throws IOException {
        @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String new_name = "file_" + file_name + "_";
        if (!fn.isEmpty()) {
            File mFile = new File(Common.FILES_PATH , fn+".mp4");
            mFile.createNewFile();
            return mFile;
        }

        File sd_directory = new File(Common.FILES_PATH);
        return File.createTempFile(new_name, ".mp4", sd_directory);
    }



    // check and access app for permission
    @TargetApi(Build.VERSION_CODES.M)
    public boolean check_permission(int permission) {
        switch (permission) {
            case FILECHOOSER_REQUEST_CODE:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;

                }

                return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            case FILE_PERMISSION_REQUEST_CODE:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            default:
                return false;
        }
    }

    // Storage Permission
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permission, int[] grant) {
        switch (requestCode) {
            case FILECHOOSER_REQUEST_CODE:
                if (grant.length > 0) {
                    int PermissionGranted = grant[0];
                }
                break;
        }
    }


    /**
     * When online, refreshes the stored user in the background and then either goes through the
     * Home label (token-checked home load) or loads strurl directly. tel: and mailto: URLs are not
     * loaded, because the WebView cannot render them. When offline, any load is stopped and the
     * centre spinner hidden.
     */
    private void checkInternetConnection(Boolean home)
    {
        if (myapplication.isOnline()) {
            new UserFetchAsyncTask(getApplicationContext()).execute((Void) null);
            if(home){
                lblHome.callOnClick();
            }else{
                if (strurl.startsWith("tel:") || strurl.startsWith("mailto:")) {
                    layoutprogressBarCenter.setVisibility(View.GONE);
                    myWebView.stopLoading();
                }else{
                    myWebView.loadUrl(strurl);
                    layoutprogressBarCenter.setVisibility(View.VISIBLE);
                }
            }
        }else{
            myWebView.stopLoading();
            layoutprogressBarCenter.setVisibility(View.GONE);
        }
    }

    /**
     * The action string ("MAIN" or anything else for the profile) is passed on to
     * FetchAccessTokenAsyncTask, which picks the URL after the token is ready. When offline, only
     * the spinner is hidden.
     */
    private void fetchAccessToken(String action){
        if (myapplication.isOnline()) {
            layoutprogressBarCenter.setVisibility(View.VISIBLE);
            FetchAccessTokenAsyncTask task = new FetchAccessTokenAsyncTask(this,action);
            task.execute((Void) null);
        }else{
            layoutprogressBarCenter.setVisibility(View.GONE);
        }

    }

    @Override
    public void onRefresh() {

        // The 100 ms delay lets the refresh indicator appear before it is cleared. An empty strurl
        // (nothing loaded yet) goes through the token fetch for the home page; otherwise the last
        // URL is reloaded. checkInternetConnection(false) then starts a user refresh and issues
        // its own load of strurl for non tel/mailto URLs.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
                if (strurl.isEmpty()) {
                    fetchAccessToken("MAIN");
                }else{
                    myWebView.loadUrl(strurl);
                }
                checkInternetConnection(false);
            }
        }, 100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the WebView back/forward list into the bundle so onRestoreInstanceState can
        // rebuild history after the activity is recreated.
        myWebView.saveState(outState);

    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        myWebView.restoreState(savedInstanceState);

    }


    /**
     *
     *  Get User data and Display
     */
    private void loadUser(){
        try {
            Cursor cursor = User.getInstance().load(getApplicationContext(),Common.getUserID(getApplicationContext()));
            if(cursor != null){
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    String userimage_url = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow("profile_picture")));
                    String name = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    String lastname = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow("lastname")));
                    if(!"".equals(lastname))
                        name = name + " " + lastname;
                    String email = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow("email")));
                    String switch_user_accounts = Common.cString(cursor.getString(cursor.getColumnIndexOrThrow("switch_user_accounts")));

                    txtusername.setText(name);
                    toolbar_lbluser.setText(name);
                    txtuseremail.setText(email);
                    Log.d("userimage_url:",userimage_url);

                    Common.downloadImagePicasso(getApplicationContext(),myapplication, imguser,userimage_url);
                    Common.downloadImagePicasso(getApplicationContext(),myapplication, toolbar_imageuser,userimage_url);
                    // switch_user_accounts is a JSON array string; an empty string hides the
                    // spinner.
                    loadSwitchUserAccounts(switch_user_accounts);
                }
                cursor.close();
            }
        }catch(Exception ex)
        {
            Log.d("Load User Exception:", ex.getMessage());
        }
    }

    Boolean boolFirstTime = true;
    private Spinner spinnerUser;

    Map<String,String> mapSwitchUser = new HashMap<>();
    /**
     * Rebuilds the switch-account spinner from a JSON array of objects, reading only their id and
     * name keys. A placeholder row with id 0 goes first, so the visible list is one longer than
     * the array. e.g. [{"id":"7","name":"B"}] yields rows (0,"Switch Account") and (7,"B").
     */
    private void loadSwitchUserAccounts(String switch_user_accounts){

        // Cleared on each call; the spinner entries themselves come only from the MatrixCursor
        // built below.
        mapSwitchUser.clear();

        if(switch_user_accounts.isEmpty()){
            spinnerUser.setVisibility(View.GONE);
            return;
        }else{
            spinnerUser.setVisibility(View.VISIBLE);
        }

        try {
            JSONArray jArray = new JSONArray(switch_user_accounts);
            // An empty array such as [] also hides the spinner, the same as an empty string.
            if (jArray.length() == 0) {
                spinnerUser.setVisibility(View.GONE);
                return;
            }
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "name"});
            matrixCursor.addRow(new String[]{"0", "Switch Account"});

            for (int i = 0; i < jArray.length(); i++) {
                Map<String,String> map = Common.jsonToMap(jArray.getString(i));
                String name = "";
                String id = "";
                for(Map.Entry<String,String> entry : map.entrySet()){
                    if(String.valueOf(entry.getKey()).equals("id")){
                        id = String.valueOf(entry.getValue());
                    }
                    if(String.valueOf(entry.getKey()).equals("name")){
                        name = String.valueOf(entry.getValue());
                    }
                }
                // An element lacking id or name gets an empty string; an empty _id would make the
                // adapter's item id lookup fail when that row is chosen.
                matrixCursor.addRow(new String[]{id, name});

            }

            SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_dropdown_item, matrixCursor, new String[]{"name"}, new int[]{android.R.id.text1}, 0);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerUser.setAdapter(dataAdapter);
            return;

        }catch(Exception e){

        }
    }

    /**
     *
     * Register Receiver for network change
     */

    private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("NETWORK_CONNECTION_FOUND");
        filter.addAction("NETWORK_CONNECTION_NOT_FOUND");
        filter.addAction("LOGOUT");
        receiver=new Receiver();
        registerReceiver(receiver, filter);
    }

    /**
     * Runs on the main thread, so it may touch the layouts directly; LOGOUT performs a full logout
     * to the login screen.
     */
    private class Receiver extends BroadcastReceiver      {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent intentReceiver) {
            action = intentReceiver.getAction();
            if(action.equals("NETWORK_CONNECTION_FOUND")) {
                layoutInternetConnection.setVisibility(View.GONE);
            }else if(action.equals("NETWORK_CONNECTION_NOT_FOUND")) {
                layoutInternetConnection.setVisibility(View.VISIBLE);
                layoutprogressBarCenter.setVisibility(View.GONE);

            }else if(action.equals("LOGOUT")) {
                doLogout(false);
            }
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
        else{
            super.onBackPressed();
        }

    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();

        if(id == R.id.drawer_logout)
        {
            doLogout(false);
        }else if(id == R.id.drawer_rateus){
            Common.redirectAppRating(getApplicationContext());
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Clears the stored user, marks the login flag "0", sends the push token to the server with a
     * "0" flag and removes it and the user id locally. With demo true (after an account switch) it
     * stays here and reloads through checkInternetConnection(true). With demo false it also
     * deletes PARENT_ID and all stored clients, opens LoginActivity and finishes.
     */
    private void doLogout(boolean demo){

        getContentResolver().delete(User.getInstance().CONTENT_URI(),null,null);

        Common.setSharedValues(getApplicationContext(),Common.IS_LOGIN_SHARED,"0");
        String firebasetoken =  Common.getSharedValues(getApplicationContext(), Common.FIREBASE_TOKEN);
        Common.writeFirebaseToken(getApplicationContext(),"0",firebasetoken);

        Common.removeSharedValues(getApplicationContext(),Common.FIREBASE_TOKEN);
        Common.removeUserID(getApplicationContext());
        Intent intent = new Intent(this,LoginActivity.class);

        if(demo){

            checkInternetConnection(demo);
        }else{
            Settings settings  = Settings.getInstance();
            settings.delete(getApplicationContext(),"PARENT_ID");

            getContentResolver().delete(Client.getInstance().CONTENT_URI(),null,null);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history while there is any; only when nothing is left does
        // the key fall through to onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }



    /**
     * Routes every link the page opens and toggles visibility; login and index pages are treated
     * as a lost session.
     */
    public class MyWebClient extends WebViewClient {

        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Login and index URLs skip the superclass call; when offline the load is stopped
            // immediately.
            if(myapplication.isOnline()){
                if (!url.contains("option=com_users&view=login") && !url.equals(ApiEndPoint.url("index"))) {
                    super.onPageStarted(view, url, favicon);
                }
            }else{
                view.stopLoading();
            }
        }


        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            // Every intercepted URL is remembered, so refresh and reconnect reload the page the
            // user last went to, even tel: or mailto: ones, which checkInternetConnection then
            // skips.
            strurl = url;
            Log.d("Url:",strurl);
            if(myapplication.isOnline()){
                if (url.startsWith("tel:")) {
                    // Start Phone Call:
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                }  else if (url.startsWith("mailto:")){
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                }else if (url.contains("option=com_users&view=login") || url.equals(ApiEndPoint.url("index"))) {

                    // Landing on the portal login or index means the web session ended, so the
                    // activity restarts with its original intent and ACTION_CALL, fetching a fresh
                    // token.
                    finish();
                    startActivity(getIntent());
                }else if (url.contains("task=actionform.printPDF")|| url.contains("&task=exportCSV")||url.contains("layout=list_pdf&pdf=1")||url.contains("ilink=")) {

                    Client client = Client.getInstance();
                    if(client.isEmpty() || !client.isValid()){
                        try {
                            Common.authenticate(getApplicationContext(),client);
                        } catch (Exception e) {
                        }
                    }
                    // Print, export and ilink URLs open in an external browser through the
                    // autologin endpoint: the stored access token is appended, and the original
                    // URL, Base64-encoded without line breaks, is passed as return so the browser
                    // session lands on the same page.
                    String openurl = ApiEndPoint.url("autologin")+client.access_token+"&return="+Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
                    Common.openBrowser(openurl);
                }else if (url.contains(".pdf")) {
                    view.getSettings().setBuiltInZoomControls(true);
                    view.getSettings().setDisplayZoomControls(true);
                    // PDF links are shown through an online document viewer with the URL
                    // percent-encoded as its url parameter, and zoom controls are turned on for
                    // that view.
                    view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
                }else if (url.contains("inapp://review")) {
                    Common.redirectAppRating(getApplicationContext());
                } else {
                    // Plain links are loaded manually; since the method always returns true, the
                    // WebView itself never follows a link without going through this chain.
                    view.loadUrl(url);
                }
            }else{
                view.stopLoading();
            }
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the pull-to-refresh spinner on every finish, including for the skipped login
            // and index URLs.
            swipeRefreshLayout.setRefreshing(false);
            if(myapplication.isOnline()){
                if (!url.contains("option=com_users&view=login") && !url.equals(ApiEndPoint.url("index"))) {
                    // First successful finish of a normal page makes the WebView visible,
                    // replacing the hidden state from onCreate.
                    myWebView.setVisibility(View.VISIBLE);

                    super.onPageFinished(view, url);

                }

            }else{
                view.stopLoading();
            }
        }
    }

    /**
     * FILECHOOSER_REQUEST_CODE (1) serves as the chooser activity request and the storage
     * permission group in check_permission; FILE_PERMISSION_REQUEST_CODE (2) tags the permission
     * request and the camera check.
     */
    private final static int FILECHOOSER_REQUEST_CODE = 1;
    private final static int FILE_PERMISSION_REQUEST_CODE = 2;
    static String FILE_TYPE = "*/*";
    /**
     * Enables reading several picked files from ClipData when the result has no single data URI.
     */
    static boolean ASWP_MULFILE = true;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));

            Uri[] results = null;
            if (resultCode == Activity.RESULT_CANCELED) {
                if (requestCode == FILECHOOSER_REQUEST_CODE) {
                    file_path.onReceiveValue(null);
                    return;
                }
            }

            if (resultCode == Activity.RESULT_OK) {

                if (requestCode == FILECHOOSER_REQUEST_CODE) {
                    if (null == file_path) {
                        return;
                    }
                    // No data and no ClipData means a camera app wrote to the EXTRA_OUTPUT file,
                    // so the result is taken from cameraFilePath.
                    if (intent == null || (intent.getData() == null && intent.getClipData() == null)) {
                        if (cameraFilePath != null) {

                            // If the .jpg is still empty, the video intent was used instead, and
                            // the shared base name points to the .mp4. e.g. file_x_123.jpg of
                            // length 0 becomes file_x_123.mp4.
                            if (cameraFilePath.endsWith(".jpg") && new File(cameraFilePath).length() == 0) {
                                cameraFilePath = cameraFilePath.replace(".jpg", ".mp4");
                            }
                            results = new Uri[]{Uri.parse("file:"+cameraFilePath)};
                        }
                    }else{
                        // A single pick arrives as the data string; multiple picks have no data
                        // string and are read item by item from ClipData.
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }else {
                            if (ASWP_MULFILE) {
                                if (intent.getClipData() != null) {
                                    final int numSelectedFiles = intent.getClipData().getItemCount();
                                    results = new Uri[numSelectedFiles];
                                    for (int i = 0; i < numSelectedFiles; i++) {
                                        results[i] = intent.getClipData().getItemAt(i).getUri();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Always answers the callback, with null when nothing was resolved, and clears it so
            // the next chooser can be shown.
            file_path.onReceiveValue(results);
            file_path = null;
        } else {
            if (requestCode == FILECHOOSER_REQUEST_CODE) {
                if (null == file_message)
                    return;
                // Legacy path: only a RESULT_OK intent's data URI is passed; anything else sends
                // null.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                file_message.onReceiveValue(result);
                file_message = null;
            }
        }

    }

    /**
     * Whole days between two dates, truncated toward zero; a null date returns 0. e.g. 36 hours
     * apart gives 129,600,000 ms / 86,400,000 = 1.
     */
    public static int getDaysDifference(Date fromDate,Date toDate)
    {
        if(fromDate==null||toDate==null)
            return 0;

        return (int)( (toDate.getTime() - fromDate.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Compares dotted numeric versions part by part as integers, returning -1, 0 or 1; a
     * non-numeric part throws NumberFormatException. e.g. 1.2 vs 1.10 compares 2 against 10 and
     * returns -1, and 1.1 vs 1.1.4 runs out of parts on the left and returns -1.
     */
    public int compareVersionNames(String v1, String v2) {
        String[] oldNumbers = v1.split("\\.");
        String[] newNumbers = v2.split("\\.");

        int i = 0;
        while (i < oldNumbers.length && i < newNumbers.length) {

            if (Integer.valueOf(oldNumbers[i]) < Integer.valueOf(newNumbers[i])) {
                return -1;
            }
            else if (Integer.valueOf(oldNumbers[i]) > Integer.valueOf(newNumbers[i])) {
                return 1;
            }
            i++;
        }//while loop ends here
//        if old version is 1.1 and new version is 1.1.4 then old version has less iteractions than new
        if (i < newNumbers.length && oldNumbers.length == i) {
            return -1;
        }
//        if old version is 1.1.4 and new version is 1.1 then new version has less iteractions than old
        if (i < oldNumbers.length && newNumbers.length == i) {
            return 1;
        }

        return 0;
    }

    /**
     * Downloads the version JSON on a background thread and, back on the main thread, prompts when
     * the installed version is older.
     */
    private class VersionUpdateTask extends AsyncTask<String, String, String> {
        String Response="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {


            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {

                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    Log.d("Response: ", "> " + line);

                }
                // Lines are joined without newlines, which is enough for JSON; on any I/O error
                // Response stays empty and onPostExecute fails parsing, so no prompt is shown.
                Response=buffer.toString();


            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return Response;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonResponse=new JSONObject(result);
                // The top-level object is keyed by this app's package name, and its value is
                // itself a JSON string that is parsed again.
                JSONObject jsonObject=new JSONObject(jsonResponse.getString(getApplicationContext().getPackageName()));

                PackageInfo pInfo = null;

                try {
                    pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String currentVersion= pInfo.versionName;
                responseversionName=jsonObject.getString("version");
                // The first and last characters of notes are cut. e.g. ["Fix A","Fix B"] becomes
                // "Fix A","Fix B", which showVerionUpdatePopup splits on commas.
                features=jsonObject.getString("notes").substring(1,(jsonObject.getString("notes").length()-1));
                Log.v("Versionname", String.valueOf(compareVersionNames(currentVersion,responseversionName)));
                // Only a newer remote version shows the popup and records the time, which makes
                // CheckVersionAvailable skip checks for the next day; an equal or older one stores
                // nothing, so the check repeats on each launch.
                if(compareVersionNames(currentVersion,responseversionName)==-1){
                    showVerionUpdatePopup();
                    Settings settings  = Settings.getInstance();
                    settings.name = "VERSION_UPDATE_DATE";
                    settings.value = Common.getCurrentDateTime();
                    settings.save(getApplicationContext());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Filled by VersionUpdateTask before showVerionUpdatePopup reads them.
     */
    String responseversionName="",features="";
    /**
     * Shows the update dialog; touches outside it don't dismiss it, only Update or Later does.
     */
    private void showVerionUpdatePopup(){
        View promptsView = View.inflate(this, R.layout.version_layout, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final AlertDialog alert = alertDialogBuilder.show();

        alert.setCanceledOnTouchOutside(false);
        TextView lblMessage = promptsView.findViewById(R.id.version_lblMessage);
        TextView lblUpdate = promptsView.findViewById(R.id.version_lblUpdate);
        TextView lblLater = promptsView.findViewById(R.id.version_lblLater);
        TextView features_txt = promptsView.findViewById(R.id.version_feature);

        String[] strarray=features.split(",");
        String message="";
        // Each comma-separated item loses its first and last character, e.g. "Fix A" becomes Fix
        // A, shown as a bullet line; items of one character or fewer are skipped.
        for(int i=0; i<strarray.length;i++) {
            if (strarray[i].length() > 1)
                message += "* " + strarray[i].substring(1,(strarray[i].length()-1))+"\n";
        }
        features_txt.setText(message);
        lblMessage.setText("A New version of "+getApplicationContext().getResources().getString(R.string.app_name)+" is available. Please update to version " +responseversionName+" for better performance");


        lblUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                alert.dismiss();
                final String appPackageName = getApplicationContext().getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // Tries the store app link first and, when no app handles it, opens the
                    // store's web page for the same package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        lblLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                alert.dismiss();

            }
        });
    }


    /**
     * Feeds the menu version label in onCreate; an empty result means no environment suffix.
     */
    private String getEnvironment(){
        return "";
    }

    /**
     * Asks the API to switch the session to another linked account. On success it replaces the
     * stored client row and calls doLogout(true), which clears the current user and reloads home
     * under the new client. On failure it shows an alert with the reason.
     */
    public class SwitchUserAsyncTask extends AsyncTask<String, Void, Boolean> {

        private Context _context;
        private String errorMessage;
        boolean _success = false;
       /**
        * Set by the spinner listener before execution; it is sent as the switch_user_id parameter.
        */
       private int switch_user_id = 0;

        public SwitchUserAsyncTask(Context context){
            _context    = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Client client  = Client.getInstance();


                String url 	= ApiEndPoint.url("apiMethodCall");
                Map<String, String> userData = new HashMap<>();
                userData.put("model","landlordapi");
                userData.put("method","switchUser");

                Settings settings  = Settings.getInstance();
                settings.name = "PARENT_ID";
                settings.load(getApplicationContext());
                // PARENT_ID identifies the account the switch starts from; Common.cint turns the
                // stored value into an int for the request.
                int parent_id = Common.cint(settings.value);

                userData.put("switch_user_id",String.valueOf(switch_user_id));
                userData.put("parent_id",String.valueOf(parent_id));

                Gson gson = new Gson();
                String data = gson.toJson(userData);

                ANRequest.MultiPartBuilder API = AndroidNetworking.upload(url);
                // The request is a multipart upload with a single data field holding the JSON map,
                // and the current client's access token is sent as a bearer header.
                API.addMultipartParameter("data",data);
                API.addHeaders("Authorization", "Bearer "+client.access_token);
                API.setPriority(Priority.HIGH);
                ANRequest request=API.build();
                JSONObject response = Common.parseResponse(request,_context);
                if(response != null){
                    if(response.has("success")){
                        if(response.get("success").equals("OK")){
                            if(response.has("data")){
                                // A success reply whose data is the literal [] means no matching
                                // account; otherwise data must be an object, and getJSONObject
                                // throws into the catch below if it is not.
                                if(response.getString("data").equals("[]")){
                                    errorMessage = "Invalid User..";
                                }else{
                                    JSONObject jo = response.getJSONObject("data");
                                    if(jo != null){
                                        // Deletes all stored clients before inserting the new one,
                                        // so exactly one client row remains after a switch.
                                        getContentResolver().delete(Client.getInstance().CONTENT_URI(),null,null);
                                        client.bind(jo);
                                        insert_client(client);
                                        _success = true;
                                    }else{
                                        errorMessage = "Invalid User.";
                                    }
                                }
                            }
                        }else if(response.has("data")){
                            errorMessage = response.get("data").toString();
                        }
                    }else{

                        _success = false;
                        if(response.has("data")){
                            errorMessage = response.get("data").toString();
                        }else if(response.has("error_description")){
                            errorMessage = response.get("error_description").toString();
                        }
                    }
                }else{
                    _success = false;
                    errorMessage = "Invalid User!";
                }

            } catch (Exception e) {
                e.printStackTrace();
                _success = false;
                errorMessage = e.getMessage();
            }
            return _success;
        }

        /**
         * Stores only id, client id and secret, not the access token, and logs the switched login
         * to the consolidated log.
         */
        private void insert_client(Client c)
        {
            ContentValues cv = new ContentValues();

            cv.put("id", c.id);
            cv.put("client_id", c.client_id);
            cv.put("client_secret", c.client_secret);

            Common.appendConsolidateLogFile(" ==============Switched User Login ================"+"\n",true);
            Common.appendConsolidateLogFile(" Login USER_ID:"+c.id+"\n");
            Common.appendConsolidateLogFile(" =========================================="+"\n",true);

            getContentResolver().insert(c.CONTENT_URI(), cv);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                doLogout(true);
            } else {
                // errorMessage stays null if the response had success not OK and no data field.
                Common.showAlert(MainActivity.this,"Error",errorMessage);
            }
        }
    }

    /**
     * Makes sure a valid access token exists before loading the home or profile page. type "MAIN"
     * (any case) picks home; any other value picks profile.
     */
    public class FetchAccessTokenAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private Client   client;
        private String type;

        FetchAccessTokenAsyncTask(Context c,String t){
            context = c;
            type = t;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            Boolean success = true;
            client = Common.client(context);
            // An empty or expired client triggers authentication through Common; a valid one just
            // publishes its token in Common.access_token for the header built later.
            if (client.isEmpty() || ! client.isValid()) {
                try {
                    Common.authenticate(context,client);
                }  catch (Exception e)  {
                    success = false;
                }
            }
            else {
                Common.access_token = client.access_token;
            }

            return success;

        }

        String _url = "";
        @Override
        protected void onPostExecute(final Boolean success) {

            if (myapplication.isOnline()) {
                if (type.equalsIgnoreCase("MAIN")) {
                    strurl = ApiEndPoint.url("LandlordHome");
                }else{
                    strurl = ApiEndPoint.url("LandlordProfile");
                }

                Map<String, String> userData = new HashMap<>();
                userData.put("app_web_version", "1");
                userData.put("app_web_bundle", context.getPackageName());
                Gson gson = new Gson();
                String data = gson.toJson(userData);
                // The data parameter is raw JSON holding app_web_version and app_web_bundle (the
                // package name), appended to the URL without URL-encoding.
                strurl = strurl+"?data="+data;

                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + Common.access_token);
                // The bearer token goes as a request header on this first load only; later link
                // loads through MyWebClient carry no such header.
                myWebView.loadUrl(strurl, headers);
            } else {
                progressBarCenter.setVisibility(View.GONE);
                myWebView.stopLoading();
            }
        }
    }

    /**
     * Refreshes the stored user record from the server in the background, authenticating first if
     * needed, and repaints the header through loadUser when this succeeds.
     */
    public class UserFetchAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "UserFetch";

        private Context context;
        private Client client;
        private String errorMessage;


        UserFetchAsyncTask(Context c) {
            context = c;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = true;

            client = Common.client(context);

            if (client.isEmpty() || ! client.isValid()) {
                try {
                    Common.authenticate(context,client);
                }  catch (Exception e)  {
                    errorMessage = e.getMessage();
                    success = false;
                }
            } else {
                Common.access_token = client.access_token;
            }

            // The user fetch is tried even when authentication failed, so errorMessage may be
            // overwritten by the second failure.
            try {
                Common.userFetch(context, client);
            }  catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                success = false;
            }

            Log.d(TAG," Success: "+success.toString());
            return success;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                loadUser();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }


}
