/*
 * Whenever this receiver gets a broadcast, it shows a long toast warning that the subscription is
 * about to expire, without looking at the intent's contents.
 */
package com.example.adgraph;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class SubscriptionReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = "Your subscription is about to expire. Please renew!";
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
