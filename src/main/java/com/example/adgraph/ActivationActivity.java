/*
 * Activates the app against a remote endpoint. The button handler checks that all four fields are
 * filled and that the business number has ten digits, then validateActivationCode posts them with
 * the device's Android ID as JSON on a worker thread. On HTTP 200 the reply's expiry date,
 * username and business number are stored in the "app_prefs" preferences, which
 * AppSubscriptionManager reads through the same "expiry_date" key, and MainActivity replaces this
 * screen. UI work from the worker goes back through runOnUiThread, since toasts and activity
 * starts belong on the main thread.
 */
package com.example.adgraph;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ActivationActivity extends AppCompatActivity {

    /**
     * These fields are read only in the click handler, and their values are trimmed, so input made
     * only of spaces counts as empty.
     */
    private EditText usernameEditText, activationCodeEditText,cityEditText,businessNumberEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        usernameEditText = findViewById(R.id.username);
        activationCodeEditText = findViewById(R.id.activationCode);
        cityEditText = findViewById(R.id.city);
        businessNumberEditText = findViewById(R.id.businessNumber);

        Button activateButton = findViewById(R.id.activateButton);
        activateButton.setOnClickListener(view -> {
            String username = usernameEditText.getText().toString().trim();
            String activationCode = activationCodeEditText.getText().toString().trim();
            String city = cityEditText.getText().toString().trim();
            String businessNumber = businessNumberEditText.getText().toString().trim();

            // Emptiness is checked before format, so a blank form shows "Please fill all fields"
            // rather than the digit message.
            if (!username.isEmpty() && !activationCode.isEmpty() && !businessNumber.isEmpty() && !city.isEmpty())
            {
                // For example, "0123456789" passes, while "012-345-6789" or a nine-digit value
                // fails and shows a toast without any network call.
                if(businessNumber.matches("^\\d{10}$"))  // Only digits, no separators
                {
                    validateActivationCode(username, activationCode, businessNumber, city);
                } else {
                    Toast.makeText(ActivationActivity.this, "Please enter a valid 10-digit contact number", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ActivationActivity.this, "Please fill all fields", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void validateActivationCode(String username, String activationCode, String businessNumber, String city) {
        // The request runs off the main thread because Android rejects network I/O there; the
        // thread is not tied to the activity's lifecycle.
        new Thread(() -> {
            try {

                // The endpoint address comes from a string resource, so it can change without
                // touching this code.
                URL url = new URL(getString(R.string.validate_activation));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                JSONObject postData = new JSONObject();
                postData.put("activation_code", activationCode);
                postData.put("username", username);
                postData.put("business_number", businessNumber);
                postData.put("city", city);
                postData.put("device_id", getUniqueDeviceId());

                // The body must be fully written and closed before getResponseCode, which
                // completes the request and waits for the status.
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(postData.toString());
                out.flush();
                out.close();

                int responseCode = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, is reported as an invalid
                // or used code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // If reading the body fails, getResponse yields an empty string, which the
                    // JSONObject constructor rejects; that exception lands in the catch below, as
                    // does a missing key in getString.
                    JSONObject responseData = new JSONObject(getResponse(connection));
                    String expiry_date = responseData.getString("expiry_date");
                    String user =  responseData.getString("username");
                    String bussiness =  responseData.getString("business_number");
                    // Despite the variable name, the value is milliseconds since the epoch,
                    // rounded down to a day boundary.
                    Long expiry_date_seconds = convertDateStringToMillis(expiry_date);

                    runOnUiThread(() -> {
                        Toast.makeText(ActivationActivity.this, "Activation successful!", Toast.LENGTH_SHORT).show();
                        // Saving comes before startActivity so the stored values are already in
                        // place when MainActivity starts; finish then removes this screen from the
                        // back stack.
                        saveActivationStatus(expiry_date_seconds,user,bussiness);
                        startActivity(new Intent(ActivationActivity.this, MainActivity.class));
                        finish();
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(ActivationActivity.this, "Invalid or used code.", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(ActivationActivity.this, "Error during activation." +e, Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // Device ID based on the device's Android ID
    private String getUniqueDeviceId() {
        return android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    private void saveActivationStatus(Long expiryDate, String user, String userContact) {
        // This is the same file and "expiry_date" key that AppSubscriptionManager uses; it treats
        // the subscription as active while the current time is before this value.
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean("is_activated", true)
                .putLong("expiry_date", expiryDate)
                .putString("username", user)
                .putString("userContactNumber", userContact)
                .apply();
    }

    private Long convertDateStringToMillis(String expiryDateStr) {
        // expiryDateStr is expected in the format "yyyy-MM-dd"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", getResources().getConfiguration().locale);

        try {
            Date date = sdf.parse(expiryDateStr);
            if (date != null) {
                long timeInMillis = date.getTime();
                // Truncate the timestamp to a whole day
                return timeInMillis - (timeInMillis % (24 * 60 * 60 * 1000));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A zero expiry is never later than the current time, so AppSubscriptionManager reports
        // the subscription as inactive even though is_activated is saved as true.
        return (long) 0; // Return 0 if there was an error
    }

    private String getResponse(HttpURLConnection connection) {
        try {
            InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder response = new StringBuilder();
            String line;
            // readLine strips line breaks, so a multi-line body is joined without separators
            // before it is parsed.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
