/*
 * The tests drive the real activities under Robolectric while the backend stub rule runs. Login
 * state is set up by writing the preferences directly through AppTestSupport.activate. Work done
 * on background threads is observed through await, which keeps idling the main looper until a
 * condition holds. Screens are reached the way a user reaches them: from the launcher intent, the
 * splash screen and the home grid.
 */
package com.example.adgraph;

import static com.example.adgraph.AppTestSupport.activate;
import static com.example.adgraph.AppTestSupport.app;
import static com.example.adgraph.AppTestSupport.await;
import static com.example.adgraph.AppTestSupport.openFromHome;
import static com.example.adgraph.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.adgraph.miniwebsite.MiniWebsiteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** Launch, activation, home and privacy policy, started from the manifest's launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The rule starts the stub before each test and stops it after, so every test gets a fresh
     * server on the same fixed port.
     */
    @Rule
    public ExternalResource backend = AppTestSupport.backend();

    /**
     * The launcher intent comes from the manifest through the package manager. Moving the paused
     * main-looper clock on by 3 seconds runs whatever the splash posted with a delay up to that
     * long. The method then returns the activity the splash started.
     */
    private Intent launchAfterSplash() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        SplashActivity splash = start(launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherOpensHomeThenTheRefusedRecheckDeactivates() throws Exception {
        activate();
        assertEquals(MainActivity.class.getName(), launchAfterSplash().getComponent().getClassName());

        SharedPreferences prefs = app().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // The default is true, so this passes only once the flag has actually been written as
        // false, not merely because the key is missing.
        await(() -> !prefs.getBoolean("is_activated", true));
        await(() -> "User Not Found".equals(ShadowToast.getTextOfLatestToast()));
        // The default true here likewise proves that the SMS setting was written as false.
        assertFalse(app().getSharedPreferences("AutoSmsPreferences", Context.MODE_PRIVATE).getBoolean("smsEnabled", true));
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherOpensActivationForANewUser() throws Exception {
        // Without activate the preferences are empty, and the splash sends a new user to
        // activation.
        assertEquals(ActivationActivity.class.getName(), launchAfterSplash().getComponent().getClassName());
    }

    /**
     * Three taps walk through the checks in order. A city of only spaces fails the empty-field
     * check, "98765" has 5 digits and fails the 10-digit check, and the third attempt reaches the
     * stub, which refuses the code.
     */
    @Test
    public void activationChecksItsFieldsThenTheServerRefusesTheCode() throws Exception {
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activation.findViewById(R.id.username)).setText("tester");
        ((EditText) activation.findViewById(R.id.activationCode)).setText("ABC123");
        ((EditText) activation.findViewById(R.id.city)).setText("   ");
        ((EditText) activation.findViewById(R.id.businessNumber)).setText("98765");
        activation.findViewById(R.id.activateButton).performClick();
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());

        ((EditText) activation.findViewById(R.id.city)).setText("Pune");
        activation.findViewById(R.id.activateButton).performClick();
        assertEquals("Please enter a valid 10-digit contact number", ShadowToast.getTextOfLatestToast());

        ((EditText) activation.findViewById(R.id.businessNumber)).setText("9876543210");
        activation.findViewById(R.id.activateButton).performClick();
        await(() -> "Invalid or used code.".equals(ShadowToast.getTextOfLatestToast()));
        // The default false means this fails if anything wrote the flag as true after the refusal.
        assertFalse(app().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("is_activated", false));
    }

    @Test
    public void homeShowsTheExpiryOpensEachScreenAndSchedulesTheReminder() throws Exception {
        // The expiry is set 10 days ahead, which is inside the active period, so a reminder is
        // expected.
        long expiry = System.currentTimeMillis() + 10L * 24 * 60 * 60 * 1000;
        activate(expiry);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected text is built with the same "dd-MM-yyyy" pattern in the default locale.
        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(expiry));
        assertEquals("Expires on: " + date, ((TextView) home.findViewById(R.id.expiryDateTextView)).getText().toString());
        assertEquals("Subscription active", ((TextView) home.findViewById(R.id.subscriptionStatus)).getText().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // With the expiry 10 days out, the alarm must be exactly one day earlier, 9 days from now.
        assertEquals(expiry - AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs());
        assertEquals(SubscriptionReminderReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Each label is paired with the class its tap must open, covering all six home entries.
        String[][] screens = {{"SMS Settings", SmsSettingsActivity.class.getName()},
                {"WhatsApp Settings", WhatsappSettingsActivity.class.getName()},
                {"Block Numbers", BlockNumbersActivity.class.getName()},
                {"Permissions", PermissionsActivity.class.getName()},
                {"Mini Website", MiniWebsiteActivity.class.getName()},
                {"Privacy Policy", PrivacyPolicyActivity.class.getName()}};
        // Each label opens a fresh home screen. start then checks that the target screen really
        // launches, not just that the intent names it.
        for (String[] screen : screens) {
            Intent opened = openFromHome(screen[0]);
            assertEquals(screen[1], opened.getComponent().getClassName());
            assertNotNull(start(opened));
        }
    }

    @Test
    public void anExpiredSubscriptionOpensActivationInPlaceOfAScreen() throws Exception {
        // The expiry was one second ago, so every tap is expected to open activation with the
        // renew toast.
        activate(System.currentTimeMillis() - 1000);
        Intent opened = openFromHome("SMS Settings");
        assertEquals(ActivationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Your subscription has expired. Please renew.", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Because the subscription had already expired in onCreate, no alarm may be scheduled at
        // all.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void privacyPolicyShowsTheBundledPage() throws Exception {
        activate();
        PrivacyPolicyActivity policy = start(openFromHome("Privacy Policy"));
        WebView webView = policy.findViewById(R.id.webViewPrivacyPolicy);
        // The WebView must load the page from the APK's assets, and the next line checks that the
        // asset file exists.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(app().getAssets().open("privacy_policy.html"));
    }
}
