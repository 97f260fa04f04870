package org.valneno.tang300;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mirevik.protocal.UserPrivacyProtocolDialog;

/**
 * The gate to the main menu: until the privacy protocol has been agreed to (saved in the config
 * preferences) it shows the protocol, whose agree button lets the app go on.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        if (sp.getBoolean("privacy_agreed", false)) {
            goMain();
            return;
        }
        UserPrivacyProtocolDialog dialog = UserPrivacyProtocolDialog.newInstance(null);
        dialog.setListener(() -> {
            sp.edit().putBoolean("privacy_agreed", true).apply();
            goMain();
        });
        dialog.show(getSupportFragmentManager(), "privacy");
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
