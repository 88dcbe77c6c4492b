/*
 * The subscription state is read once in onCreate to set the two status texts. Only when the
 * subscription is still active does onCreate schedule the one-day reminder alarm. The grid takes
 * its labels and targets from two parallel arrays. Each tap goes through open, which asks
 * shouldRenew again, so a subscription that has run out since onCreate still sends the user to
 * ActivationActivity.
 */
package com.example.adgraph;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.adgraph.miniwebsite.MiniWebsiteActivity;

/**
 * Home screen: shows the subscription's expiry and opens every other screen from a grid. While the
 * subscription has expired, each entry opens ActivationActivity instead.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * LABELS and SCREENS are matched by index: entry i of one belongs with entry i of the other.
     * The grid's item count comes from LABELS, so both arrays must keep the same length and order.
     */
    private static final String[] LABELS = {"SMS Settings", "WhatsApp Settings", "Block Numbers",
            "Permissions", "Mini Website", "Privacy Policy"};
    private static final Class<?>[] SCREENS = {SmsSettingsActivity.class, WhatsappSettingsActivity.class,
            BlockNumbersActivity.class, PermissionsActivity.class, MiniWebsiteActivity.class,
            PrivacyPolicyActivity.class};

    private AppSubscriptionManager subscriptionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        subscriptionManager = new AppSubscriptionManager(this);
        TextView subscriptionStatus = findViewById(R.id.subscriptionStatus);
        TextView expiryDateTextView = findViewById(R.id.expiryDateTextView);
        expiryDateTextView.setText("Expires on: " + subscriptionManager.getFormattedExpirationDate());
        // When this is true, no alarm is scheduled. The expired-subscription test checks that no
        // alarm exists at all.
        if (subscriptionManager.shouldRenew()) {
            subscriptionStatus.setText("Subscription expired");
        } else {
            subscriptionStatus.setText("Subscription active");
            scheduleReminder();
        }

        RecyclerView grid = findViewById(R.id.recyclerViewGrid);
        // There are two columns, so the six entries form three rows.
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_grid, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                TextView label = holder.itemView.findViewById(R.id.gridLabel);
                label.setText(LABELS[position]);
                // The position is read when the tap happens, not captured at bind time, so the
                // index matches the row the user actually tapped.
                holder.itemView.setOnClickListener(v -> open(SCREENS[holder.getAdapterPosition()]));
            }

            @Override
            public int getItemCount() {
                return LABELS.length;
            }
        });
    }

    /**
     * This check runs on each tap and does not reuse the result from onCreate.
     */
    private void open(Class<?> screen) {
        if (subscriptionManager.shouldRenew()) {
            Toast.makeText(this, "Your subscription has expired. Please renew.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, ActivationActivity.class));
        } else {
            startActivity(new Intent(this, screen));
        }
    }

    // The reminder toast fires one day before the stored expiry.
    private void scheduleReminder() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // PendingIntent requires a mutability flag on recent Android versions. Request code 0 with
        // the same intent gives the same PendingIntent on every onCreate. AlarmManager.set
        // replaces an alarm that has an equal PendingIntent, so repeated launches keep a single
        // reminder.
        PendingIntent reminder = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SubscriptionReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // The trigger time is the expiry minus 86,400,000 ms, so an expiry 10 days away fires in 9
        // days. If the expiry is less than a day away, the time is already past and AlarmManager
        // delivers the alarm at once.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                subscriptionManager.getExpirationDate() - AlarmManager.INTERVAL_DAY, reminder);
    }
}
