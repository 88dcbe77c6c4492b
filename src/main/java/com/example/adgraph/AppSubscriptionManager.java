package com.example.adgraph;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the expiry timestamp that ActivationActivity stores in the same preference
 * file.
 */
public class AppSubscriptionManager {

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_EXPIRATION_DATE = "expiry_date";
    private static final String KEY_FIRST_LAUNCH = "first_launch";

    private SharedPreferences sharedPreferences;

    public AppSubscriptionManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Check if subscription is active, i.e. the current time is before the expiration date
    public boolean isSubscriptionActive() {
        // Defaults to 0 when nothing was stored, so a fresh install counts as inactive.
        long expirationDate = sharedPreferences.getLong(KEY_EXPIRATION_DATE, 0);
        // Strict comparison: at the stored millisecond itself the subscription is already over, so
        // the expiry day is not included.
        return System.currentTimeMillis() < expirationDate;
    }

    // Check if the renewal process should be triggered (i.e., expired or first launch)
    public boolean shouldRenew() {
        return !isSubscriptionActive();
    }

    // Store the given expiration timestamp (time-stripped to date only)
    public void setSubscriptionActive(long activation_code) {
        // The argument is treated as epoch milliseconds despite its name.
        long expirationDate = stripTimeFromDate(activation_code); // Strip the time to start of the day
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(KEY_EXPIRATION_DATE, expirationDate);
        editor.apply();
    }

    // Get the expiration date as an epoch timestamp
    public long getExpirationDate() {
        return sharedPreferences.getLong(KEY_EXPIRATION_DATE, 0);
    }

    // Return the formatted expiration date
    public String getFormattedExpirationDate() {
        long expirationDate = getExpirationDate();
        DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Zero or less, including a failed parse at activation, shows "No subscription found".
        return (expirationDate > 0) ? sdf.format(new Date(expirationDate)) : "No subscription found";
    }

    // Method to strip time and convert epoch to date-only timestamp
    private long stripTimeFromDate(long timestamp) {
        // Convert the timestamp to a Date object
        Date date = new Date(timestamp);

        // Format the date to get only the day (yyyy-MM-dd format)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateOnly = sdf.format(date);

        // Parse the formatted date back to a Date object (time will be set to midnight)
        try {
            // Re-parsing in the default time zone yields local midnight, unlike the UTC day start
            // ActivationActivity stores. Returns 0 on failure.
            Date parsedDate = sdf.parse(dateOnly);
            return parsedDate != null ? parsedDate.getTime() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
