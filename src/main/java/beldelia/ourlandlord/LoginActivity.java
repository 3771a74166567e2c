/*
 * Signs a user in against a remote API, with an optional one-time-password step. The sign-in
 * button runs UserLoginTask in LOGIN mode; if the reply carries an auto_token, the OTP panel
 * replaces the login form, and the Verify and Resend buttons run the same task in VERIFY_OTP or
 * RESEND_OTP mode, sending that token back. A reply without a token stores the client credentials
 * through insert_client, then UserFetchAsyncTask authenticates, fetches the user and opens the
 * main menu. TASK_MODE and AUTO_TOKEN are activity fields shared by the click handlers and the
 * background task, so the mode must be set before each task starts.
 */
package beldelia.ourlandlord;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.error.ANError;
import com.google.gson.Gson;

import common.Common;

import database.models.Client;
import database.models.Settings;
import database.models.User;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    Button mEmailSignInButton, btnVerify, btnResend, btnCancel;
    CountDownTimer countDownTimer;
    User user;
    private Client client;
    private EditText txtOTP, mEmailView, mPasswordView;
    private ImageView imglogo;
    private View mProgressView;
    private View mLoginFormView;
    private MyApplication myapplication;
    private TextView lblForgotPassword, lblOTPInfo;
    /**
     * These two panels swap visibility: login_inner_layout sits in the login form, and otp_layout
     * is shown only while an OTP is awaited.
     */
    private LinearLayout login_inner_layout,otp_layout;
    /**
     * Holds the running login task; it is set when a task starts and reset to null when that task
     * finishes or is cancelled.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * One of "LOGIN", "VERIFY_OTP" or "RESEND_OTP", set just before each UserLoginTask starts. The
     * task reads it in the background step and again in onPostExecute, so both steps must see the
     * same value.
     */
    private String TASK_MODE = "";
    /**
     * Filled from a LOGIN or RESEND_OTP reply that carries auto_token and sent back by VERIFY_OTP
     * and RESEND_OTP requests; it starts empty and is kept across tasks.
     */
    private String AUTO_TOKEN = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        /**
         * Load Application level variables
         */
        myapplication = (MyApplication) getApplicationContext();

        /**
         * On entering into the Login App Check the Global common user_id Variable
         * If it's there then User is valid
         * Do not Allow to Login process
         */
        Common.user_id = Common.getUserID(getApplicationContext());
        // A stored user id above zero means a user is already signed in. PARENT_ID is filled with
        // that id only when it is empty, so an existing value is kept, and then the main menu
        // opens. There is no return here, so the rest of onCreate still wires up the views.
        if (Common.user_id > 0) {
            Settings settings = Settings.getInstance();
            settings.name = "PARENT_ID";
            settings.load(getApplicationContext());
            if (settings.value.isEmpty()) {
                settings.value = Common.cString(Common.user_id);
                settings.save(getApplicationContext());
            }
            callMainActivity();
        }

        client = Client.getInstance();
        login_inner_layout = findViewById(R.id.login_inner_layout);
        otp_layout = findViewById(R.id.layout_login_otp);
        lblOTPInfo = findViewById(R.id.layout_login_otp_info);
        btnResend = findViewById(R.id.login_btnResend);
        btnCancel = findViewById(R.id.btn_login_otp_cancel);
        btnVerify = findViewById(R.id.btn_login_otp_verify);
        txtOTP = findViewById(R.id.login_txtotp);

        // Set up the login form.
        mEmailView = findViewById(R.id.email);
        // Puts the field icons at the start position, with no top, end or bottom drawable.
        mEmailView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.username_logo, 0, 0, 0);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password_logo, 0, 0, 0);

        mEmailSignInButton = findViewById(R.id.login_btnLogin);
        lblForgotPassword = findViewById(R.id.login_lblForgotPassword);

        // The button starts disabled; CommonTextWatcher enables it once both fields pass its
        // check.
        enableObject(false, mEmailSignInButton);

        mEmailView.addTextChangedListener(new CommonTextWatcher(mEmailView));
        mPasswordView.addTextChangedListener(new CommonTextWatcher(mPasswordView));


        // Checks connectivity first, then requires a non-empty code. The typed code itself is read
        // later, inside the task's background step.
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!(((MyApplication) getApplicationContext()).isOnline())) {
                    showToast("No Internet Connection");
                } else {
                    if (!txtOTP.getText().toString().isEmpty()) {
                        attemptOTPLogin(false);
                    } else {
                        showToast("Empty OTP not allowed");
                    }
                }

            }
        });

        // Clears the old code, requests a new one and locks the button, which starts the 60-second
        // countdown.
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!(((MyApplication) getApplicationContext()).isOnline())) {
                    showToast("No Internet Connection");
                } else {
                    txtOTP.setText("");
                    attemptOTPLogin(true);
                    enableResend(false);
                }
            }
        });

        // Returns to the login form. enableResend(true) also cancels the countdown, so a later OTP
        // round starts with an enabled Resend button.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLoginFormView.setVisibility(View.VISIBLE);
                otp_layout.setVisibility(View.GONE);
                enableResend(true);
            }
        });

        // Opens MainActivity with ACTION_CALL set to FORGOTPASSWORD; FLAG_ACTIVITY_SINGLE_TOP
        // reuses that activity if it is already on top.
        lblForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.putExtra("ACTION_CALL", "FORGOTPASSWORD");
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myapplication.isOnline() == true) {
                    attemptLogin();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Failed_to_connect_Remote_Server_No_Internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Runs for 60000 ms and ticks every 1000 ms. Integer division truncates, so at 45999 ms
        // left the label reads "Resend in 45 Sec(s)". onFinish re-enables the button.
        countDownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                btnResend.setText("Resend in "+millisUntilFinished / 1000+" Sec(s)");
            }

            public void onFinish() {
                enableResend(true);
            }
        };

        // The click handlers read mLoginFormView only when clicked, after onCreate has ended, so
        // assigning it here is early enough.
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        // Focus goes to the button instead of the email field; onStart repeats this each time the
        // activity becomes visible.
        mEmailSignInButton.requestFocus();

        imglogo = findViewById(R.id.login_imglogo);
        // The logo is chosen by the app_name string resource, compared ignoring case. Each branch
        // sets a background and a size in pixels, and requestLayout applies the new size. A name
        // that matches no branch keeps the layout's own logo and size.
        String appname = getResources().getString(R.string.app_name);

        if (appname.equalsIgnoreCase("Acme Owners")) {
            imglogo.setBackgroundResource(R.drawable.logo);
            imglogo.getLayoutParams().height = 250;
            imglogo.getLayoutParams().width = 70;
            imglogo.requestLayout();

        } else if (appname.equalsIgnoreCase("Birch Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 170;
            imglogo.getLayoutParams().width = 619;
            imglogo.requestLayout();

        } else if (appname.equalsIgnoreCase("Cedar Realty")) {
            imglogo.setBackgroundResource(R.mipmap.logo);
            imglogo.getLayoutParams().height = 200;
            imglogo.getLayoutParams().width = 200;
            imglogo.requestLayout();

        } else if (appname.equalsIgnoreCase("Delta Realty")) {
            // This branch changes only the size and keeps whatever background the layout gives the
            // image.
            imglogo.getLayoutParams().height = 170;
            imglogo.getLayoutParams().width = 619;
            imglogo.requestLayout();

        } else if (appname.equalsIgnoreCase("Elm Realty") || appname.equalsIgnoreCase("Fir Realty") || appname.equalsIgnoreCase("Grove Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 170;
            imglogo.getLayoutParams().width = 619;
            imglogo.requestLayout();

        } else if (appname.equalsIgnoreCase("Harbor Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 287;
            imglogo.getLayoutParams().width = 733;
            imglogo.requestLayout();

        } else if (appname.equalsIgnoreCase("Iris Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 417;
            imglogo.getLayoutParams().width = 562;
            imglogo.requestLayout();

        }else if (appname.equalsIgnoreCase("Juniper Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 284;
            imglogo.getLayoutParams().width = 700;
            imglogo.requestLayout();

        }else if (appname.equalsIgnoreCase("Kestrel Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 220;
            imglogo.getLayoutParams().width = 450;
            imglogo.requestLayout();
        }else if (appname.equalsIgnoreCase("Larch Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 198;
            imglogo.getLayoutParams().width = 600;
            imglogo.requestLayout();
        }else if (appname.equalsIgnoreCase("Maple Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 220;
            imglogo.getLayoutParams().width = 450;
            imglogo.requestLayout();
        }else if (appname.equalsIgnoreCase("Nova Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 231;
            imglogo.getLayoutParams().width = 700;
            imglogo.requestLayout();
        }else if (appname.equalsIgnoreCase("Oak Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().height = 198;
            imglogo.getLayoutParams().width = 600;
            imglogo.requestLayout();
        }else if (appname.equalsIgnoreCase("Pine Realty")) {
            imglogo.setBackgroundResource(R.drawable.login_logo);
            imglogo.getLayoutParams().width = 955;
            imglogo.getLayoutParams().height = 200;
            imglogo.requestLayout();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mEmailView.clearFocus();
        mEmailSignInButton.requestFocus();
    }

    /**
     * true restores full opacity, cancels the countdown, resets the label and enables the button;
     * false disables the button, dims it to 0.7 and starts the countdown. The timer's onFinish
     * calls this with true.
     */
    private void enableResend(boolean status){
        if(status){
            btnResend.setAlpha(1f);
            countDownTimer.cancel();
            btnResend.setText("Resend OTP");
            btnResend.setEnabled(true);
        }else{
            btnResend.setEnabled(false);
            btnResend.setAlpha(0.7f);
            countDownTimer.start();
        }
    }

    /**
     * Hides both panels and shows progress while the request runs. mode true means resend and
     * false means verify. The email and password are empty because these requests send the OTP and
     * token instead.
     */
    private void attemptOTPLogin(boolean mode) {

        showProgress(true);
        mLoginFormView.setVisibility(View.GONE);
        otp_layout.setVisibility(View.GONE);
        if(mode) {
            TASK_MODE = "RESEND_OTP";
        }else{
            TASK_MODE = "VERIFY_OTP";
        }
        mAuthTask = new UserLoginTask("", "");
        mAuthTask.execute((Void) null);
    }

    /**
     * Checks only that both fields are non-empty. The trim and "@" checks live in the watcher that
     * enables the button, and the text is sent untrimmed.
     */
    private void attemptLogin() {
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            showProgress(true);
            mLoginFormView.setVisibility(View.GONE);
            TASK_MODE = "LOGIN";
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute((Void) null);
        } else {
            showToast("Empty Email/Phone or Password not allowed");
        }
    }

    /**
     * True for any string containing '@'. For example, "a@b" passes and "12345" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a long toast 50 px above the bottom edge, using the login_toast layout instead of the
     * default view.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.login_toast, null);
        ((TextView) layout.findViewById(R.id.LoginToast_lblMessage)).setText(message);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Opens MainActivity with ACTION_CALL set to MAINMENU, reusing it if it is already on top.
     */
    private void callMainActivity() {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("ACTION_CALL", "MAINMENU");
        startActivity(i);
    }


    /**
     * Keeps alpha, enabled and clickable in step; a disabled button is drawn at half opacity.
     */
    public void enableObject(boolean mode, Button obj) {
        obj.setAlpha(mode ? 1f : .5f);
        obj.setEnabled(mode);
        obj.setClickable(mode);
    }


    /**
     * Writes id, client_id and client_secret through the client's content provider and logs the
     * user id. It then stores that id as PARENT_ID, overwriting any earlier value, unlike
     * onCreate, which fills PARENT_ID only when it is empty. UserLoginTask calls this from its
     * background step.
     */
    private void insert_client(Client this_client) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", this_client.id);
        contentValues.put("client_id", this_client.client_id);
        contentValues.put("client_secret", this_client.client_secret);
        Common.appendConsolidateLogFile(" ==============User Login ================\n",true);
        Common.appendConsolidateLogFile(" Login USER_ID:" + this_client.id + "\n");
        Common.appendConsolidateLogFile(" ==========================================\n",true);
        this.getContentResolver().insert(this_client.CONTENT_URI(), contentValues);
        Settings settings = Settings.getInstance();
        settings.name = "PARENT_ID";
        settings.load(getApplicationContext());
        settings.value = Common.cString(this_client.id);
        settings.save(getApplicationContext());
    }

    /**
     * One watcher is attached to each field and keeps the view it watches. Both branches apply the
     * same rule: the button is enabled only when the trimmed email and password are non-empty and
     * the email contains '@'. For example, "a@b" with a password of "  " trims to empty and leaves
     * the button disabled.
     */
    private class CommonTextWatcher implements TextWatcher {
        private View view;

        private CommonTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable editable) {
            String email = mEmailView.getText().toString().trim();
            String password = mPasswordView.getText().toString().trim();
            switch (view.getId()) {
                case R.id.email:
                    if (email.length() > 0 && password.length() > 0 && isEmailValid(email)) {
                        enableObject(true, mEmailSignInButton);
                    } else {
                        enableObject(false, mEmailSignInButton);
                    }
                    break;
                case R.id.password:
                    if (password.length() > 0 && email.length() > 0 && isEmailValid(email)) {
                        enableObject(true, mEmailSignInButton);
                    } else {
                        enableObject(false, mEmailSignInButton);
                    }
                    break;
            }
        }

        /**
         * Required by TextWatcher; only the after-change callback does any work.
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Runs after a login that needs no OTP. It loads the stored client, authenticates it when it
     * is empty or invalid, and otherwise reuses the stored access token. It then fetches the user,
     * and on success it opens the main menu.
     */
    public class UserFetchAsyncTask extends AsyncTask<Void, Void, Boolean> {
        public static final int LIMIT = 1000;
        private static final String TAG = "Login";
        private String errorMessage;
        /**
         * This field shadows the activity's client field; it holds the stored client that
         * Common.client returns.
         */
        private Client client;
        private Context context;

        UserFetchAsyncTask(Context myContext) {

            this.context = myContext;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = true;
            client = Common.client(context);
            // An empty or invalid stored client is re-authenticated; otherwise its saved access
            // token is placed in Common.access_token.
            if (client.isEmpty() || client.isValid() == false) {
                try {
                    Common.authenticate(context, client);
                } catch (Exception e) {
                    success = false;
                    errorMessage = e.getMessage();
                }
            } else {
                Common.access_token = client.access_token;
            }

            // The fetch runs even when authentication failed. A failure here replaces any earlier
            // errorMessage.
            try {
                Common.userFetch(context, client);
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
            Log.d(TAG, " Success: " + success.toString());

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showProgress(false);
            if (success) {
                callMainActivity();
            } else {
                mLoginFormView.setVisibility(View.VISIBLE);
                mPasswordView.setError(errorMessage);
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Sends one of three requests, chosen by TASK_MODE: login, OTP verify or OTP resend. Its
     * fields carry the outcome from the background step to onPostExecute.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "Login";
        private final String mEmail;
        private final String mPassword;
        /**
         * Set only in LOGIN or RESEND_OTP mode when the reply carries auto_token. It stays false
         * after a VERIFY_OTP reply, so a successful verify takes the credential-storing path.
         */
        boolean TFA = false;
        String OTP_INFO = "";
        private String errorMessage;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            URL url = null;
            Map<String, String> params_user = new HashMap<>();
            // registerAPI is the default endpoint used for LOGIN; the OTP modes replace it with
            // their own.
            String api_post_user = ApiEndPoint.url("registerAPI");
            if (TASK_MODE.equals("LOGIN")) {
                params_user.put("username", mEmail);
                params_user.put("password", mPassword);
                // Tells the server this client can handle an OTP step.
                params_user.put("accept_otp", "1");
            }else if(TASK_MODE.equals("VERIFY_OTP")) {
                api_post_user = ApiEndPoint.url("verifyOTP");
                params_user.put("otp_code", txtOTP.getText().toString());
                params_user.put("auto_token", AUTO_TOKEN);
            }else if(TASK_MODE.equals("RESEND_OTP")){
                api_post_user = ApiEndPoint.url("resendOTP");
                params_user.put("auto_token", AUTO_TOKEN);
            }

            // Added in every mode, in the form "<app name> Android::<device info>".
            params_user.put("app_type", getResources().getString(R.string.app_name) + " Android::" + Common.getDeviceInfo(getApplicationContext()));

            Gson gson = new Gson();
            // All parameters are serialized as one JSON string and sent as the form field "data".
            String api_postdata = gson.toJson(params_user);

            try {
                url = new URL(api_post_user);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // The Authorization header value is derived from the request URL by
            // ApiEndPoint.autorizeToken.
            String gen_token = ApiEndPoint.autorizeToken(url);

            // executeForJSONObject is the library's synchronous call, so the request blocks this
            // background thread until the reply arrives.
            ANResponse response = AndroidNetworking.post(url.toString())
                    .addHeaders("Authorization", gen_token)
                    .addBodyParameter("data", api_postdata)
                    .build().executeForJSONObject();
            Boolean success = true;
            if (response.isSuccess()) {
                JSONObject obj = (JSONObject) response.getResult();
                String action = "";
                Log.d(TAG, "response : " + obj.optString("result"));

                try {
                    action = obj.getString("result");
                    // A result of "FAIL" carries its message as a string in data; any other result
                    // carries an object in data.
                    if (action.equals("FAIL")) {
                        success = false;
                        errorMessage = obj.getString("data");
                    } else {
                        JSONObject obj_data = obj.getJSONObject("data");

                        // An auto_token in the reply means the server asks for an OTP step
                        if(TASK_MODE.equals("LOGIN") || TASK_MODE.equals("RESEND_OTP")) {
                            if (obj_data.has("auto_token")) {
                                TFA = true;
                            }
                        }

                        if (TFA) {
                            // The token is kept for the verify and resend requests, and otp_info
                            // is the text shown on the OTP panel.
                            AUTO_TOKEN = obj_data.get("auto_token").toString();
                            if (obj_data.has("otp_info")) {
                                OTP_INFO = obj_data.get("otp_info").toString();
                            }
                        } else {
                            // Binds the reply into the shared client, then replaces any stored row
                            // with the same client_id. One existing row means a delete through the
                            // provider's "execute" call followed by an insert; no row or a null
                            // cursor means a plain insert.
                            client.bind(obj_data);
                            Cursor data = client.clientId(getApplicationContext(), client.client_id);
                            if (data != null) {
                                if (data.getCount() > 0) {
                                    String sql = " delete from " + client.TABLE_NAME() + " where client_id=" + Common.tosql(client.client_id);
                                    getApplicationContext().getContentResolver().call(client.CONTENT_URI(), "execute", sql, null);
                                    insert_client(client);

                                } else {
                                    insert_client(client);
                                }
                                data.close();
                            } else {
                                insert_client(client);
                            }
                        }

                    }
                } catch (JSONException e) {
                    success = false;
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                } catch (Exception e) {
                    success = false;
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }

            } else {

                // Maps network errors to messages. Connect and DNS failures get a fixed text, and
                // a reply that starts with an HTML doctype and cannot be parsed as JSON means not
                // authorized. Anything else shows the raw message. The message is lowercased so
                // the matches ignore case.
                success = false;
                ANError error = response.getError();
                String err_msg = Common.cString(error.getMessage()).toLowerCase();
                if (err_msg.contains("failed to connect") || err_msg.contains("unable to resolve host")) {
                    errorMessage = "Failed to connect Remote Server (or) No Internet connection";
                } else if (err_msg.contains("org.json.jsonexception: value <!doctype of type java.lang.string cannot be converted to jsonobject")) {
                    errorMessage = "You are not authorized to login";
                } else {
                    errorMessage = error.getMessage();
                }
            }
            Log.d(TAG, " Success: " + success.toString());
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;

            // TFA is checked before success, so the OTP panel shows whenever the reply asked for
            // an OTP step, and a resend confirms it with a toast.
            if(TFA){
                showProgress(false);
                mLoginFormView.setVisibility(View.GONE);
                otp_layout.setVisibility(View.VISIBLE);

                if(TASK_MODE.equals("RESEND_OTP")){
                    showToast("Resend OTP triggered successfully!");
                }
                lblOTPInfo.setText(OTP_INFO);
            } else if (success && !TFA) {
                // Marks the user as logged in. The progress view stays visible until
                // UserFetchAsyncTask finishes and hides it.
                Common.setSharedValues(getApplicationContext(), Common.IS_LOGIN_SHARED, "1");

                mLoginFormView.setVisibility(View.GONE);
                UserFetchAsyncTask task = new UserFetchAsyncTask(getApplicationContext());
                task.execute((Void) null);
            } else {
                showProgress(false);

                showToast(errorMessage);
                // After a failed login or resend, the login form returns. After a failed verify,
                // the OTP panel stays so the code can be typed again.
                if(TASK_MODE.equals("RESEND_OTP") || TASK_MODE.equals("LOGIN")) {

                    mLoginFormView.setVisibility(View.VISIBLE);
                    otp_layout.setVisibility(View.GONE);
                }else if(TASK_MODE.equals("VERIFY_OTP")){
                    mLoginFormView.setVisibility(View.GONE);
                    otp_layout.setVisibility(View.VISIBLE);

                }

            }
        }

        @Override
        protected void onCancelled() {
            // Clears the task reference and hides progress, leaving both panels in their current
            // state.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
