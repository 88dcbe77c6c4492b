/*
 * Shows a launch screen for three seconds, then chooses the next screen from the locally stored
 * activation flag. If the app is not activated, it opens ActivationActivity. If it is activated,
 * it opens MainActivity at once and starts a background thread that posts the stored contact
 * number to an endpoint. A reply other than 200, or a 200 reply whose "is_used" is 0, clears
 * "is_activated", turns off SMS and WhatsApp sending in their own stores, and opens
 * ActivationActivity. getResponse reads the reply body in the 200 case.
 */
package com.example.adgraph;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_screen);
        // The 3000 ms delay keeps the launch screen on view; all of the routing below runs inside
        // this callback.
        new Handler().postDelayed(() -> {
            boolean isActivated = getSharedPreferences("app_prefs", MODE_PRIVATE)
                    .getBoolean("is_activated", false);
            // This is an empty string when no number was stored, and it is still sent as
            // "business_number" in that case.
            String  contactNumber =  getSharedPreferences("app_prefs", MODE_PRIVATE).getString("userContactNumber","");

            if (isActivated) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // The check runs after MainActivity has already started, so the user reaches it
                // first and is moved to activation only if the server's reply leads there.
                new Thread(() -> {
                    try {
                        // The endpoint is read from a string resource.
                        URL url = new URL(getString(R.string.get_activation_details_by_contactNumber));
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setDoOutput(true);

                        // Create JSON payload
                        JSONObject json = new JSONObject();
                        json.put("business_number",contactNumber);

                        // Write payload to request body
                        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                        writer.write(json.toString());
                        writer.flush();
                        writer.close();

                        int responseCode = conn.getResponseCode();
                        // Any status other than 200 is handled like an unknown user; for example,
                        // a 500 clears the flags just as a 404 does.
                        if (responseCode != 200) {
                            // Clearing all three flags together means the next launch takes the
                            // inactive branch, and SMS and WhatsApp stay off until the app is
                            // activated again.
                            getSharedPreferences("app_prefs", MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("is_activated", false)
                                    .apply();
                            getSharedPreferences("AutoSmsPreferences", MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("smsEnabled", false)
                                    .apply();
                            // Disable WhatsApp
                            getSharedPreferences("AutoWhatsAppPrefs", MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("whatsappEnabled", false)
                                    .apply();
                            runOnUiThread(() -> Toast.makeText(this, "User Not Found", Toast.LENGTH_SHORT).show());
                            Intent i = new Intent(this, ActivationActivity.class);
                            startActivity(i);

                        } else if (responseCode == 200) {
                            String response = getResponse(conn);
                            JSONObject jsonResponse = new JSONObject(response);
                            // getInt throws if "is_used" is missing or not a number; that falls
                            // into the catch below and leaves the stored flags unchanged.
                            Integer isUsed = jsonResponse.getInt("is_used");
                            // Only 0 counts as unused; any other value keeps the app activated and
                            // takes no further action.
                            if (isUsed == 0) {
                                getSharedPreferences("app_prefs", MODE_PRIVATE)
                                        .edit()
                                        .putBoolean("is_activated", false)
                                        .apply();
                                getSharedPreferences("AutoSmsPreferences", MODE_PRIVATE)
                                        .edit()
                                        .putBoolean("smsEnabled", false)
                                        .apply();
                                // Disable WhatsApp
                                getSharedPreferences("AutoWhatsAppPrefs", MODE_PRIVATE)
                                        .edit()
                                        .putBoolean("whatsappEnabled", false)
                                        .apply();
                                runOnUiThread(() -> {
                                    startActivity(new Intent(this, ActivationActivity.class));
                                });
                            }
                        }

                    } catch (Exception e) {
                        // Network, JSON and parsing failures all end here; the local settings stay
                        // as they were and only a toast is shown.
                        e.printStackTrace();
                        runOnUiThread(() -> Toast.makeText(this, "Error during fetching contact number.", Toast.LENGTH_SHORT).show());
                    }
                }).start();

            } else {
                Intent intent = new Intent(this, ActivationActivity.class);
                startActivity(intent);
            }
            // finish is called on both branches, so the splash screen is not left on the back
            // stack; the background thread keeps running after this.
            finish();
        }, 3000);
    }
    /**
     * Joins the body's lines without line breaks. On a read failure it returns "", and new
     * JSONObject then throws on that empty string into the caller's catch.
     */
    private String getResponse(HttpURLConnection conn) {
        try {
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                responseBuilder.append(line);
            }
            bufferedReader.close();
            return responseBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
