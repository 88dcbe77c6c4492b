/*
 * Settings screen for automatic messaging that keeps an enable flag, a message text, a SIM choice,
 * an app-variant choice and one attachment (an image or a PDF) in private SharedPreferences, and
 * steers the user to turning the app's accessibility service on or off. onCreate restores the
 * stored values before it attaches any listeners, so restoring them writes nothing back and opens
 * no screen. A picked file goes from openFilePicker to onActivityResult, is copied by
 * saveFileToAppStorage into the app's external files folder, is recorded as a FileProvider URI and
 * is shown by loadSavedFile; deleteFile undoes this. The accessibility switch copies the system
 * state in onCreate and on every resume, and two boolean fields keep that copy from triggering the
 * listener and bring up a help dialog after the user returns from settings.
 */
package com.example.adgraph;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WhatsappSettingsActivity extends AppCompatActivity {

    private Switch whatsappToggle,switchAccessibility;
    private File savedImageFile,savedPdfFile;
    private EditText messageInput;
    /**
     * Request code that ties the document picker started in openFilePicker to its result in
     * onActivityResult.
     */
    private static final int PICK_FILE_REQUEST = 1;
    private TextView pdfNamePreview;
    private Button deleteFileButton;
    private ImageView imagePreview;
    private Spinner simSpinner;
    private Spinner waTypeSpinner;
    /**
     * Single store shared by every handler here; the attachment keys "whatsapp_image_uri" and
     * "whatsapp_pdf_uri" are kept so that at most one of them is set after a successful pick.
     */
    private SharedPreferences preferences;
    /**
     * Set only when the switch listener sends the user to accessibility settings; onResume reads
     * it once and then clears it.
     */
    private boolean openedAccessibilityFromToggle = false;
    // True while refreshSwitchStates copies the system state, so the listener skips that change.
    private boolean refreshingSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsapp_settings);
        ImageView infoButton = findViewById(R.id.infoButton);
        whatsappToggle = findViewById(R.id.whatsappToggle);
       switchAccessibility = findViewById(R.id.switchAccessibility);

        messageInput = findViewById(R.id.messageInput);
        Button saveButton = findViewById(R.id.saveSettingsButton);
        Button selectFileButton = findViewById(R.id.selectFileButton);
        imagePreview = findViewById(R.id.imagePreview);
        pdfNamePreview = findViewById(R.id.pdfNamePreview);
        deleteFileButton = findViewById(R.id.deleteImageButton);
        simSpinner = findViewById(R.id.simSpinner);
        waTypeSpinner = findViewById(R.id.waTypeSpinner);
        preferences = getSharedPreferences("AutoWhatsAppPrefs", MODE_PRIVATE);

        boolean isWhatsAppEnabled = preferences.getBoolean("whatsappEnabled", true);
        String savedMessage = preferences.getString("whatsapp_message", "");
        String savedSim = preferences.getString("selectedSim", "SIM 1");
        // With nothing saved, the default value selects index 1 below, so the second spinner entry
        // is preselected; any other saved value leaves the first entry.
        String savedWaType = preferences.getString("selectedWaType", "WhatsApp Business");
        if ("WhatsApp Business".equals(savedWaType)) {
            waTypeSpinner.setSelection(1);
        }
        boolean isAccessibilityEnabled = preferences.getBoolean("isAccessibilityEnabled", false);
        whatsappToggle.setChecked(isWhatsAppEnabled);
        messageInput.setText(savedMessage);
        // Restored before the listener is attached at 94, so this call neither saves the
        // preference nor opens settings; refreshSwitchStates at 124 then replaces it with the real
        // system state.
        switchAccessibility.setChecked(isAccessibilityEnabled);

        // Only "SIM 2" moves the spinner; any other stored text keeps index 0.
        if ("SIM 2".equals(savedSim)) {
            simSpinner.setSelection(1);
        }
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccessibilityInfoDialog();
            }
        });

        loadSavedFile();
        deleteFileButton.setOnClickListener(v -> deleteFile());
     // The app cannot turn its own service on or off, so both branches open the same system
     // accessibility list and only the hint text differs.
     switchAccessibility.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Skips changes made by refreshSwitchStates so a resume does not relaunch settings or
            // overwrite the stored flag.
            if (refreshingSwitch) return;
            preferences.edit().putBoolean("isAccessibilityEnabled", isChecked).apply();
            if (isChecked) {
                // Lets onResume tell a return from this trip apart from any other resume and check
                // whether enabling actually worked.
                openedAccessibilityFromToggle = true;
                Toast.makeText(this, "Find 'Adgraph Media App' under Downloaded Apps or Installed Apps\n", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // The settings screen is not kept in the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            } else {
                Toast.makeText(this, "To turn it OFF, disable 'Adgraph Media Accessibility' in this list.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });
        // Message, SIM and app variant are written only here, each through its own editor; the
        // enable switch and the attachment are saved as soon as they change instead.
        saveButton.setOnClickListener(v -> {
            String newMessage = messageInput.getText().toString();
            preferences.edit().putString("whatsapp_message", newMessage).apply();
            // The cast assumes the spinner adapter holds strings.
            String selectedSim = (String) simSpinner.getSelectedItem();
            preferences.edit().putString("selectedSim", selectedSim).apply();
            preferences.edit().putString("selectedWaType", (String) waTypeSpinner.getSelectedItem()).apply();
            Toast.makeText(this, "Business WA Settings Saved", Toast.LENGTH_SHORT).show();
        });

        selectFileButton.setOnClickListener(v -> openFilePicker());

        whatsappToggle.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.edit().putBoolean("whatsappEnabled", isChecked).apply());

        // Auto-refresh triggers for accessibility switches
        refreshSwitchStates();
    }

    private void showAccessibilityInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enable Accessibility Service");
        builder.setMessage("To enable automatic messaging, you need to turn on Accessibility Service for this app:\n\n" +
                "1️⃣ Open 'Accessibility Settings'.\n" +
                "2️⃣ Find 'Adgraph Media App' under Downloaded Apps or Installed Apps\n" +
                "3️⃣ Tap on it and enable Accessibility.\n" +
                "4️⃣ Return to the app and start using automation.");
        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton("Open Settings", (dialog, which) -> {
            Intent accessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(accessibilityIntent);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // A generic type plus EXTRA_MIME_TYPES lets the picker offer both images and PDFs in one
        // request.
        intent.setType("*/*");
        String[] mimeTypes = {"image/*", "application/pdf"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, PICK_FILE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, missing data and other request codes fall through untouched, as do
        // files whose type is neither image nor PDF.
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri selectedFileUri = data.getData();
            String mimeType = getContentResolver().getType(selectedFileUri);
            SharedPreferences.Editor editor = preferences.edit();

            if (mimeType != null && mimeType.startsWith("image/")) {
                // Every image is stored under the same fixed name, so a new pick overwrites the
                // previous copy.
                Uri fileUri = saveFileToAppStorage(selectedFileUri, Environment.DIRECTORY_PICTURES, "whatsapp_image.jpg");
                if (fileUri != null) {
                    editor.putString("whatsapp_image_uri", fileUri.toString());
                    // Clearing the other key keeps a single attachment on record; loadSavedFile
                    // would otherwise favour a leftover PDF.
                    editor.remove("whatsapp_pdf_uri");
                    editor.apply();
                    loadSavedFile();
                }
            } else if ("application/pdf".equals(mimeType)) {
                String pdfFileName = getFileNameFromUri(this, selectedFileUri);
                Uri fileUri = saveFileToAppStorage(selectedFileUri, Environment.DIRECTORY_DOCUMENTS, pdfFileName);
                if (fileUri != null) {
                    editor.putString("whatsapp_pdf_uri", fileUri.toString());
                    // The display name is stored so deleteFile can rebuild the path of the copied
                    // PDF.
                    editor.putString("whatsapp_pdf_filename", pdfFileName);
                    editor.remove("whatsapp_image_uri");
                    editor.apply();
                    loadSavedFile();
                }
            }
        }
    }
    /**
     * Tries the provider's DISPLAY_NAME column first and falls back to the URI's last path
     * segment, cut after its last slash; for example "primary:Download/report.pdf" becomes
     * "report.pdf".
     */
    public String getFileNameFromUri(Context context, Uri uri) {
         String result = null;

            if (uri.getScheme().equals("content")) {
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    // An empty cursor or a missing column leaves the result null, so the fallback
                    // below runs.
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (columnIndex != -1) {
                            result = cursor.getString(columnIndex);
                        }
                    }
                }
            }

            if (result == null) {
                result = uri.getLastPathSegment();
                if (result != null && result.contains("/")) {
                    result = result.substring(result.lastIndexOf("/") + 1);
                }
            }

            return result;
        }
    /**
     * Returns a content URI for the copy, or null after logging if creating, checking, copying or
     * building the URI fails; the caller treats null as "nothing saved".
     */
    private Uri saveFileToAppStorage(Uri sourceUri, String fileType, String fileName) {
        try {
            // fileType is a folder name such as Environment.DIRECTORY_PICTURES, created under the
            // app's own external files folder.
            File outputDir = new File(getExternalFilesDir(null), fileType);
            if (!outputDir.exists()) outputDir.mkdirs();

            File outputFile = new File(outputDir, fileName);
            // Canonical paths resolve any ".." in the name; a name like "../x.pdf" ends outside
            // basePath, so the IOException below stops the copy before any file is written.
            String basePath = outputDir.getCanonicalPath() + File.separator;
            if (!outputFile.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            try (InputStream inputStream = getContentResolver().openInputStream(sourceUri);
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes actually read.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            }

            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // the app declares, or this call throws and null is returned.
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", outputFile);

        } catch (Exception e) {
            Log.e("WhatsappSettings", "Error saving file", e);
            return null;
        }
    }

    /**
     * Shows at most one preview with the PDF checked first, and hides everything plus the delete
     * button when neither key is set.
     */
    private void loadSavedFile() {
        try {
            String savedPdfUri = preferences.getString("whatsapp_pdf_uri", null);
            String savedImageUri = preferences.getString("whatsapp_image_uri", null);

            if (savedPdfUri != null) {
                Uri pdfUri = Uri.parse(savedPdfUri);
                // The last segment of the stored FileProvider URI is the copied file's name, e.g.
                // "report.pdf".
                pdfNamePreview.setText("Selected PDF: " + pdfUri.getLastPathSegment());
                pdfNamePreview.setVisibility(View.VISIBLE);
                imagePreview.setVisibility(View.GONE);
                deleteFileButton.setVisibility(View.VISIBLE);
            } else if (savedImageUri != null) {
                Uri imageUri = Uri.parse(savedImageUri);
                Bitmap bitmap;
                try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                    // decodeStream returns null for data it cannot decode, which leaves the image
                    // view blank.
                    bitmap = BitmapFactory.decodeStream(in);
                }
                imagePreview.setImageBitmap(bitmap);
                imagePreview.setVisibility(View.VISIBLE);
                pdfNamePreview.setVisibility(View.GONE);
                deleteFileButton.setVisibility(View.VISIBLE);
            } else {
                imagePreview.setVisibility(View.GONE);
                pdfNamePreview.setVisibility(View.GONE);
                deleteFileButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e("FileView", "Error loading saved file", e);
        }
    }

    /**
     * Shows the stored image alone, without touching the PDF label or the delete button.
     */
    private void loadSavedImage() {
        String savedUri = preferences.getString("whatsapp_image_uri", null);
        if (savedUri != null) {
            Uri fileUri = Uri.parse(savedUri);
            try {
                Bitmap bitmap;
                try (InputStream in = getContentResolver().openInputStream(fileUri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                imagePreview.setImageBitmap(bitmap);
                imagePreview.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("LoadImage", "Error loading saved image", e);
            }
        }
    }

    /**
     * Shows the stored PDF name and delete button, without hiding the image preview.
     */
    private void loadSavedPdf() {
        String pdfUri = preferences.getString("whatsapp_pdf_uri", null);
        if (pdfUri != null) {
            Uri uri = Uri.parse(pdfUri);
            pdfNamePreview.setText("Selected PDF: " + uri.getLastPathSegment());
            pdfNamePreview.setVisibility(View.VISIBLE);
            deleteFileButton.setVisibility(View.VISIBLE);
        }
    }
    private void deleteFile() {
        // These paths match where saveFileToAppStorage wrote, since DIRECTORY_PICTURES and
        // DIRECTORY_DOCUMENTS are "Pictures" and "Documents".
        File imageFile = new File(getExternalFilesDir(null), "Pictures/whatsapp_image.jpg");
        // PDFs are stored under their original file name
        File pdfFile = new File(getExternalFilesDir(null), "Documents/" + preferences.getString("whatsapp_pdf_filename", "whatsapp_file.pdf"));

        // A key is removed only when its file existed and was deleted, so a failed delete keeps
        // the stored URI.
        if (imageFile.exists() && imageFile.delete()) {
            preferences.edit().remove("whatsapp_image_uri").apply();
            imagePreview.setVisibility(View.GONE);
        }

        if (pdfFile.exists() && pdfFile.delete()) {
            preferences.edit().remove("whatsapp_pdf_uri").apply();
            pdfNamePreview.setVisibility(View.GONE);
        }

        // The button is hidden and the toast shown whether or not anything was deleted.
        deleteFileButton.setVisibility(View.GONE);

        Toast.makeText(this, "File deleted", Toast.LENGTH_SHORT).show();
    }
    /**
     * Only calls setChecked when the states differ, and since refreshingSwitch is not set here,
     * the switch listener does run for that change.
     */
    private void updateAccessibilitySwitch() {
        boolean isEnabled = isAccessibilityServiceEnabled();
        if (switchAccessibility.isChecked() != isEnabled) {
            switchAccessibility.setChecked(isEnabled);
        }
    }
    /**
     * ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of "package/class" names; for
     * "a/b:com.example.adgraph/com.example.adgraph.MyAccessibilityService" the second token
     * matches and true is returned.
     */
    private boolean isAccessibilityServiceEnabled() {
        String service = "com.example.adgraph/com.example.adgraph.MyAccessibilityService"; // Your package and service class
        String enabledServices = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        // The setting can be null when no service is enabled, which gives false.
        if (enabledServices != null) {
            colonSplitter.setString(enabledServices);
            while (colonSplitter.hasNext()) {
                String accessibilityService = colonSplitter.next();
                if (accessibilityService.equalsIgnoreCase(service)) {
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, and again after each return from settings, so the switch
        // follows changes made outside the app.
        refreshSwitchStates();

        if (openedAccessibilityFromToggle) {
            boolean enabled = isAccessibilityServiceEnabled();
            // The service is still off after a trip started from the switch, so the help dialog
            // for restricted settings appears.
            if (!enabled) {
                showAccessibilityRestrictedDialog();
            }
        }
        // Cleared on every resume so the dialog shows at most once per trip.
        openedAccessibilityFromToggle = false;
    }

    private void refreshSwitchStates() {
        if (switchAccessibility != null) {
            boolean accessibilityEnabled = isAccessibilityServiceEnabled();
            // The listener fires during setChecked when the value changes, so the guard must be
            // raised before the call and lowered after it.
            refreshingSwitch = true;
            switchAccessibility.setChecked(accessibilityEnabled);
            refreshingSwitch = false;
        }
    }
    private void showAccessibilityRestrictedDialog() {
        // Uses the AppCompat dialog builder, unlike showAccessibilityInfoDialog, which uses the
        // framework one.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Accessibility restricted")
                .setMessage("If you saw 'Restricted setting' when trying to enable Adgraph Media Accessibility:\n\n" +
                        "1. Open App Info for this app\n" +
                        "2. Tap the menu (⋮) in the top-right corner\n" +
                        "3. Enable 'Allow restricted settings'\n" +
                        "4. Then go back to Accessibility and turn ON 'Adgraph Media Accessibility'.")
                .setPositiveButton("Open App Settings", (d, w) -> openAppSettings())
                .setNegativeButton("Close", null)
                .show();
    }

    private void openAppSettings() {
        // The "package:" URI opens the details page for this app only, where the
        // restricted-settings option is found.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        // NEW_TASK opens the details page in its own task, not on top of this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
