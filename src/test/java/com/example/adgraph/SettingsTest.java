/*
 * Drives the settings screens under Robolectric the way a user reaches them, by tapping a label on
 * the home grid and starting the intent it returns. Each test begins from a stored activation, and
 * each reopen builds a fresh activity that must read its values back from storage. Each test
 * checks what a screen writes to its preferences file and what it shows again. A registered
 * provider answers contact picks, while Robolectric shadows set permission grants and the secure
 * accessibility setting. Toasts and dialogs are read from the latest one shown, so each assertion
 * must follow straight after the action that produced it.
 */
package com.example.adgraph;

import static com.example.adgraph.AppTestSupport.activate;
import static com.example.adgraph.AppTestSupport.app;
import static com.example.adgraph.AppTestSupport.openFromHome;
import static com.example.adgraph.AppTestSupport.pick;
import static com.example.adgraph.AppTestSupport.png;
import static com.example.adgraph.AppTestSupport.shareFile;
import static com.example.adgraph.AppTestSupport.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** SMS, WhatsApp, blocked numbers, permissions and the accessibility service, opened from home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The component name in the form the system writes into the enabled-accessibility-services
     * setting: the package, a slash, then the full class name. The last test puts it after another
     * entry, separated by a colon, to check that the screens find it inside a list.
     */
    private static final String SERVICE = "com.example.adgraph/com.example.adgraph.MyAccessibilityService";

    /** The contacts app: a picked phone URI answers with its last segment as the number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and order, and returns one row whose number column
         * holds the URI's last path segment. The test chooses the picked number by building the
         * URI, and that number comes back with its spaces kept.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Writes the activated flag and an expiry thirty days ahead into app_prefs before every
        // test, so the app starts as licensed.
        activate();
    }

    /**
     * Each screen keeps its own file, and the names differ in case and wording
     * (AutoSmsPreferences, AutoWhatsAppPrefs, AutoSMSPrefs). A wrong name quietly opens an empty
     * file, and every read then returns its default.
     */
    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reads the message view of the dialog shown most recently. With no dialog, or a dialog
     * without a standard message view, this fails with a NullPointerException.
     */
    private static String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void smsSettingsSaveAndShowAgainAndAnEmptyMessageKeepsTheStoredOne() throws Exception {
        // Seeds the second message before the screen opens. The later check then proves that
        // saving with that field left empty keeps the stored text rather than writing an empty
        // string.
        prefs("AutoSmsPreferences").edit().putString("customMessage2", "Earlier message").commit();
        SmsSettingsActivity sms = start(openFromHome("SMS Settings"));
        ((Switch) sms.findViewById(R.id.smsToggle)).setChecked(false);
        ((Switch) sms.findViewById(R.id.sim2Toggle)).setChecked(true);
        // The switches are written at once, with no save. The defaults passed here are the
        // opposite of the expected values, so a missing write fails the check.
        assertFalse(prefs("AutoSmsPreferences").getBoolean("smsEnabled", true));
        assertTrue(prefs("AutoSmsPreferences").getBoolean("sim2Toggle", false));

        ((EditText) sms.findViewById(R.id.customSmsField1)).setText("Thanks for calling");
        ((Spinner) sms.findViewById(R.id.durationSpinner)).setSelection(1);
        // Only the first message and the duration change before saving; the second field stays
        // empty.
        sms.findViewById(R.id.saveSmsButton).performClick();
        assertEquals("SMS saved", ShadowToast.getTextOfLatestToast());

        // A new instance reads everything back from storage. Spinner position 1 shows as "1 week".
        SmsSettingsActivity again = start(openFromHome("SMS Settings"));
        assertFalse(((Switch) again.findViewById(R.id.smsToggle)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.sim2Toggle)).isChecked());
        assertEquals("Thanks for calling", ((EditText) again.findViewById(R.id.customSmsField1)).getText().toString());
        assertEquals("Earlier message", ((EditText) again.findViewById(R.id.customSmsField2)).getText().toString());
        assertEquals("1 week", ((Spinner) again.findViewById(R.id.durationSpinner)).getSelectedItem());
    }

    @Test
    public void whatsappSettingsSaveAndSelectTheSpinnersByExactText() throws Exception {
        WhatsappSettingsActivity wa = start(openFromHome("WhatsApp Settings"));
        Spinner sim = wa.findViewById(R.id.simSpinner);
        Spinner type = wa.findViewById(R.id.waTypeSpinner);
        // Defaults when nothing is stored: the first SIM and the business variant.
        assertEquals("SIM 1", sim.getSelectedItem());
        assertEquals("WhatsApp Business", type.getSelectedItem());

        ((EditText) wa.findViewById(R.id.messageInput)).setText("Hello from us");
        // The spinners are stored as their item text, not as an index. The reopened screen must
        // therefore find the entry whose text equals the stored string, here "SIM 2" and
        // "WhatsApp".
        sim.setSelection(1);
        type.setSelection(0);
        ((Switch) wa.findViewById(R.id.whatsappToggle)).setChecked(false);
        wa.findViewById(R.id.saveSettingsButton).performClick();
        assertEquals("SIM 2", prefs("AutoWhatsAppPrefs").getString("selectedSim", null));
        assertEquals("WhatsApp", prefs("AutoWhatsAppPrefs").getString("selectedWaType", null));

        WhatsappSettingsActivity again = start(openFromHome("WhatsApp Settings"));
        assertEquals("Hello from us", ((EditText) again.findViewById(R.id.messageInput)).getText().toString());
        assertEquals("SIM 2", ((Spinner) again.findViewById(R.id.simSpinner)).getSelectedItem());
        assertEquals("WhatsApp", ((Spinner) again.findViewById(R.id.waTypeSpinner)).getSelectedItem());
        assertFalse(((Switch) again.findViewById(R.id.whatsappToggle)).isChecked());

        // The info button opens a dialog whose text starts with the enabling steps.
        again.findViewById(R.id.infoButton).performClick();
        assertTrue(latestDialogMessage().startsWith("To enable automatic messaging"));
    }

    @Test
    public void whatsappAttachmentIsAPdfOrAnImageSharedThroughTheFileProvider() throws Exception {
        WhatsappSettingsActivity wa = start(openFromHome("WhatsApp Settings"));
        File files = app().getExternalFilesDir(null);
        // The PDF is shared from a Pictures folder, yet a file of the same name must appear under
        // Documents. The screen places the attachment by its type, not by where it was picked.
        pick(wa, R.id.selectFileButton, shareFile("Pictures", "price list.pdf", "%PDF-1.4".getBytes()));
        assertTrue(new File(files, "Documents/price list.pdf").exists());
        TextView pdfName = wa.findViewById(R.id.pdfNamePreview);
        assertEquals("Selected PDF: price list.pdf", pdfName.getText().toString());
        assertEquals(View.VISIBLE, pdfName.getVisibility());

        // Picking an image replaces the PDF. The PDF key is removed, and the image is written as
        // whatsapp_image.jpg under Pictures, whatever its source name or format. Its stored URI is
        // a FileProvider content URI, and the PDF name line is hidden.
        pick(wa, R.id.selectFileButton, shareFile("Documents", "photo.png", png(Color.RED)));
        File image = new File(files, "Pictures/whatsapp_image.jpg");
        assertTrue(image.exists());
        assertNull(prefs("AutoWhatsAppPrefs").getString("whatsapp_pdf_uri", null));
        assertTrue(prefs("AutoWhatsAppPrefs").getString("whatsapp_image_uri", "").startsWith("content://com.example.adgraph.fileprovider/"));
        assertEquals(View.VISIBLE, wa.findViewById(R.id.imagePreview).getVisibility());
        assertEquals(View.GONE, pdfName.getVisibility());

        // The delete button shows once an image is attached. Tapping it removes the file, the
        // stored URI and the preview, and shows a confirmation toast.
        View delete = wa.findViewById(R.id.deleteImageButton);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertFalse(image.exists());
        assertNull(prefs("AutoWhatsAppPrefs").getString("whatsapp_image_uri", null));
        assertEquals(View.GONE, wa.findViewById(R.id.imagePreview).getVisibility());
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedNumbersAreTypedOrPickedRefusedWhenEmptyOrDuplicateAndRemoved() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        BlockNumbersActivity block = start(openFromHome("Block Numbers"));
        EditText input = block.findViewById(R.id.numberInputField);
        // A typed number is added, and the field is cleared for the next entry.
        input.setText("12345");
        block.findViewById(R.id.addNumberButton).performClick();
        assertEquals("Number added to blocked list", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());

        // A whitespace-only entry and an already stored number both get the same refusal toast, so
        // blank input counts as empty.
        for (String refused : new String[]{"  ", "12345"}) {
            input.setText(refused);
            block.findViewById(R.id.addNumberButton).performClick();
            assertEquals("Invalid or duplicate number", ShadowToast.getTextOfLatestToast());
        }

        // The picked number is this URI's last segment. Picking the same contact twice checks for
        // duplicates in the contact path too.
        Uri contact = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "+91 98765 43210");
        pick(block, R.id.selectFromContactsButton, contact);
        assertEquals("Number added from contacts", ShadowToast.getTextOfLatestToast());
        pick(block, R.id.selectFromContactsButton, contact);
        assertEquals("Invalid or duplicate contact", ShadowToast.getTextOfLatestToast());

        // A fresh screen lists the two stored entries. The stored set keeps no order, so the typed
        // entry is located by its value rather than by its position.
        ListView list = start(openFromHome("Block Numbers")).findViewById(R.id.blockedNumbersList);
        assertEquals(2, list.getAdapter().getCount());
        int typed = "12345".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        // Builds that row's view from the adapter and taps its remove button. Afterwards the
        // stored set holds only the picked number.
        list.getAdapter().getView(typed, null, list).findViewById(R.id.removeButton).performClick();
        assertEquals(Set.of("+91 98765 43210"), prefs("AutoSMSPrefs").getStringSet("blockedNumbers", new HashSet<>()));
    }

    @Test
    public void permissionSwitchesMirrorGrantsRequestAndExplainADenial() throws Exception {
        // Only SEND_SMS is granted, so its switch starts on and the call-log switch starts off.
        // The switches reflect the system's grants when the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        PermissionsActivity permissions = start(openFromHome("Permissions"));
        assertTrue(((Switch) permissions.findViewById(R.id.switchSms)).isChecked());
        Switch callLogs = permissions.findViewById(R.id.switchCallLogs);
        assertFalse(callLogs.isChecked());

        // Turning a switch on requests its permission with request code 202. A denial answer turns
        // the switch back off and shows the restricted-settings explanation.
        callLogs.setChecked(true);
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(202, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG}, request.requestedPermissions);
        permissions.onRequestPermissionsResult(202, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(callLogs.isChecked());
        assertTrue(latestDialogMessage().startsWith("To Allow Restricted settings"));

        // Each permission has its own info button and dialog text.
        permissions.findViewById(R.id.infoPhone).performClick();
        assertTrue(latestDialogMessage().startsWith("Used to identify the active SIM"));
    }

    @Test
    public void backAndUpAreRefusedUntilSmsCallLogAndPhoneAreGranted() throws Exception {
        // With SMS, call-log and phone permissions not granted, both back and up are refused: the
        // screen stays open, and a toast names the compulsory permissions.
        PermissionsActivity permissions = start(openFromHome("Permissions"));
        permissions.onBackPressed();
        permissions.onSupportNavigateUp();
        assertFalse(permissions.isFinishing());
        assertEquals("SMS, Call Logs and Phone permissions are compulsory to use the app.", ShadowToast.getTextOfLatestToast());

        // Once these three are granted, back finishes the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        permissions.onBackPressed();
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void accessibilityServiceIsListedAndBothSwitchesReflectAndOpenItsSettings() throws Exception {
        // Looks in the app's own package for services that handle the accessibility action, asking
        // for metadata. The first result must be this service, with the config XML as its
        // metadata.
        List<ResolveInfo> services = app().getPackageManager().queryIntentServices(
                new Intent("android.accessibilityservice.AccessibilityService").setPackage(app().getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(MyAccessibilityService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals(R.xml.accessibility_service_config, services.get(0).serviceInfo.metaData.getInt("android.accessibilityservice"));

        // The controller is kept so the screen can be paused and resumed, which is when it reads
        // the system setting again.
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class, openFromHome("Permissions")).setup();
        Switch autobranding = controller.get().findViewById(R.id.switchAccessibilityAutobranding);
        assertFalse(autobranding.isChecked());
        // Turning the switch on only opens the system accessibility settings. On return, with the
        // service still off, the switch falls back to off and a restricted-setting dialog shows.
        // The resync starts nothing further.
        autobranding.setChecked(true);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertFalse(autobranding.isChecked());
        assertTrue(latestDialogMessage().startsWith("If you saw 'Restricted setting'"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Dismissed so that the later isShowing check proves the other screen showed a dialog of
        // its own, not this one left open.
        ShadowDialog.getLatestDialog().dismiss();

        // The stored choice says on and the system says off: resyncing the switch opens nothing.
        prefs("AutoWhatsAppPrefs").edit().putBoolean("isAccessibilityEnabled", true).commit();
        // The stored flag is on while the system setting is off. On open the switch shows off, and
        // that resync must not count as a user change that opens settings.
        ActivityController<WhatsappSettingsActivity> wa =
                Robolectric.buildActivity(WhatsappSettingsActivity.class, openFromHome("WhatsApp Settings")).setup();
        Switch waSwitch = wa.get().findViewById(R.id.switchAccessibility);
        assertFalse(waSwitch.isChecked());
        assertNull(shadowOf(wa.get()).getNextStartedActivity());
        // A user turn-on opens the settings. After returning, the switch is off again, but the
        // stored flag stays true and a fresh restricted-setting dialog is showing.
        waSwitch.setChecked(true);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(wa.get()).getNextStartedActivity().getAction());
        wa.pause().resume();
        assertFalse(waSwitch.isChecked());
        assertNull(shadowOf(wa.get()).getNextStartedActivity());
        assertTrue(prefs("AutoWhatsAppPrefs").getBoolean("isAccessibilityEnabled", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(latestDialogMessage().startsWith("If you saw 'Restricted setting'"));

        // Writes an enabled list that has another service first. On resume, both screens find this
        // service in the colon-separated list and show on.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Service:" + SERVICE);
        controller.pause().resume();
        assertTrue(autobranding.isChecked());
        wa.pause().resume();
        assertTrue(waSwitch.isChecked());
        // Turning the switch off also just opens the system settings.
        waSwitch.setChecked(false);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(wa.get()).getNextStartedActivity().getAction());
    }
}
