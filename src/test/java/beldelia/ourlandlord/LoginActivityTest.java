package beldelia.ourlandlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends PortalTestCase {

    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(LoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void signInButtonNeedsBothFieldsAndAnAt() {
        LoginActivity a = start();
        Button signIn = a.findViewById(R.id.login_btnLogin);
        assertFalse(signIn.isEnabled());
        type(a, "ann.example.com", "pw");
        assertFalse(signIn.isEnabled());
        type(a, "ann@example.com", " ");
        assertFalse(signIn.isEnabled());
        type(a, "ann@example.com", "pw");
        assertTrue(signIn.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_imglogo).getVisibility());
    }
}
