/*
 * Shows one switch for each permission or special access the app needs, and keeps each switch
 * matched to the real system state. refreshSwitchStates reads the current grants and settings. It
 * runs at creation, on every resume and after each runtime permission result, so the switches
 * follow changes the user makes elsewhere. Toggling a switch never changes a grant itself: it
 * either asks for a runtime permission or opens a dialog or settings screen, and the true state
 * appears on the next refresh. Back and toolbar Up navigation stay blocked until the SMS, call log
 * and phone state permissions are all granted.
 */
package com.example.adgraph;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult does not branch on
     * them, since it refreshes every switch and each request carries a single permission.
     */
    private static final int REQ_SMS = 201;
    private static final int REQ_CALL_LOGS = 202;
    private static final int REQ_PHONE = 203;

    /* === Switches === */
    private Switch switchSms;
    private Switch switchCallLogs;
    private Switch switchPhone;

    // Accessibility (for auto-branding)
    private Switch switchAccessibilityAutobranding;

    // Other special access switches
    private Switch switchBackground;
    private Switch switchOverlay;
    private Switch switchAutostart;

    /**
     * Set by the accessibility switch just before opening system Accessibility settings and
     * cleared on every onResume, so the restricted-setting hint in onResume appears only on the
     * return from that trip, not on other resumes.
     */
    private boolean openedAccessibilityFromToggle = false;

    /** True while refreshSwitchStates copies the real states, so the listeners skip those changes. */
    private boolean refreshingSwitches = false;

    /**
     * Flattened component name in package/class form, matched against the entries of
     * Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES by isAccessibilityServiceEnabled.
     */
    private static final String AUTO_BRANDING_SERVICE_ID =
            "com.example.adgraph/com.example.adgraph.MyAccessibilityService";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // Toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("App Permissions");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Link switches
        switchSms = findViewById(R.id.switchSms);
        switchCallLogs = findViewById(R.id.switchCallLogs);
        switchPhone = findViewById(R.id.switchPhone);

        switchAccessibilityAutobranding = findViewById(R.id.switchAccessibilityAutobranding);
        switchBackground = findViewById(R.id.switchBackground);
        switchOverlay = findViewById(R.id.switchOverlay);
        switchAutostart = findViewById(R.id.switchAutostart);

        // ℹ INFO ICON DIALOGS

        findViewById(R.id.infoSms).setOnClickListener(v ->
                showInfo("SMS permission",
                        "Used to automatically send SMS messages when a call is received, missed, or placed."));

        findViewById(R.id.infoCallLogs).setOnClickListener(v ->
                showInfo("Call Logs",
                        "Used to detect incoming, outgoing, and missed calls so auto actions can be triggered."));

        findViewById(R.id.infoPhone).setOnClickListener(v ->
                showInfo("Phone permission",
                        "Used to identify the active SIM and phone state required for call-based automation."));

        findViewById(R.id.infoAccessibility).setOnClickListener(v ->
                showInfo("Accessibility service",
                        "Required to detect call events reliably and perform automated actions in the background."));

        findViewById(R.id.infoBackground).setOnClickListener(v ->
                showInfo("Background access",
                        "Prevents Android from stopping the app while it runs important background tasks."));

        findViewById(R.id.infoOverlay).setOnClickListener(v ->
                showInfo("Display over other apps",
                        "Allows the app to show important dialogs on top of other apps."));

        findViewById(R.id.infoAutostart).setOnClickListener(v ->
                showInfo("Autostart",
                        "Allows the app to start automatically after phone reboot so automation always works."));

        // Initial switch states
        refreshSwitchStates();

        /* -------------------- SMS -------------------- */

        switchSms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Listeners are attached after the initial refresh, so that first copy of states fires
            // none of them; this guard covers the later refreshes from onResume and
            // onRequestPermissionsResult.
            if (refreshingSwitches) return;
            boolean granted = isPermissionGranted(Manifest.permission.SEND_SMS);

            // Three cases: checked without the grant shows the system popup; checked with the
            // grant already held does nothing; unchecked only shows a dialog pointing to App
            // Settings, since nothing in this code withdraws a grant.
            if (isChecked && !granted) {
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQ_SMS);
            } else if (!isChecked) {
                openAppSettingsWithMessage("SMS");
            }
        });

        /* -------------------- CALL LOGS -------------------- */

        switchCallLogs.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Same three-way logic as the SMS switch, for READ_CALL_LOG with request code
            // REQ_CALL_LOGS.
            if (refreshingSwitches) return;
            boolean granted = isPermissionGranted(Manifest.permission.READ_CALL_LOG);

            if (isChecked && !granted) {
                requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, REQ_CALL_LOGS);
            } else if (!isChecked) {
                openAppSettingsWithMessage("Call Logs");
            }
        });

        /* -------------------- PHONE -------------------- */

        switchPhone.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Same three-way logic as the SMS switch, for READ_PHONE_STATE with request code
            // REQ_PHONE.
            if (refreshingSwitches) return;
            boolean granted = isPermissionGranted(Manifest.permission.READ_PHONE_STATE);

            if (isChecked && !granted) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQ_PHONE);
            } else if (!isChecked) {
                openAppSettingsWithMessage("Phone");
            }
        });

        /* -------------------- ACCESSIBILITY (Auto-branding) -------------------- */

        switchAccessibilityAutobranding.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (refreshingSwitches) return;
            // Always open Accessibility Settings so the user can toggle ON / OFF
            openedAccessibilityFromToggle = true;
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);

            // The switch position only selects which hint to show; the service state itself
            // changes in system settings and reaches the switch on the next refresh.
            if (isChecked) {
                // Turning ON
                Toast.makeText(
                        this,
                        "Find 'Adgraph Media App' under Downloaded Apps or Installed Apps\n",
                        Toast.LENGTH_LONG
                ).show();
            } else {
                // Turning OFF
                Toast.makeText(
                        this,
                        "To turn it OFF, disable 'Adgraph Media Accessibility' in this list.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });

        /* -------------------- OTHER: BACKGROUND, OVERLAY, AUTOSTART -------------------- */

        switchBackground.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Both of these switches only show an instruction dialog, whichever way they were
            // flipped; the true state is copied back in onResume.
            if (!refreshingSwitches) showBackgroundSettingsDialog();
        });

        switchOverlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!refreshingSwitches) showOverlaySettingsDialog();
        });

        // No refreshingSwitches guard is needed here because refreshSwitchStates never sets
        // switchAutostart, so only user toggles reach this listener; with nothing read for
        // autostart, this switch never reflects a real state.
        switchAutostart.setOnCheckedChangeListener((buttonView, isChecked) ->
                showAutostartSettingsDialog()
        );
    }

    // Check if our MyAccessibilityService is enabled in system settings
    private boolean isAccessibilityServiceEnabled() {
        try {
            String enabledServices = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            );
            // A missing or empty setting means no accessibility service is on.
            if (enabledServices == null || enabledServices.isEmpty()) return false;

            // The setting lists enabled components separated by colons, so
            // "x/y:com.example.adgraph/com.example.adgraph.MyAccessibilityService" splits into two
            // entries and the second matches; the comparison ignores case.
            String[] services = enabledServices.split(":");
            for (String s : services) {
                if (s.equalsIgnoreCase(AUTO_BRANDING_SERVICE_ID)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // Reached when no entry matches or when reading the setting threw, so in both cases the
        // switch shows off.
        return false;
    }

    private boolean isPermissionGranted(String permission) {
        // Every permission check in this screen goes through here, including the back-press gate.
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Refresh all switches according to current permissions / settings
    private void refreshSwitchStates() {
        // setChecked fires the change listeners when the state changes. They skip it while
        // refreshingSwitches is set, so a refresh opens no dialog or settings screen.
        refreshingSwitches = true;
        switchSms.setChecked(isPermissionGranted(Manifest.permission.SEND_SMS));
        switchCallLogs.setChecked(isPermissionGranted(Manifest.permission.READ_CALL_LOG));
        switchPhone.setChecked(isPermissionGranted(Manifest.permission.READ_PHONE_STATE));

        if (switchAccessibilityAutobranding != null) {
            switchAccessibilityAutobranding.setChecked(isAccessibilityServiceEnabled());
        }

        if (switchBackground != null) {
            switchBackground.setChecked(isIgnoringBatteryOptimizations());
        }

        if (switchOverlay != null) {
            switchOverlay.setChecked(isOverlayEnabled());
        }
        // Cleared right after the last setChecked so later user taps reach the listeners again;
        // setChecked calls its listener synchronously, so every listener fired during the refresh
        // has already seen the flag set.
        refreshingSwitches = false;

        // For autostart there is no official API, UI only
    }

    /**
     * Gate used by onBackPressed: true only when all three runtime permissions behind the first
     * three switches are granted; the special accesses are not required.
     */
    private boolean allCorePermissionsGranted() {
        return isPermissionGranted(Manifest.permission.SEND_SMS) &&
                isPermissionGranted(Manifest.permission.READ_CALL_LOG) &&
                isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes the user made in any settings screen opened
        // from here.
        refreshSwitchStates();

        // If user came back from Accessibility settings and the service is still OFF,
        // show a hint about "Restricted setting" + how to allow it.
        if (openedAccessibilityFromToggle && !isAccessibilityServiceEnabled()) {
            showAccessibilityRestrictedDialog();
        }
        // Cleared unconditionally so a later ordinary resume does not show the hint again.
        openedAccessibilityFromToggle = false;
    }

    // PREVENT BACK UNLESS ALL GRANTED
    @Override
    public void onBackPressed() {
        // Leaving is refused with a toast until allCorePermissionsGranted; once it holds, default
        // back handling closes the activity.
        if (!allCorePermissionsGranted()) {
            Toast.makeText(this,
                    "SMS, Call Logs and Phone permissions are compulsory to use the app.",
                    Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    // Handle toolbar back button
    @Override
    public boolean onSupportNavigateUp() {
        // Routes toolbar Up through the same gate as the back key; returning true reports the
        // event handled even when the gate blocks it.
        onBackPressed();
        return true;
    }

    // When user taps "Allow" / "Don't allow" on system runtime permission popup
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Refreshed first so the switch for the permission just asked for shows the answer, even
        // when the dialog below follows.
        refreshSwitchStates();

        // An empty result array comes back when the request was interrupted; nothing is shown
        // then.
        if (grantResults.length == 0) return;

        // Each request here carries one permission, so index 0 is its answer whichever request
        // code it came with.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Permission denied → show explanation for Allow restricted settings
            new AlertDialog.Builder(this)
                    .setTitle("Permission required")
                    .setMessage("To Allow Restricted settings:\n"
                            + "1. Open App Info for this app\n"
                            + "2. Tap the menu (⋮) and enable 'Allow restricted settings'\n"
                            + "3. Then grant SMS / Call Logs / Phone permission manually.")
                    .setPositiveButton("Open App Settings", (d, w) -> openAppSettings())
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    // OPEN APP SETTINGS (Permissions / App Info)
    private void openAppSettings() {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())
        );
        // FLAG_ACTIVITY_NEW_TASK starts App Info in its own task rather than stacking it on this
        // activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Dialog pointing to App Settings for the core permissions (SMS / Call Logs / Phone)
    private void openAppSettingsWithMessage(String permissionName) {
        // Shown when a core switch is unchecked; the switch stays as the user left it until the
        // next refresh restores the real grant.
        new AlertDialog.Builder(this)
                .setTitle(permissionName + " permission")
                .setMessage("To turn " + permissionName + " permission OFF or ON, please use App Settings → Permissions.")
                .setPositiveButton("Open App Settings", (d, w) -> openAppSettings())
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Dialog to explain the "Restricted setting" for Accessibility
    private void showAccessibilityRestrictedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Accessibility restricted")
                .setMessage("If you saw 'Restricted setting' when trying to enable Adgraph Media Accessibility:\n\n"
                        + "1. Open App Info for this app\n"
                        + "2. Tap the menu (⋮) in the top-right corner\n"
                        + "3. Enable 'Allow restricted settings'\n"
                        + "4. Then go back to Accessibility and turn ON 'Adgraph Media Accessibility'.")
                .setPositiveButton("Open App Settings", (d, w) -> openAppSettings())
                .setNegativeButton("Close", null)
                .show();
    }

    // BACKGROUND → Ignore battery optimizations
    private boolean isIgnoringBatteryOptimizations() {
        try {
            // A null PowerManager or any exception counts as not exempt, so the background switch
            // shows off.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return false;
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    private void openAppBatterySettings() {
        try {
            // Asks the system to exempt this package from battery optimizations; if starting it
            // throws, for example when no activity handles the action, App Info opens instead.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            openAppSettings();
        }
    }

    // OVERLAY → Draw over other apps
    private boolean isOverlayEnabled() {
        // Only reads the overlay grant; openOverlaySettings is where the user changes it.
        return Settings.canDrawOverlays(this);
    }

    private void openOverlaySettings() {
        // The package URI opens the overlay screen for this app directly instead of the full list.
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())
        );
        startActivity(intent);
    }

    // AUTOSTART → Manufacturer-specific, best-effort
    private void openAutostartSettings() {
        try {
            Intent intent = new Intent();
            // Lowercased so matching ignores case: "Xiaomi" becomes "xiaomi" and takes the first
            // branch; the first contains match wins.
            String manufacturer = Build.MANUFACTURER.toLowerCase();

            if (manufacturer.contains("xiaomi")) {
                intent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (manufacturer.contains("oppo")) {
                intent.setClassName("com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity");
            } else if (manufacturer.contains("vivo")) {
                intent.setClassName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
            } else if (manufacturer.contains("huawei")) {
                intent.setClassName("com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            } else {
                // Fallback: normal app settings
                openAppSettings();
                // Unknown makers get App Info and return here, skipping the extras and the second
                // startActivity.
                return;
            }

            // Optional extras used by some ROMs
            intent.putExtra("packageName", getPackageName());
            intent.putExtra("package", getPackageName());

            // If the named component is absent on this device, startActivity throws and the catch
            // opens App Info instead.
            startActivity(intent);
        } catch (Exception e) {
            openAppSettings();
        }
    }

    /* Dialogs with instructions */

    private void showBackgroundSettingsDialog() {
        // The positive button opens App Info, not the battery exemption request of
        // openAppBatterySettings.
        new AlertDialog.Builder(this)
                .setTitle("Background running")
                .setMessage("To allow this app to run properly in background:\n\n"
                        + "1. Open App Settings\n"
                        + "2. Tap 'Battery' or 'App battery usage'\n"
                        + "3. Select 'Unrestricted' or 'Don't optimize'\n\n"
                        + "After changing it, return to this screen.")
                .setPositiveButton("Open App Settings", (d, w) -> openAppSettings())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showOverlaySettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Display over other apps")
                .setMessage("To allow this app to display over other apps:\n\n"
                        + "1. On the next screen, find this app\n"
                        + "2. Enable 'Allow display over other apps' (or similar)\n\n"
                        + "After changing it, return to this screen.")
                .setPositiveButton("Open Settings", (d, w) -> openOverlaySettings())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Only the positive button here leads to the maker-specific screen, through
     * openAutostartSettings.
     */
    private void showAutostartSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Autostart")
                .setMessage("To allow this app to auto launch on startup:\n\n"
                        + "1. Open App Settings\n"
                        + "2. Enable Autostart' / 'Auto launch' / 'Run in background'\n\n"
                        + "Names may vary depending on your device brand.")
                .setPositiveButton("Open Settings", (d, w) -> openAutostartSettings())
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Simple info dialog used by ℹ icons
    private void showInfo(String title, String message) {
        // OK with a null listener just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
