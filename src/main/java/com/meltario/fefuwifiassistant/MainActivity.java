/*
 * Lets the user enter and save the Wi-Fi login. On creation the form is filled from the
 * AuthService.PREFS_LOGIN preferences, and Save writes the fields back and starts AuthService.
 */
package com.meltario.fefuwifiassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class MainActivity extends Activity
{
    EditText loginField;
    EditText passwordField;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loginField = findViewById(R.id.login);
        passwordField = findViewById(R.id.password);

        // Missing keys fall back to empty strings, so a first launch shows empty fields.
        final SharedPreferences settings = getSharedPreferences(AuthService.PREFS_LOGIN, Context.MODE_PRIVATE);
        loginField.setText(settings.getString("username", ""));
        passwordField.setText(settings.getString("password", ""));

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("username", loginField.getText().toString());
                editor.putString("password", passwordField.getText().toString());
                // Cleared on every save, so a flag left by an earlier refused login does not
                // outlast newly entered credentials.
                editor.putBoolean("wrongdata", false);
                editor.apply();
                // Started only after apply(), whose in-memory update is immediate, so the service
                // sees the values just saved.
                startService(new Intent(MainActivity.this, AuthService.class));
            }
        });
    }
}
