/*
 * Lets a user create or edit a business mini website: form fields, a logo and QR image, a product
 * list, an image gallery of up to ten entries, a theme color and a nature-of-business category. On
 * create it reads the stored contact number and fetches the existing record on a worker thread,
 * which decides whether the form or the view/update buttons are shown; the update path copies the
 * returned JSON into the views and lists. Picked images come back through onActivityResult: logo
 * and QR are encoded to Base64 JPEG right away, while gallery images are copied into a cache
 * folder and kept as file paths until submit. submitForm reads every field on a worker thread,
 * builds one JSON body and posts it, then stores the returned mini website URL under
 * "mini_website_url" in "app_prefs". That stored URL decides whether the next submit is an update,
 * and whether "view" has a page to open.
 */
package com.example.adgraph.miniwebsite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.adgraph.ColorAdapter;
import com.example.adgraph.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form state lives in fields shared by the click handlers, onActivityResult, the category dialog
 * and the worker threads started by fetchBusinessDetails, saveColorToDatabase and submitForm.
 */
public class MiniWebsiteActivity extends AppCompatActivity {
    // Preferences used to store custom categories
private static final String PREFS = "mini_website_prefs";
    /**
     * Key under which saveCategoriesToPrefs stores one JSON object that maps each group name to an
     * array of child names; loadCategoriesFromPrefs reads it back. It lives in the PREFS file, not
     * in "app_prefs", which the rest of the screen uses.
     */
    private static final String KEY_CUSTOM_CATEGORIES = "custom_categories_json";

    // UI Elements
    private EditText businessNameEditText, userNameEditText, ownerNameEditText, contactNumberEditText,upiEditText,
            altContactNumberEditText, addressEditText, videoEditText, emailEditText, aboutEditText,
            instagramIdEditText, facebookIdEditText, youtubeIdEditText, mapLinkEditText,
            phonePeNumberEditText, gPayNumberEditText, paytmNumberEditText, natureOfBusinessEditText, ourSpecialitiesEditText;
    private Button uploadLogoButton, uploadQrButton, addProductButton, viewButton,updateButton, submitButton,selectThemeColorButton;
    private ImageView logoPreview,qrPreview;
    private Uri logoUri, qrUri;
/**
 * Guard for submitForm: compareAndSet lets only one submission run at a time, so a second tap
 * while a request is in flight returns at once. The worker's finally block sets it back to false.
 */
private final AtomicBoolean isSubmitting = new AtomicBoolean(false);
/**
 * Base64 bodies sent as "logo" and "qrCode". They are filled from the server record (the text
 * after the comma of a data URI) or by encodeImageToBase64 after a pick. The delete buttons set
 * them to an empty string, and they stay null when nothing was ever set or encoding failed.
 */
String encodedLogo,encodedQR;
    private RecyclerView productsRecyclerView;
    private Button deleteQrButton, deleteLogoButton;
    // The username check's one queue, made on first use and stopped when the screen is destroyed.
    private RequestQueue queue;
    /**
     * Swatch colors for showColorSelectionDialog; each index is passed to ColorAdapter.getView, so
     * the dialog shows them in this order.
     */
    private final String[] colorHexCodes = {"#FF5733", "#3498db", "#27ae60", "#f39c12", "#9b59b6"};


    // Constants for Activity Results
    private static final int REQUEST_LOGO_PICK = 1;
    private static final int REQUEST_PRODUCT_PICK = 2;
    private static final int REQUEST_QR_PICK = 3;
    /**
     * Contact number read from "app_prefs" under "userContactNumber" (empty string when absent).
     * It is the lookup key for every fetch and the locked value shown in the contact field.
     */
    String saveduserContact;
    private LinearLayout actionButtonsLayout;
    private LinearLayout formLayout;
    private ProductAdapter productAdapter;
    /**
     * Backing list handed to ProductAdapter; every change below is followed by a notify call on
     * that adapter so the rows match the list.
     */
    private ArrayList<Product> productsList = new ArrayList<>();
    /**
     * Only the fallback for the saved "theme_color" when the swatch button is first colored;
     * choosing a swatch writes preferences and the server but leaves this field unchanged.
     */
    private String selectedColor = "#ec3835"; // default theme color
private static final String TAG = "UsernameCheck";
private RecyclerView galleryRecyclerView;
    private GalleryAdapter galleryAdapter;
    /**
     * Gallery entries, normally absolute paths of files in the "gallery_cache" folder. submitForm
     * also accepts entries that start with "http" and inline Base64 text, so whatever
     * GalleryEditorActivity returns is sent in one of those forms.
     */
    private ArrayList<String> galleryImages;        // stores image paths as strings
    private static final int REQUEST_GALLERY_PICK = 4;
    /**
     * Index of the gallery entry waiting to be replaced, or -1 when a pick should append. Set by
     * the "Edit (Replace)" option and reset to -1 once a gallery pick result has been handled.
     */
    private int pendingReplaceIndex = -1;
    private static final int REQUEST_GALLERY_EDIT = 5;
    /**
     * Set by the category dialog (group only on a group long-press, group plus child on a child
     * tap) and cleared by a long-press on the field; the value submitted is the field's text, not
     * these.
     */
    private String selectedBusinessGroup = "";
    private String selectedBusinessChild = "";
/**
 * Filled from the "categories.json" asset on the first dialog opening; LinkedHashMap keeps groups
 * in insertion order, which is the order the dialog lists them.
 */
private LinkedHashMap<String, List<String>> categoriesMap = new LinkedHashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same "app_prefs" file also holds "mini_website_url" and "theme_color", which other
        // methods read and write.
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        saveduserContact = prefs.getString("userContactNumber", "");
        // Starts before setContentView, but the worker only changes views through runOnUiThread
        // from another thread, which queues the work until this onCreate has returned and every
        // view below is bound.
        fetchBusinessDetails(saveduserContact, false,null);
        setContentView(R.layout.activity_mini_website);

        // --- Wire up UI elements ---
        businessNameEditText = findViewById(R.id.businessNameEditText);
        userNameEditText = findViewById(R.id.userNameEditText);
        ownerNameEditText = findViewById(R.id.ownerNameEditText);
        contactNumberEditText = findViewById(R.id.contactNumberEditText);

        // The contact field shows the stored number and cannot be edited; submitForm reads this
        // field, so it sends the stored number unless populateFields has replaced it with the
        // server's "contact_number".
        contactNumberEditText.setText(saveduserContact);

// Make it completely non-editable
        contactNumberEditText.setEnabled(false);
        contactNumberEditText.setFocusable(false);
        contactNumberEditText.setClickable(false);

// Make it look disabled (greyed out)
        contactNumberEditText.setTextColor(Color.parseColor("#777777"));

        altContactNumberEditText = findViewById(R.id.altContactNumberEditText);
        addressEditText = findViewById(R.id.addressEditText);
        videoEditText = findViewById(R.id.videoEditText);
        emailEditText = findViewById(R.id.emailEditText);
        aboutEditText = findViewById(R.id.aboutEditText);
        instagramIdEditText = findViewById(R.id.instagramIdEditText);
        facebookIdEditText = findViewById(R.id.facebookIdEditText);
        youtubeIdEditText = findViewById(R.id.youtubeIdEditText);
        mapLinkEditText = findViewById(R.id.mapLinkEditText);
        phonePeNumberEditText = findViewById(R.id.phonePeNumberEditText);
        gPayNumberEditText = findViewById(R.id.gPayNumberEditText);
        paytmNumberEditText = findViewById(R.id.paytmNumberEditText);
        upiEditText = findViewById(R.id.upiEditText);
        natureOfBusinessEditText = findViewById(R.id.natureOfBusinessEditText);
        // Attaches the tap (open picker) and long-press (clear) handlers; the field is looked up
        // again inside that method.
        initNatureOfBusinessPicker();
        ourSpecialitiesEditText = findViewById(R.id.ourSpecialitiesEditText);

        deleteLogoButton = findViewById(R.id.deleteLogoButton);
        deleteQrButton = findViewById(R.id.deleteQrButton);

        // Clearing sets encodedLogo to an empty string rather than null, so the next submit still
        // sends a "logo" key, with no image in it.
        deleteLogoButton.setOnClickListener(v -> {
            // clear image
            logoUri = null;
            encodedLogo = "";
            logoPreview.setImageDrawable(null);
            logoPreview.setVisibility(View.GONE);
            deleteLogoButton.setVisibility(View.GONE);
        });

        // Same clearing as the logo: encodedQR becomes empty and the QR preview and its delete
        // button are hidden.
        deleteQrButton.setOnClickListener(v -> {
            // clear image
            qrUri = null;
            encodedQR = "";
            qrPreview.setImageDrawable(null);
            qrPreview.setVisibility(View.GONE);
            deleteQrButton.setVisibility(View.GONE);
        });

// Call API when user leaves the username field
        userNameEditText.setOnFocusChangeListener((v, hasFocus) -> {
            // The check runs each time focus leaves the field; checkUsernameAvailability itself
            // returns early on blank text, so no request goes out then.
            if (!hasFocus) { // user left the field
                String username = userNameEditText.getText().toString().trim();
                checkUsernameAvailability(username);
            }
        });

        // TextWatcher on videoEditText to enforce max 6 videos
        videoEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the non-blank comma-separated links, e.g. "a,,b, c" splits to ["a", "",
                // "b", " c"], giving 3 valid links.
                if (s == null) return;
                String[] parts = s.toString().trim().split(",");
                int validLinks = 0;

                for (String part : parts) {
                    if (!part.trim().isEmpty()) {
                        validLinks++;
                    }
                }

                // With more than 6 links the text is rebuilt from the first 6 non-blank parts,
                // trimmed and joined by commas with no spaces, so blanks and any extra links are
                // dropped.
                if (validLinks > 6) {
                    StringBuilder limited = new StringBuilder();
                    int added = 0;

                    for (String part : parts) {
                        if (!part.trim().isEmpty() && added < 6) {
                            if (limited.length() > 0) limited.append(",");
                            limited.append(part.trim());
                            added++;
                        }
                    }

                    // Detaching the watcher before setText stops this rewrite from firing
                    // onTextChanged again on its own output; the caret then goes to the end and
                    // the watcher is attached again.
                    videoEditText.removeTextChangedListener(this);
                    videoEditText.setText(limited.toString());
                    videoEditText.setSelection(videoEditText.getText().length());
                    videoEditText.addTextChangedListener(this);

                    Toast.makeText(MiniWebsiteActivity.this, "Maximum 6 video links allowed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });

        galleryRecyclerView = findViewById(R.id.galleryRecyclerView);
        Button manageGalleryButton = findViewById(R.id.manageGalleryButton);
        // Sends the current gallery list to GalleryEditorActivity; the list it returns under
        // REQUEST_GALLERY_EDIT replaces galleryImages in onActivityResult.
        manageGalleryButton.setOnClickListener(v -> {
            Intent intent = new Intent(MiniWebsiteActivity.this, GalleryEditorActivity.class);
            intent.putStringArrayListExtra("EXTRA_GALLERY_LIST", galleryImages); // pass current gallery
            startActivityForResult(intent, REQUEST_GALLERY_EDIT);
        });
        uploadLogoButton = findViewById(R.id.uploadLogoButton);
        uploadQrButton = findViewById(R.id.uploadQrButton);
        logoPreview = findViewById(R.id.logoPreview);
        qrPreview = findViewById(R.id.QRPreview);
        productsRecyclerView = findViewById(R.id.productsRecyclerView);
        addProductButton = findViewById(R.id.addProductButton);
        submitButton = findViewById(R.id.submitButton);

        actionButtonsLayout = findViewById(R.id.actionButtonsLayout);
        formLayout = findViewById(R.id.formLayout);

        viewButton = findViewById(R.id.viewButton);
updateButton = findViewById(R.id.updateButton);
        // Load last selected color from SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // Restores the last chosen swatch; the stored value is either one of colorHexCodes or the
        // default, which Color.parseColor accepts.
        String savedColor = sharedPreferences.getString("theme_color", selectedColor);
        selectThemeColorButton = findViewById(R.id.selectThemeColorButton);
        selectThemeColorButton.setBackgroundColor(Color.parseColor(savedColor));

        selectThemeColorButton.setOnClickListener(v -> showColorSelectionDialog());

// Fetches the record again before viewing: fetchBusinessDetails first clears the stored URL, and
// viewWebsite runs only after a "success" response has stored the fresh one, so the page opened
// always comes from this fetch.
viewButton.setOnClickListener(view -> {
    fetchBusinessDetails(saveduserContact, false,this::viewWebsite);});
// Fetches with isUpdate true, which shows the form and fills every field from the server record.
updateButton.setOnClickListener(view -> {
    updateDetails();
});
        // Tooltip icons
        ImageView infoNature = findViewById(R.id.infoNature);
        infoNature.setOnClickListener(v -> showTooltip(v, "If you want to select only main category long-press on main category"));
        ImageView tt_specialities = findViewById(R.id.tt_specialities);
        tt_specialities.setOnClickListener(v -> showTooltip(v,"Enter each Speciality to the new line"));
        ImageView tt_username = findViewById(R.id.tt_username);
        tt_username.setOnClickListener(v->showTooltip(v,"You can enter username same as business name (do not use special characters like @,&,*,(),/,#)"));
        ImageView tt_videos = findViewById(R.id.tt_videos);
        tt_videos.setOnClickListener(v->{
            showTooltip(v,"Add multiple video links by inserting comma(,) between two links");
        });
        ImageView tt_instagram = findViewById(R.id.tt_instagram);
        tt_instagram.setOnClickListener(v->
                showTooltip(v, "Enter only instagram username")
        );
        ImageView tt_facebook = findViewById(R.id.tt_facebook);
        tt_facebook.setOnClickListener(v-> showTooltip(v, "Enter only facebook username"));
        ImageView tt_youtube = findViewById(R.id.tt_youtube);
        tt_youtube.setOnClickListener(v-> showTooltip(v, "Enter only youtube username"));
        // --- Initialize Product Adapter with edit/delete support ---
        productAdapter = new ProductAdapter(productsList, new ProductAdapter.OnProductActionListener() {
            // Opens AddProductActivity with the product's fields and list position;
            // onActivityResult reads a "position" extra from the result and treats -1 (absent) as
            // adding a new product.
            @Override
            public void onEditProduct(Product product, int position) {
                // Start AddProductActivity for editing
                Intent intent = new Intent(MiniWebsiteActivity.this, AddProductActivity.class);
                intent.putExtra("title", product.getTitle());
                intent.putExtra("description", product.getDescription());
                intent.putExtra("price", product.getPrice());
                intent.putExtra("imageBase64", product.getImageBase64());
                intent.putExtra("position", position); // used to update the same product on return
                startActivityForResult(intent, REQUEST_PRODUCT_PICK);
            }

            @Override
            public void onDeleteProduct(Product product, int position) {
                // Ensure position is valid
                if (position >= 0 && position < productsList.size()) {
                    // Removes the row, then notifies both the removal and the shifted range so
                    // later rows rebind and the positions passed to these callbacks match the list
                    // again.
                    productsList.remove(position);
                    productAdapter.notifyItemRemoved(position);
                    productAdapter.notifyItemRangeChanged(position, productsList.size());
                    Toast.makeText(MiniWebsiteActivity.this, "Product deleted", Toast.LENGTH_SHORT).show();

                    // Handle empty state
                    if (productsList.isEmpty()) {
                        handleEmptyProductsList();
                    }
                } else {
                    Toast.makeText(MiniWebsiteActivity.this, "Invalid product position", Toast.LENGTH_SHORT).show();
                }
            }

            private void handleEmptyProductsList() {
                Toast.makeText(MiniWebsiteActivity.this, "No products available.", Toast.LENGTH_SHORT).show();
            }

        });


        productsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        productsRecyclerView.setAdapter(productAdapter);
        galleryImages = new ArrayList<>();
        // Thumbnail callbacks: a tap opens the full-screen viewer, the edit request opens the
        // replace/delete menu and the delete request removes the entry directly.
        galleryAdapter = new GalleryAdapter(galleryImages, new GalleryAdapter.OnThumbActionListener() {
            @Override
            public void onThumbClick(int position) {
                // Build a filtered list of valid paths (skip nulls/empties)
                ArrayList<String> filtered = new ArrayList<>();
                // The viewer receives only non-empty entries, so the tapped position has to be
                // translated into that shorter list below.
                for (String u : galleryImages) {
                    if (u != null && !u.isEmpty()) filtered.add(u);
                }
                if (filtered.isEmpty()) {
                    Toast.makeText(MiniWebsiteActivity.this, "No images to show", Toast.LENGTH_SHORT).show();
                    return;
                }

                // map the clicked position to its index among the non-empty entries
                int startIndex = 0;
                // Walks the full list while counting non-empty entries; e.g. ["a", "", "b", "c"]
                // with position 2 gives startIndex 1, which is "b" in the filtered ["a", "b",
                // "c"]. A tap on an empty entry finds no match and starts at 0.
                int validIndex = 0;
                for (int idx = 0; idx < galleryImages.size(); idx++) {
                    String u = galleryImages.get(idx);
                    if (u != null && !u.isEmpty()) {
                        if (idx == position) {
                            startIndex = validIndex;
                            break;
                        }
                        validIndex++;
                    }
                }

                Intent intent = new Intent(MiniWebsiteActivity.this, GalleryActivity.class);
                intent.putStringArrayListExtra("extra_images", filtered);
                intent.putExtra("extra_start_index", startIndex);
                startActivity(intent);
            }

            @Override
            public void onThumbEditRequest(int position) {
                showGalleryItemOptions(position);
            }

            @Override
            public void onThumbDeleteRequest(int position) {
                removeGalleryItemAt(position);
            }
        });
        // Thumbnails are laid out three to a row.
        galleryRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        galleryRecyclerView.setAdapter(galleryAdapter);
// --- Set up click listeners ---

        uploadLogoButton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_LOGO_PICK));
        // Logo and QR picks use the media store chooser; the picked content Uri comes back as the
        // result's data.
        uploadQrButton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_QR_PICK));
        // Launched with no extras, so the result carries no "position" and onActivityResult adds a
        // new product.
        addProductButton.setOnClickListener(v -> startActivityForResult(new Intent(MiniWebsiteActivity.this, AddProductActivity.class), REQUEST_PRODUCT_PICK));
        submitButton.setOnClickListener(v -> submitForm());
    }


    public void showActionButtons() {
        actionButtonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the site in a browser by appending the stored URL part to the base address from
     * resources; an empty stored value means there is no site yet, so only a toast is shown.
     */
    private void viewWebsite() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String miniWebsiteUrl = prefs.getString("mini_website_url", "");
        if(miniWebsiteUrl.isEmpty()){
            Toast.makeText(this,"No Mini website available. Please submit the form first.",Toast.LENGTH_SHORT).show();
        }
else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.get_mini_website_by_mini_website_url)+miniWebsiteUrl)));
        }
    }
    /**
     * Re-fetches with isUpdate true so the form is shown and filled from the server, then edited
     * and sent again by submitForm.
     */
    private void updateDetails() {

        fetchBusinessDetails(saveduserContact, true,null);
    }
    /**
     * Fetches the business record for the contact number on a new thread and routes the UI: a
     * non-empty record shows the action buttons (or the filled form when isUpdate is true), while
     * an empty record or a 404 shows an empty form. onSuccess runs on the UI thread after a
     * "success" status, once the fresh URL has been stored.
     */
    private void fetchBusinessDetails(String saveduserContact,Boolean isUpdate,Runnable onSuccess) {

        String url = getString(R.string.get_business_details_by_contact_number) + saveduserContact;
SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Clearing the stored URL first means a failed or non-success fetch leaves no URL behind,
        // so viewWebsite and submitForm treat the site as absent until a successful fetch stores
        // one.
        prefs.edit().putString("mini_website_url", "").apply();
        new Thread(() -> {
            try {
                URL apiEndpoint = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) apiEndpoint.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");

                int responseCode = urlConnection.getResponseCode();

                // Only a 200 body is parsed; 404 means no record, and any other code only shows a
                // toast.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    // Parse response JSON
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    String status = jsonResponse.getString("status");

                    // A missing "status" or "data" key makes getString/getJSONObject throw, and
                    // the outer catch turns that into an error toast.
                    if (status.equals("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");

                        try {
                            // Store mini website link in SharedPreferences

                            prefs.edit().putString("mini_website_url", data.optString("mini_website_url", "")).apply();
                            // apply() updates the in-memory preferences at once, so a viewWebsite
                            // run through onSuccess reads the URL written just before it, even for
                            // an empty record.
                            if (onSuccess!=null) {
                                runOnUiThread(onSuccess);
                            }
                            // An empty "data" object means the user has nothing saved yet: the
                            // form is shown whatever isUpdate is, and nothing is populated.
                            if (data.length() == 0) {
                                runOnUiThread(() -> {
                                    formLayout.setVisibility(View.VISIBLE);
                                    actionButtonsLayout.setVisibility(View.GONE);
                                });
                                return;
                            }

                            // Handle populate/update/view logic
                            if (isUpdate) {
                                // In update mode the form is made visible and populateFields posts
                                // its own UI work, so both land on the main thread in that order.
                                runOnUiThread(() -> {
                                    formLayout.setVisibility(View.VISIBLE);
                                    actionButtonsLayout.setVisibility(View.GONE);
                                });
                                populateFields(data);
                            } else {
                                runOnUiThread(() -> {
                                    formLayout.setVisibility(View.GONE);
                                    actionButtonsLayout.setVisibility(View.VISIBLE);
                                });
                            }

                        } catch (Exception e) {
                            Log.e("Data Processing", "Error: " + e.getMessage(), e);
                        }

                    } else {
                        Log.e("API Response", "Status: " + status);
                        runOnUiThread(() -> Toast.makeText(MiniWebsiteActivity.this, "Failed to fetch details.", Toast.LENGTH_SHORT).show());
                    }

                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Not found: the URL stays empty, so the next submit sends isUpdate false, and
                    // the form is shown without a toast.
                    prefs.edit().putString("mini_website_url", "").apply();
                    // 404: No data found, always show form
                    runOnUiThread(() -> {
                        formLayout.setVisibility(View.VISIBLE);
                        actionButtonsLayout.setVisibility(View.GONE);
                    });
                } else {
                    // Any other HTTP status only logs and shows the code; the layout visibility is
                    // left as it was.
                    Log.e("ThreadExecution", "Server error: Response code " + responseCode);
                    runOnUiThread(() -> Toast.makeText(MiniWebsiteActivity.this, "Server Error: " + responseCode, Toast.LENGTH_SHORT).show());
                }

            } catch (Exception e) {
                Log.e("ThreadExecution", "Exception: " + e.getMessage(), e);
                runOnUiThread(() -> Toast.makeText(MiniWebsiteActivity.this, "Error fetching data: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    // Populate fields from JSON data
    private void populateFields(JSONObject data) {
        // Called from the fetch worker, so the whole body runs inside runOnUiThread; the
        // runOnUiThread calls inside it then run immediately, since they are already on the main
        // thread.
        try {
            // Missing keys become empty strings through optString, so an older record without a
            // field clears that field rather than leaving earlier text.
            runOnUiThread(() -> {
            try {
                // Basic Info
                businessNameEditText.setText(data.optString("business_name", ""));
                userNameEditText.setText(data.optString("user_name", ""));
                ownerNameEditText.setText(data.optString("owner_name", ""));
                contactNumberEditText.setText(data.optString("contact_number", ""));
                altContactNumberEditText.setText(data.optString("altContactNumber", ""));
                addressEditText.setText(data.optString("address", ""));
                videoEditText.setText(data.optString("video", ""));
                emailEditText.setText(data.optString("email", ""));
                aboutEditText.setText(data.optString("about", ""));
                // Social Media
                instagramIdEditText.setText(data.optString("instagramId", ""));
                facebookIdEditText.setText(data.optString("facebookId", ""));
                youtubeIdEditText.setText(data.optString("youtubeId", ""));
                mapLinkEditText.setText(data.optString("mapLink", ""));

                // Payment Info
                phonePeNumberEditText.setText(data.optString("phonePeNumber", ""));
                gPayNumberEditText.setText(data.optString("gPayNumber", ""));
                paytmNumberEditText.setText(data.optString("paytmNumber", ""));
                upiEditText.setText(data.optString("upiId",""));

                // Nature of Business + Specialities
                natureOfBusinessEditText.setText(data.optString("natureOfBusiness", ""));
                ourSpecialitiesEditText.setText(data.optString("ourSpecialities", ""));

                // Logo Preview (Base64)
                String base64Logo = data.optString("logo_path", "");
                if (!base64Logo.isEmpty()) {
                    // The stored value is a data URI of the form "header,body"; only the body is
                    // kept for resubmitting, while decodeBase64ToBitmap strips the header itself.
                    // A value that fails to decode hides the preview but still keeps encodedLogo.
                    encodedLogo = base64Logo.split(",")[1];
                    Bitmap logoBitmap = decodeBase64ToBitmap(base64Logo);
                    if (logoBitmap != null) {
                        runOnUiThread(() -> {
                            logoPreview.setImageBitmap(logoBitmap);
                            logoPreview.setVisibility(View.VISIBLE);
                            deleteLogoButton.setVisibility(View.VISIBLE);
                        });
                    } else {
                        runOnUiThread(() -> {
                            logoPreview.setVisibility(View.GONE);
                            deleteLogoButton.setVisibility(View.GONE);
                        });
                    }
                } else {
                    encodedLogo = "";
                    runOnUiThread(() -> {
                        logoPreview.setVisibility(View.GONE);
                        deleteLogoButton.setVisibility(View.GONE);
                    });
                }

                // QR Code Preview (Base64)
                String base64QrCode = data.optString("qrCode_path", "");
                if (!base64QrCode.isEmpty()) {
                    // Same handling as the logo: keep the Base64 body for the next submit and show
                    // the preview only when it decodes to a bitmap.
                    encodedQR = base64QrCode.split(",")[1];
                    Bitmap qrBitmap = decodeBase64ToBitmap(base64QrCode);
                    if (qrBitmap != null) {
                        runOnUiThread(() -> {
                            qrPreview.setImageBitmap(qrBitmap);
                            qrPreview.setVisibility(View.VISIBLE);
                            deleteQrButton.setVisibility(View.VISIBLE);
                        });
                    } else {
                        runOnUiThread(() -> {
                            qrPreview.setVisibility(View.GONE);
                            deleteQrButton.setVisibility(View.GONE);
                        });
                    }
                } else {
                    encodedQR = "";
                    runOnUiThread(() -> {
                        qrPreview.setVisibility(View.GONE);
                        deleteQrButton.setVisibility(View.GONE);
                    });
                }

                // Products
                JSONArray productsArray = data.optJSONArray("products");
                // The product list is replaced only when the record has a "products" array;
                // keeping each product's "id" lets submitForm send it back so the server can match
                // existing products.
                if (productsArray != null) {
                    productsList.clear();
                    for (int i = 0; i < productsArray.length(); i++) {
                        JSONObject productObj = productsArray.getJSONObject(i);
                        // An absent id becomes "", the same marker new products use, so submitForm
                        // omits "id" for it.
                        String id = productObj.optString("id", "");
                        String image = productObj.optString("image","");
                        Product product = new Product(
                                id,
                                productObj.optString("title", ""),
                                productObj.optString("description", ""),
                                productObj.optString("price", ""),
                                image
                        );
                        productsList.add(product);
                    }
                    productAdapter.notifyDataSetChanged();
                }



                // The gallery arrives as Base64 strings and is stored as files: the cache folder
                // is emptied, then each item is written as "gallery_<i>_<millis>.jpg" and its path
                // added.
                JSONArray arr = data.optJSONArray("gallery");
                if (arr != null) {
                    // clear cache folder before adding new ones
                    clearGalleryCacheFolder();
                    // The list is cleared together with the folder, so it never points at the
                    // files just deleted.
                    galleryImages.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            // Items that are null or fail to decode are skipped, so later images
                            // move up and the list can hold fewer entries than the array.
                            String base64 = arr.optString(i, null);
                            if (base64 != null) {
                                String path = writeBase64ToCacheAndReturnPath(base64, "gallery_" + i);
                                if (path != null) galleryImages.add(path);
                            }
                        } catch (Exception e) {
                            Log.e("populateFields", "gallery item error: " + e.getMessage(), e);
                        }
                    }
                    if (galleryAdapter != null) galleryAdapter.notifyDataSetChanged();
                }
                } catch (Exception e) {
                    Log.e("populateFields", "Error populating fields: " + e.getMessage(), e);

                }
        });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("populateFields", "Error: " + e.getMessage());
        }
    }

    /**
     * Menu for one thumbnail; an index outside the list (e.g. from a stale tap after a removal)
     * does nothing.
     */
    private void showGalleryItemOptions(int replaceIndex) {
        if (replaceIndex < 0 || replaceIndex >= galleryImages.size()) return;

        String[] options = {"Edit (Replace)", "Delete", "Cancel"};

        new AlertDialog.Builder(this)
                .setTitle("Gallery item")
                .setItems(options, (dialog, which) -> {
                    // Replacement is two-step: the index is remembered here, and the single-image
                    // branch of REQUEST_GALLERY_PICK in onActivityResult uses it when the pick
                    // returns.
                    if (which == 0) {
                        // Edit -> pick a replacement (only one)
                        pendingReplaceIndex = replaceIndex;

                        // The document picker is asked for a persistable read grant;
                        // onActivityResult's multi-select path tries takePersistableUriPermission
                        // for the Uris it receives.
                        Intent openDoc = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        openDoc.addCategory(Intent.CATEGORY_OPENABLE);
                        openDoc.setType("image/*");
                        openDoc.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        openDoc.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // GET_CONTENT is offered as an extra choice in the same chooser, for apps
                        // that do not serve OPEN_DOCUMENT.
                        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
                        getContent.setType("image/*");
                        getContent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                        Intent chooser = Intent.createChooser(openDoc, "Select image to replace");
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{getContent});

                        // Both choices return through REQUEST_GALLERY_PICK; a cancelled pick
                        // reaches onActivityResult without RESULT_OK and returns at once.
                        startActivityForResult(chooser, REQUEST_GALLERY_PICK);

                    } else if (which == 1) {
                        // Delete
                        new AlertDialog.Builder(this)
                                .setMessage("Delete this image?")
                                .setPositiveButton("Delete", (d2, w2) -> removeGalleryItemAt(replaceIndex))
                                .setNegativeButton("Cancel", null)
                                .show();
                    } else {
                        // Cancel
                        dialog.dismiss();
                    }
                })
                .show();
    }



    /**
     * Accepts either a bare Base64 string or a "header,body" data URI and returns null when the
     * bytes are not valid Base64 (the decoder throws, caught below) or BitmapFactory cannot decode
     * them.
     */
    private Bitmap decodeBase64ToBitmap(String base64String) {
        try {
            // If base64String contains "base64," prefix, remove it
            if (base64String.contains(",")) {
                // Keeps the text after the first comma, which is the payload of a data URI.
                base64String = base64String.split(",")[1];
            }

            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a one-row, horizontally scrolling picker from ColorAdapter views; a swatch tap
     * applies and saves the color at once, and OK only closes the dialog.
     */
    private void showColorSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Theme Color");

        // Create a HorizontalScrollView and LinearLayout for horizontal scrolling
        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        // Swatch views are placed straight into a LinearLayout instead of a list view, so each
        // getView call gets a null convertView and creates its own view.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(8, 8, 8, 8);

        // Create a custom adapter for the color swatches
        ColorAdapter colorAdapter = new ColorAdapter(this, colorHexCodes, selectedColorHex -> {
            // This callback will be triggered when a color is selected
            selectThemeColorButton.setBackgroundColor(Color.parseColor(selectedColorHex)); // Update button color

            // Save selected color to SharedPreferences
            SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
            sharedPreferences.edit().putString("theme_color", selectedColorHex).apply();
            saveColorToDatabase(selectedColorHex);
        });

        // Add each color swatch view to the LinearLayout
        for (int i = 0; i < colorHexCodes.length; i++) {
            // The callback passed above runs on every swatch tap: it recolors the button, saves
            // "theme_color" locally and sends it to the server.
            View colorSwatchView = colorAdapter.getView(i, null, linearLayout);
            linearLayout.addView(colorSwatchView);
        }

        // Add LinearLayout to ScrollView
        scrollView.addView(linearLayout);

        // Set the scrollable view in the dialog
        builder.setView(scrollView);

        // Add OK button
        builder.setPositiveButton("OK", (dialog, which) -> {
            // The color is already updated when clicked in the swatch
        });
        builder.show();
    }

    /**
     * Posts the chosen color on a new thread together with the stored mini website URL, which is
     * how the server finds the site; with no site saved yet, the URL sent is an empty string.
     */
    private void saveColorToDatabase(String colorHex) {
        new Thread(() -> {
            SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
            String miniWebsiteUrl = sharedPreferences.getString("mini_website_url", "");
            try {


                // JSON body: {"theme_color": <hex>, "mini_website_url": <stored URL>}.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("theme_color", colorHex);
                jsonObject.put("mini_website_url",miniWebsiteUrl);


                URL url = new URL(getString(R.string.update_theme_color));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoOutput(true);

                // Write JSON data
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();

                // getResponseCode sends the request and waits for the status; the error stream
                // checked next is non-null only for an error response.
                int responseCode = connection.getResponseCode();

                // Read error if exists
                InputStream errorStream = connection.getErrorStream();
                // The error body is only logged; the toast shown depends on the status code below.
                if (errorStream != null) {
                    BufferedReader errReader = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder errResponse = new StringBuilder();
                    String line;
                    while ((line = errReader.readLine()) != null) {
                        errResponse.append(line);
                    }
                    errReader.close();
                    Log.e("SubmitThemeColor", "Error Response: " + errResponse.toString());
                }

                // Success needs both HTTP 200 and "status" equal to "success" in the body; other
                // outcomes show failure toasts.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Success, parse response JSON
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    String responseStr = response.toString();

                    try {
                        JSONObject responseJson = new JSONObject(responseStr);
                        String status = responseJson.getString("status");

                        if (status.equals("success")) {
                            runOnUiThread(() -> {
                                Toast.makeText(MiniWebsiteActivity.this, "Theme Color Changed Successfully: ", Toast.LENGTH_SHORT).show();

                            });
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(getApplicationContext(), "Theme color submission failed.", Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (Exception e) {
                        Log.e("SubmitThemeColor", "Error parsing response JSON: " + e.getMessage());
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), "Error parsing response", Toast.LENGTH_SHORT).show();
                        });
                    }

                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "Failed to submit theme color", Toast.LENGTH_SHORT).show();
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), "Error submitting theme color", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below needs RESULT_OK and a result Intent; a cancelled or empty result
        // changes nothing.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == REQUEST_LOGO_PICK) {
            // The preview is shown before the size check, so a rejected oversized image stays
            // visible while encodedLogo keeps its earlier value.
            logoUri = data.getData();
            logoPreview.setImageURI(logoUri);
            logoPreview.setVisibility(View.VISIBLE);
            deleteLogoButton.setVisibility(View.VISIBLE); // Show delete button when logo is selected


            // Encode logo image if it's from the gallery
            if (isImageTooLarge(logoUri, 3)) {
                // 3 MB here is 3 × 1024 × 1024 = 3,145,728 bytes, compared with the size the
                // content provider reports.
                Toast.makeText(this, "Image is too large. Please select an image under 3MB.", Toast.LENGTH_LONG).show();
                return;
            } else {
                // The picked image is EXIF-rotated, scaled to at most 800 px and sent as JPEG;
                // null when the stream cannot be read or decoded.
                encodedLogo = encodeImageToBase64(logoUri);
            }

        } else if (requestCode == REQUEST_QR_PICK) {
            qrUri = data.getData();
            qrPreview.setImageURI(qrUri);
            qrPreview.setVisibility(View.VISIBLE);
            deleteQrButton.setVisibility(View.VISIBLE); // Show delete button when QR code is selected


            // Encode QR image if it's from the gallery
            if (isImageTooLarge(qrUri, 3)) {
                Toast.makeText(this, "Image is too large. Please select an image under 3MB.", Toast.LENGTH_LONG).show();
                return;
            } else {
                encodedQR = encodeImageToBase64(qrUri);
            }

        } else if (requestCode == REQUEST_PRODUCT_PICK) {
            String title = data.getStringExtra("title");
            String desc = data.getStringExtra("description");
            String price = data.getStringExtra("price");
            String base64 = data.getStringExtra("imageBase64");

            // -1 (absent) marks a new product; any other value is the list position the edit
            // started from.
            int position = data.getIntExtra("position", -1); // -1 = add new

            if (position != -1) {
                // EDIT mode -> preserve id from existing product
                String existingId = productsList.get(position).getId();
                // An edited product keeps the id of the product at that position, so submitForm
                // sends it as an update of that product on the server.
                Product updated = new Product(existingId, title, desc, price, base64);
                productsList.set(position, updated);
                productAdapter.notifyItemChanged(position);
                Toast.makeText(this, "Product updated", Toast.LENGTH_SHORT).show();
            } else {
                // ADD new product
                if (title != null && desc != null && base64 != null) {
                    // new product id is ""; submit includes "id" only when present
                    Product newProduct = new Product("", title, desc, price, base64);
                    // A new product needs title, description and image; price may be null and is
                    // stored as is.
                    productsList.add(newProduct);
                    productAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, "Invalid product data", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == REQUEST_GALLERY_PICK) {
            // Multiple selected URIs passed as strings
            ArrayList<String> uris = data.getStringArrayListExtra("EXTRA_SELECTED_URIS");
            // Multi-select results carry Uri strings under "EXTRA_SELECTED_URIS"; without that
            // list the single-Uri branch further down runs.
            if (uris != null && !uris.isEmpty()) {
                // Only non-empty entries count toward the ten-image limit.
                int existingCount = 0;
                for (String s : galleryImages) {
                    if (s != null && !s.isEmpty()) existingCount++;
                }
                // During a replace the first incoming image takes an existing slot, so it is not
                // counted against the free slots.
                boolean isReplace = pendingReplaceIndex >= 0 && pendingReplaceIndex < galleryImages.size();
                // Free slots, e.g. 8 existing images give remaining = 2.
                int remaining = Math.max(0, 10 - existingCount);
                int incoming = uris.size();
                if (isReplace) incoming = Math.max(0, incoming - 1);

                // limit to max 10 images in total
                if (incoming > remaining) {
                    // Keeps only what fits: 8 existing and 4 picked keeps 2; with 10 existing and
                    // a replace of 3 picked, incoming is 2 > 0, so allowed is 1 and only the
                    // replacement is used.
                    int allowed = remaining + (isReplace ? 1 : 0);
                    Toast.makeText(this, "You can add maximum 10 images. Only first " + allowed + " selected will be used.", Toast.LENGTH_LONG).show();
                    ArrayList<String> limited = new ArrayList<>();
                    for (int i = 0; i < Math.min(uris.size(), allowed); i++) limited.add(uris.get(i));
                    uris = limited;
                }

                // Row count before the loop, used afterwards to announce every appended row in one
                // range.
                int sizeBefore = galleryImages.size();
                int added = 0;
                int skipped = 0;
                // Each Uri is checked for size, copied into the cache folder and then either
                // replaces the pending slot or is appended; null, oversized or uncopyable ones are
                // skipped or counted as skipped.
                for (int i = 0; i < uris.size(); i++) {
                    String uriString = uris.get(i);
                    if (uriString == null) continue;
                    Uri uri;
                    try {
                        uri = Uri.parse(uriString);
                        if (uri == null) continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Keeps read access to the Uri beyond this result when the provider granted a
                    // persistable permission; a provider that did not simply throws, which is
                    // ignored.
                    try {
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {}

                    if (isImageTooLarge(uri, 3)) {
                        skipped++;
                        continue;
                    }
                    // The copy prefix includes the loop index, so images copied within the same
                    // millisecond still get different file names.
                    String copiedPath = copyUriToCacheAndReturnPath(uri, "gallery_add_" + i);
                    if (copiedPath == null) {
                        skipped++;
                        continue;
                    }

                    // Only the first successful image uses the pending slot: the old file is
                    // deleted, the path is swapped in and pendingReplaceIndex is reset, so the
                    // rest are appended.
                    if (pendingReplaceIndex >= 0) {
                        if (pendingReplaceIndex < galleryImages.size()) {
                            // replace the pending item and delete its old file
                            try {
                                String old = galleryImages.get(pendingReplaceIndex);
                                if (old != null) new File(old).delete();
                            } catch (Exception ignored) {}
                            galleryImages.set(pendingReplaceIndex, copiedPath);
                            if (galleryAdapter != null) galleryAdapter.notifyItemChanged(pendingReplaceIndex);
                        } else if (galleryImages.size() < 10) {
                            galleryImages.add(copiedPath);
                            if (galleryAdapter != null) galleryAdapter.notifyItemInserted(galleryImages.size() - 1);
                            added++;
                        } else {
                            skipped++;
                        }
                        pendingReplaceIndex = -1;
                    } else if (galleryImages.size() < 10) {
                        // Appended rows are not announced here; the range notification after the
                        // loop covers them.
                        galleryImages.add(copiedPath);
                        added++;
                    } else {
                        skipped++;
                    }
                }

                // Rows appended during the loop are announced together and the grid scrolls to the
                // last one; otherwise a full refresh redraws any replaced slot.
                int insertedCount = galleryImages.size() - sizeBefore;
                if (insertedCount > 0 && galleryAdapter != null) {
                    galleryAdapter.notifyItemRangeInserted(sizeBefore, insertedCount);
                    galleryRecyclerView.smoothScrollToPosition(galleryImages.size() - 1);
                } else if (galleryAdapter != null) {
                    galleryAdapter.notifyDataSetChanged();
                }

                // Counts only appended images; a replacement is not included in "added".
                String msg = String.format("%d image(s) added", added);
                if (skipped > 0) msg = msg + String.format(" — %d image(s) skipped", skipped);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            // Single-image result, which is how the replace menu's picker returns; the image is
            // checked, copied, and replaces the pending slot or is appended.
            Uri single = data.getData(); // single uri
            if (single != null) {
                // copy then save path into galleryImages (replace or append)
                // Enforce max size (3 MB) first
                if (isImageTooLarge(single, 3)) {
                    // pendingReplaceIndex is reset on every outcome of this branch, so a failed
                    // replace does not turn the next pick into a replace as well.
                    Toast.makeText(this, "Image is too large. Please select an image under 3MB.", Toast.LENGTH_LONG).show();
                    pendingReplaceIndex = -1;
                    return;
                }

                // Copied under the "gallery_replace" prefix into the gallery cache folder, with
                // the time in milliseconds making the name unique.
                String copiedPath = copyUriToCacheAndReturnPath(single, "gallery_replace");
                if (copiedPath == null) {
                    Toast.makeText(this, "Failed to load selected image", Toast.LENGTH_SHORT).show();
                    pendingReplaceIndex = -1;
                    return;
                }

                // Replaces only while the remembered index is still inside the list; otherwise the
                // image is appended to the end.
                if (pendingReplaceIndex >= 0 && pendingReplaceIndex < galleryImages.size()) {
                    // delete old replaced file if present
                    try {
                        String old = galleryImages.get(pendingReplaceIndex);
                        if (old != null) {
                            File f = new File(old);
                            if (f.exists()) f.delete();
                        }
                    } catch (Exception ignored) {}
                    galleryImages.set(pendingReplaceIndex, copiedPath);
                    if (galleryAdapter != null) galleryAdapter.notifyItemChanged(pendingReplaceIndex);
                } else {
                    // append
                    galleryImages.add(copiedPath);
                    if (galleryAdapter != null) galleryAdapter.notifyItemInserted(galleryImages.size() - 1);
                }
                // Reset once the single image has been placed, whether it replaced a slot or was
                // appended.
                pendingReplaceIndex = -1;
            } else {
                Toast.makeText(this, "No image selected", Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == REQUEST_GALLERY_EDIT) {
            if (data == null) return;

            // The editor's result replaces the gallery wholesale; clear and addAll keep the same
            // list object that was given to GalleryAdapter.
            ArrayList<String> updatedGallery = data.getStringArrayListExtra("EXTRA_GALLERY_LIST_UPDATED");
            if (updatedGallery != null) {
                // Replace local gallery list
                galleryImages.clear();
                galleryImages.addAll(updatedGallery);
                if (galleryAdapter != null) galleryAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Collects the form, products, gallery, logo and QR into one JSON body and posts it on a
     * worker thread. The button is disabled and the isSubmitting flag held until the finally
     * block, which also runs after a validation return, so the button always comes back.
     */
    private void submitForm() {
        // compareAndSet flips the flag from false to true in one step, so two quick taps cannot
        // both start a submission.
        if (!isSubmitting.compareAndSet(false, true)) return; // already submitting
        runOnUiThread(() -> {
            submitButton.setEnabled(false);
            submitButton.setText("Submitting…");
        });
        new Thread(() -> {
            // --- Check saved URL to decide isUpdate ---
            SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
            // A non-empty stored URL means the site already exists, and the request is sent with
            // isUpdate true.
            String miniWebsiteUrl = prefs.getString("mini_website_url", "");
            try {

                String businessName = businessNameEditText.getText().toString().trim();
                String userName = userNameEditText.getText().toString().trim();
                String ownerName = ownerNameEditText.getText().toString().trim();
                String contactNumber = contactNumberEditText.getText().toString().trim();
                String altContactNumber = altContactNumberEditText.getText().toString().trim();
                String address = addressEditText.getText().toString().trim();
                String video = videoEditText.getText().toString().trim();
                String email = emailEditText.getText().toString().trim();
                String about = aboutEditText.getText().toString().trim();
                String instagramId = instagramIdEditText.getText().toString().trim();
                String facebookId = facebookIdEditText.getText().toString().trim();
                String youtubeId = youtubeIdEditText.getText().toString().trim();
                String mapLink = mapLinkEditText.getText().toString().trim();
                String natureOfBusiness = natureOfBusinessEditText.getText().toString();
                String ourSpecialities = ourSpecialitiesEditText.getText().toString().trim();
                // A short map link keeps only the part after ".gl/", e.g. "x.gl/abc123" becomes
                // "abc123".
                if(mapLink.contains(".gl/")){
                    mapLink = mapLink.split(".gl/")[1];
                }
                String phonePeNumber = phonePeNumberEditText.getText().toString().trim();
                String gPayNumber = gPayNumberEditText.getText().toString().trim();
                String paytmNumber = paytmNumberEditText.getText().toString().trim();
                String upiId = upiEditText.getText().toString().trim();
                // Required fields are checked in order (business name, user name, contact number,
                // address, email); the first empty one shows its toast and ends the submit.
                if(businessName.isEmpty()){
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "Please fill Business Name", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                else if(userName.isEmpty()){
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "Please fill UserName", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                else if(contactNumber.isEmpty()){
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "Please fill Contact Number", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                else if(address.isEmpty()){
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "Please fill Address", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                else if(email.isEmpty()){
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "Please fill Email", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                // --- Submit Products ---
                JSONArray productsArray = new JSONArray();
                // Each product becomes {id?, image, title, description, price}; the image loses
                // any data URI header so only the Base64 body is sent.
                for (Product product : productsList) {
                    JSONObject obj = new JSONObject();
                    // Only products loaded from the server have an id; new ones carry "" and are
                    // sent without the key.
                    if (product.getId() != null && !product.getId().isEmpty()) {
                        obj.put("id", product.getId());
                    }
                    String img = product.getImageBase64();
                    if (img.contains(",")) img = img.split(",")[1];
                    obj.put("image", img);
                    obj.put("title", product.getTitle());
                    obj.put("description", product.getDescription());
                    obj.put("price", product.getPrice());
                    productsArray.put(obj);
                }

                // --- Submit Gallery (base64 strings as strings) -- limit to 10 images ---
                JSONArray galleryArray = new JSONArray();
                // Counts entries actually added, so at most ten gallery items are sent even when
                // blank or undecodable entries are skipped.
                int processed = 0;
                for (String uriPath : galleryImages) {
                    if (processed >= 10) break;

                    if (uriPath == null || uriPath.trim().isEmpty()) {
                        continue;
                    }

                    String base64Image = null;

                    // Entries that start with "http" are sent unchanged as links.
                    if (uriPath.startsWith("http")) {
                        galleryArray.put(uriPath);
                        processed++;
                        continue;
                    }

                    // Local file
                    if (new File(uriPath).exists()) {
                        // A cached file is downscaled to fit 1024 px and re-encoded as JPEG at
                        // quality 70, giving unwrapped Base64.
                        base64Image = readFileAsBase64Compressed(uriPath);
                    }

                    // Handle data:image format
                    else if (uriPath.contains(",")) {
                        // Otherwise an entry with a comma is taken as a data URI and its body
                        // kept, and anything else is sent as bare Base64.
                        base64Image = uriPath.split(",")[1]; // Strip data URI header
                    }

                    // Fallback to bare base64
                    else {
                        base64Image = uriPath;
                    }

                    if (base64Image != null && !base64Image.isEmpty()) {
                        galleryArray.put(base64Image);
                        processed++;
                    }
                }



                // --- Build final request JSON ---
                JSONObject requestJson = new JSONObject();
                // isUpdate is true exactly when a mini website URL is stored, i.e. after a
                // successful fetch or submit.
                requestJson.put("isUpdate", false);
                if (!miniWebsiteUrl.isEmpty()) {
                    requestJson.put("isUpdate", true);
                } else {
                    requestJson.put("isUpdate", false);
                }

                requestJson.put("business_name", businessName);
                requestJson.put("user_name", userName);
                requestJson.put("owner_name", ownerName);
                requestJson.put("contact_number", contactNumber);
                requestJson.put("altContactNumber", altContactNumber);
                requestJson.put("address", address);
                requestJson.put("video", video);
                requestJson.put("email", email);
                requestJson.put("about", about);
                requestJson.put("instagramId", instagramId);
                requestJson.put("facebookId", facebookId);
                requestJson.put("youtubeId", youtubeId);
                requestJson.put("mapLink", mapLink);
                requestJson.put("phonePeNumber", phonePeNumber);
                requestJson.put("gPayNumber", gPayNumber);
                requestJson.put("paytmNumber", paytmNumber);
                requestJson.put("upiId", upiId);
                requestJson.put("gallery", galleryArray);
                requestJson.put("natureOfBusiness", natureOfBusiness);
                requestJson.put("ourSpecialities", ourSpecialities);
                // Base64 images
                if (encodedLogo != null && !encodedLogo.isEmpty() && encodedLogo.contains(",")) {
                    // Strips a data URI header if one is present; the field itself is overwritten,
                    // so later submits send the same bare body.
                    encodedLogo = encodedLogo.split(",")[1]; // remove "data:image/jpeg;base64,"
                }
                if (encodedQR != null && !encodedQR.isEmpty() && encodedQR.contains(",")) {
                    encodedQR = encodedQR.split(",")[1]; // remove "data:image/jpeg;base64,"
                }
                requestJson.put("logo", encodedLogo);
                requestJson.put("qrCode", encodedQR);
                requestJson.put("products", productsArray);

                // --- Submit Request ---

                String submitUrl = getString(R.string.submit_mini_website);

                // The endpoint comes from the "submit_mini_website" string resource; the body is
                // the JSON built above, sent as UTF-8 JSON.
                URL url = new URL(submitUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(requestJson.toString());
                writer.flush();
                writer.close();

                // getResponseCode sends the body and waits for the status; any error body is read
                // next only for logging.
                int responseCode = connection.getResponseCode();

                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    BufferedReader errReader = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder errResponse = new StringBuilder();
                    String line;
                    while ((line = errReader.readLine()) != null) {
                        errResponse.append(line);
                    }
                    errReader.close();
                    Log.e("SubmitForm", "Error Response: " + errResponse.toString());
                }

                // Success needs HTTP 200 and "status" equal to "success"; the "data" string in the
                // reply is the site's URL part.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    String responseStr = response.toString();

                    try {
                        JSONObject responseJson = new JSONObject(responseStr);
                        String status = responseJson.getString("status");

                        if (status.equals("success")) {
                            // Storing the returned URL makes the next submit an update and gives
                            // viewWebsite a page to open.
                            String data = responseJson.getString("data");
                            // Store mini_website_url in SharedPreferences
                            getSharedPreferences("app_prefs", MODE_PRIVATE)
                                    .edit()
                                    .putString("mini_website_url", data)
                                    .apply();
                            // After a successful submit the form is hidden and the view/update
                            // buttons are shown, the same state a later fetch produces.
                            runOnUiThread(() -> {
                                Toast.makeText(getApplicationContext(), "Mini Website submitted successfully.", Toast.LENGTH_SHORT).show();
                                formLayout.setVisibility(View.GONE);
                                actionButtonsLayout.setVisibility(View.VISIBLE);
                            });
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(getApplicationContext(), "Form submission failed.", Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (Exception e) {
                        Log.e("SubmitForm", "Error parsing response JSON: " + e.getMessage());
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), "Error parsing response", Toast.LENGTH_SHORT).show();
                        });
                    }

                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "Failed to submit form", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), "Error submitting form", Toast.LENGTH_SHORT).show();
                });
            } finally {
                // Runs after success, failure, an exception or a validation return, so the button
                // always comes back and isSubmitting is cleared for the next tap.
                runOnUiThread(() -> {
                    submitButton.setEnabled(true);
                    submitButton.setText("Submit");
                });
                isSubmitting.set(false);
            }
        }).start();
    }


    /**
     * Removes one gallery entry, updates the grid and deletes the file behind it when the entry is
     * a local path; link entries have no file, so nothing is deleted for them.
     */
    private void removeGalleryItemAt(int index) {
        // An index from a stale callback outside the list is ignored.
        if (index < 0 || index >= galleryImages.size()) return;
        String removed = galleryImages.remove(index);
        if (galleryAdapter != null) {
            // The changed range covers the rows after the removed one, whose positions have all
            // moved down by one.
            galleryAdapter.notifyItemRemoved(index);
            galleryAdapter.notifyItemRangeChanged(index, galleryImages.size() - index);
        }
        // delete file from cache if it was a local cached file
        try {
            // The file is deleted only when it exists, so deleting a path already cleared by
            // clearGalleryCacheFolder has no effect.
            if (removed != null) {
                File f = new File(removed);
                if (f.exists()) f.delete();
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Decodes a Base64 image (optionally with a data URI header) into "gallery_<millis>.jpg"
     * directly in the cache root and returns its absolute path, or null when decoding or writing
     * fails.
     */
    private String saveBase64ToCacheFile(String base64String) {
        try {
            if (base64String.contains(",")) base64String = base64String.split(",")[1];
            byte[] data = Base64.decode(base64String, Base64.DEFAULT);
            String filename = "gallery_" + System.currentTimeMillis() + ".jpg";
            File dir = getCacheDir(); // app-specific cache dir
            File outFile = new File(dir, filename);
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(data);
            fos.flush();
            fos.close();
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("saveBase64ToCacheFile", "error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads a whole file into memory and returns it as Base64 with DEFAULT flags, which adds line
     * breaks; null when the file is missing or unreadable.
     */
    private String fileToBase64(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) return null;
            FileInputStream fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) bos.write(buf, 0, len);
            fis.close();
            byte[] b = bos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("fileToBase64", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Read the content:// URI, decode it (with downsampling), compress to JPEG,
     * and return a Base64 string (no "data:image/jpeg;base64," prefix).
     */
    private String encodeUriToBase64ForUpload(String uriString) {
        // Decodes the image twice: once for its size only, then at a power-of-two sample size
        // chosen from that size.
        if (uriString == null) return null;
        try {
            Uri uri = Uri.parse(uriString);
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opts);
            in.close();

            in = getContentResolver().openInputStream(uri);
            // With inJustDecodeBounds only outWidth and outHeight are filled, and no pixel memory
            // is used for that first pass.
            int width = opts.outWidth, height = opts.outHeight;
            int inSampleSize = 1;
            int maxDim = 1024;
            // Doubles the sample size until both sides fit 1024, e.g. 4000×3000 goes 1 → 2
            // (2000×1500) → 4 (1000×750).
            while (width / inSampleSize > maxDim || height / inSampleSize > maxDim) {
                inSampleSize *= 2;
            }

            BitmapFactory.Options finalOpts = new BitmapFactory.Options();
            finalOpts.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, finalOpts);
            in.close();

            if (bitmap == null) return null;

            // Compress to JPEG to shrink size
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos); // quality 75
            byte[] bytes = baos.toByteArray();
            baos.close();
            bitmap.recycle();

            // NO_WRAP returns a single line with no line breaks.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copy a content:// URI stream into app cache and return absolute file path.
     * Returns null if copy failed.
     *
     * @param uri    content:// uri
     * @param prefix file name prefix e.g. "gallery_incoming"
     */
    private String writeUriToCacheAndReturnPath(Uri uri, String prefix) {
        // Streams the Uri into a temp file in the cache root; createTempFile adds a unique part
        // after the prefix, so repeated calls never overwrite each other.
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            File outDir = getCacheDir();
            if (!outDir.exists()) outDir.mkdirs();
            File outFile = File.createTempFile(prefix + "_", ".jpg", outDir);
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) fos.write(buf, 0, len);
            fos.flush();
            fos.close();
            in.close();
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Decode base64 and save to cache directory as jpg, returning absolute path
    private String writeBase64ToCacheAndReturnPath(String base64String, String namePrefix) {
        // Writes a Base64 image into the "gallery_cache" folder and returns its absolute path;
        // blank input or a decode or write failure returns null.
        try {
            if (base64String == null || base64String.trim().isEmpty()) return null;
            // A data URI's header is dropped; text without a comma is decoded as it is.
            String raw = base64String.contains(",") ? base64String.split(",")[1] : base64String;
            byte[] data = Base64.decode(raw, Base64.DEFAULT);
            File cacheDir = new File(getCacheDir(), "gallery_cache");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // populateFields passes "gallery_<i>" as the prefix, so items written within the same
            // millisecond still get distinct names.
            String filename = namePrefix + "_" + System.currentTimeMillis() + ".jpg";
            File outFile = new File(cacheDir, filename);
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(data);
            fos.flush();
            fos.close();
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("CacheWrite", "Error writing base64 to cache: " + e.getMessage(), e);
            return null;
        }
    }

    // Copy a URI (content://) into the app cache and return absolute path
    private String copyUriToCacheAndReturnPath(Uri uri, String prefix) {
        // Streams the Uri's bytes unchanged into "gallery_cache" under "<prefix>_<millis>.jpg" and
        // returns the path; null for a null Uri, no stream, or any I/O failure.
        if (uri == null) return null;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            // The same folder clearGalleryCacheFolder empties, so picked images are removed along
            // with the fetched ones when the record is loaded again.
            File cacheDir = new File(getCacheDir(), "gallery_cache");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            String filename = prefix + "_" + System.currentTimeMillis() + ".jpg";
            File outFile = new File(cacheDir, filename);
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) fos.write(buf, 0, len);
            fos.flush();
            fos.close();
            in.close();
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("CopyUri", "Error copying uri to cache: " + e.getMessage(), e);
            return null;
        }
    }


    /**
     * Turns a picked image into Base64 JPEG: decode, rotate upright from its EXIF orientation, fit
     * within 800 px, compress at quality 70. Returns null at any failing step.
     */
    private String encodeImageToBase64(Uri uri) {
        try {
            InputStream imageStream = getContentResolver().openInputStream(uri);
            if (imageStream == null) {
                Log.e("EncodeImage", "Image stream is null.");
                return null;
            }

            // Decoded at full size, since the resize happens only after rotation.
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
            if (bitmap == null) {
                Log.e("EncodeImage", "Failed to decode image stream.");
                return null;
            }

            // Get orientation using ExifInterface
            int rotationAngle;
            // EXIF is read from a second stream because the first was consumed by decoding.
            try (InputStream exifStream = getContentResolver().openInputStream(uri)) {
                rotationAngle = getRotationFromExif(new ExifInterface(exifStream));
            }

            // Rotate bitmap
            bitmap = rotateBitmap(bitmap, rotationAngle);

            // Resize to max 800px
            bitmap = resizeBitmap(bitmap, 800);

            // Convert to Base64
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // compress returns false when the bitmap cannot be encoded; that case returns null
            // rather than an empty string.
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
            if (!success) {
                Log.e("EncodeImage", "Failed to compress image.");
                return null;
            }

            byte[] byteArray = outputStream.toByteArray();
            // DEFAULT flags wrap the output into lines; submitForm sends it without changes as
            // "logo" or "qrCode".
            return Base64.encodeToString(byteArray, Base64.DEFAULT);

        } catch (Exception e) {
            Log.e("EncodeImage", "Error encoding image: " + e.getMessage(), e);
            return null;
        }
    }
    /**
     * Maps only the three pure rotation tags to degrees; normal, missing, mirrored and transposed
     * orientations all give 0.
     */
    private int getRotationFromExif(ExifInterface ei) {
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Angle 0 returns the same bitmap without copying; otherwise a rotated copy is made, with
     * width and height swapped for 90 and 270.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        if (angle == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales so the longer side is at most maxSize while keeping the aspect ratio; the factor is
     * capped at 1, so small images keep their size.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // e.g. 1600×1200 with 800 gives min(0.5, 0.667) = 0.5, so the result is 800×600.
        float scale = Math.min(1f, Math.min((float) maxSize / width, (float) maxSize / height));
        int newWidth = Math.round(width * scale);
        int newHeight = Math.round(height * scale);

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Compares the size the content provider reports (OpenableColumns.SIZE) with maxSizeInMB ×
     * 1024 × 1024 bytes.
     */
    private boolean isImageTooLarge(Uri imageUri, long maxSizeInMB) {
        try {
            long fileSizeInBytes = 0;
            // With no cursor the size stays 0, so the image counts as small enough.
            Cursor cursor = getContentResolver().query(imageUri, null, null, null, null);
            if (cursor != null) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                fileSizeInBytes = cursor.getLong(sizeIndex);
                cursor.close();
            }
            // e.g. with 3 MB, a 3,200,000-byte image is too large, while 3,145,728 bytes is
            // exactly the limit and allowed.
            return fileSizeInBytes > (maxSizeInMB * 1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure in the query ends here, so an image whose size cannot be read is allowed
        // through.
        return false;
    }
    /**
     * Loads a local image, shrinks it to fit 1024 px, compresses it to JPEG at quality 70 and
     * returns unwrapped Base64; null when the file is missing or cannot be decoded.
     */
    private String readFileAsBase64Compressed(String path) {
        try {
            // Check if file exists
            File file = new File(path);
            if (!file.exists()) return null;

            // Decode bounds only
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // This first pass reads only the dimensions, which choose the sample size below.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            // Downsample bitmap
            int width = opts.outWidth;
            int height = opts.outHeight;
            int inSampleSize = 1;
            int maxDim = 1024;

            // Power-of-two sampling: 2400×1800 gives 1200×900 at 2, still over 1024, so 4 is used
            // and the decode is about 600×450.
            while (width / inSampleSize > maxDim
                    || height / inSampleSize > maxDim) {
                inSampleSize *= 2;
            }

            BitmapFactory.Options finalOpts = new BitmapFactory.Options();
            finalOpts.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, finalOpts);

            if (bitmap == null) return null;

            // Scale down if needed
            float scale = Math.min(
                    (float) maxDim / bitmap.getWidth(),
                    (float) maxDim / bitmap.getHeight()
            );

            // Sampling alone can leave a side above 1024 (e.g. a 5000-px width needs sample 8 →
            // 625 but a narrower image may land just over), so this exact scale brings the longer
            // side down to 1024.
            if (scale < 1.0f) {
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale),
                        true
                );
            }

            // Compress to JPEG 70%
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] bytes = baos.toByteArray();

            baos.close();
            bitmap.recycle();

            // NO_WRAP output is a single line, ready to be put into the gallery JSON array.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);

        } catch (Exception e) {
            Log.e("ReadBase64Compressed", "Error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Deletes every file directly inside "gallery_cache", which holds both fetched and copied
     * gallery images, before populateFields writes the fresh set; the folder itself is kept.
     */
    private void clearGalleryCacheFolder() {
        try {
            File dir = new File(getCacheDir(), "gallery_cache");
            if (!dir.exists()) return;
            File[] files = dir.listFiles();
            // listFiles returns null when the path cannot be listed; then there is nothing to
            // delete.
            if (files == null) return;
            for (File f : files) {
                try { f.delete(); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Log.e("GalleryCache", "Error clearing cache: " + e.getMessage(), e);
        }
    }

    // Read a local file and return Base64 string (no data: prefix)
    private String readFileAsBase64(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) return null;
            FileInputStream fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) bos.write(buf, 0, len);
            fis.close();
            byte[] data = bos.toByteArray();
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("ReadBase64", "Error reading file to base64: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Adapter for the category dialog's expandable list: group names come from groupList, and each
     * group's children come from map looked up by that name.
     */
    private class CategoriesDialogAdapter extends BaseExpandableListAdapter {

        private final Context ctx;
        private List<String> groupList;
        private LinkedHashMap<String, List<String>> map;

        public CategoriesDialogAdapter(Context ctx, List<String> groupList, LinkedHashMap<String, List<String>> map) {
            this.ctx = ctx;
            this.groupList = groupList;
            this.map = map;
        }

        /**
         * Swaps in the filtered groups and map from the search box and redraws; the caller expands
         * the groups again afterwards.
         */
        public void updateData(List<String> groups, LinkedHashMap<String, List<String>> m) {
            this.groupList = groups;
            this.map = m;
            notifyDataSetChanged();
        }

        /**
         * A group missing from the map, or mapped to null, reports zero children.
         */
        @Override public int getGroupCount() { return groupList == null ? 0 : groupList.size(); }
        @Override public int getChildrenCount(int groupPosition) {
            String g = groupList.get(groupPosition);
            List<String> kids = map.get(g);
            return kids == null ? 0 : kids.size();
        }
        /**
         * Returns "" instead of throwing for positions outside the current data, which the
         * child-click handler treats as an invalid selection.
         */
        public String getGroupSafely(int groupPosition) {
            if (groupList == null || groupPosition < 0 || groupPosition >= groupList.size()) return "";
            return groupList.get(groupPosition);
        }

        public String getChildSafely(int groupPosition, int childPosition) {
            if (groupList == null || groupPosition < 0 || groupPosition >= groupList.size()) return "";
            String g = groupList.get(groupPosition);
            List<String> kids = map == null ? null : map.get(g);
            if (kids == null || childPosition < 0 || childPosition >= kids.size()) return "";
            return kids.get(childPosition);
        }

        /**
         * Unlike the safe variants, these throw on an out-of-range group position; a group with no
         * child list gives "".
         */
        @Override public String getGroup(int groupPosition) { return groupList.get(groupPosition); }
        @Override public String getChild(int groupPosition, int childPosition) {
            String g = groupList.get(groupPosition);
            List<String> kids = map.get(g);
            return kids == null ? "" : kids.get(childPosition);
        }

        /**
         * Ids are plain positions, which move whenever a search filters the lists; that is why
         * hasStableIds is false.
         */
        @Override public long getGroupId(int groupPosition) { return groupPosition; }
        @Override public long getChildId(int groupPosition, int childPosition) { return childPosition; }
        @Override public boolean hasStableIds() { return false; }

        /**
         * Inflates a header row only when no recycled view is given, then sets the group name.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(ctx).inflate(R.layout.group_header, parent, false);
            }
            TextView tv = v.findViewById(R.id.txtGroup);
            tv.setText(getGroup(groupPosition));
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(ctx).inflate(R.layout.item_category_child, parent, false);
            }
            TextView tv = v.findViewById(R.id.txtChild);
            tv.setText(getChild(groupPosition, childPosition));
            return v;
        }

        @Override public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
    }

    /**
     * Tap opens the category dialog; long-press clears the chosen group, child and field text.
     */
    private void initNatureOfBusinessPicker() {
        natureOfBusinessEditText = findViewById(R.id.natureOfBusinessEditText);
        natureOfBusinessEditText.setOnClickListener(v -> showCategoryPickerDialog());
        // Returning true consumes the long-press, so it does not also fire the tap handler.
        natureOfBusinessEditText.setOnLongClickListener(v -> {
            selectedBusinessGroup = "";
            selectedBusinessChild = "";
            natureOfBusinessEditText.setText("");
            return true;
        });
    }

    /**
     * Shows a searchable dialog of all groups and children. A child tap sets "Group › Child", a
     * group long-press sets only the group, and a group tap just expands or collapses it; both
     * selections close the dialog.
     */
    private void showCategoryPickerDialog() {
        // inflate the dialog layout
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_category_picker, null);
        SearchView searchView = dialogView.findViewById(R.id.catSearch);
        ExpandableListView elv = dialogView.findViewById(R.id.catExpandableList);

        // load data from assets on first use
        if (categoriesMap.isEmpty()) {
            // The asset is read only while the map is still empty, so a load that found nothing is
            // tried again on the next opening.
            categoriesMap.putAll(loadCategoriesFromAssets("categories.json"));
        }

        // initial adapter data
        List<String> groups = new ArrayList<>(categoriesMap.keySet());
        // The adapter gets the full map here; search results later replace both lists through
        // updateData.
        CategoriesDialogAdapter dlgAdapter = new CategoriesDialogAdapter(this, groups, categoriesMap);
        elv.setAdapter(dlgAdapter);

        // create the dialog with a Cancel button
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setNegativeButton("Cancel", (d, w) -> d.dismiss())
                .create();

        // expand all groups by default
        elv.post(() -> {
            // Expansion is posted so it runs after the list has the adapter attached and has been
            // laid out.
            for (int i = 0; i < dlgAdapter.getGroupCount(); i++) elv.expandGroup(i);
        });

        // search filtering
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) { return false; }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Matching is case-insensitive substring search on the trimmed text; an empty
                // query shows the full map again.
                String q = newText == null ? "" : newText.trim().toLowerCase();
                LinkedHashMap<String, List<String>> filtered = new LinkedHashMap<>();

                if (q.isEmpty()) {
                    filtered.putAll(categoriesMap);
                } else {
                    for (Map.Entry<String, List<String>> en : categoriesMap.entrySet()) {
                        String group = en.getKey();
                        List<String> kids = en.getValue();
                        // if group itself matches, include whole group
                        if (group.toLowerCase().contains(q)) {
                            // A group name match keeps all of that group's children; otherwise
                            // only matching children are kept, e.g. "car" with children ["Car
                            // Repair", "Bike"] keeps ["Car Repair"], and a group with none is
                            // dropped.
                            filtered.put(group, kids);
                            continue;
                        }
                        // else include only matching children
                        List<String> matched = new ArrayList<>();
                        if (kids != null) {
                            for (String c : kids) if (c != null && c.toLowerCase().contains(q)) matched.add(c);
                        }
                        if (!matched.isEmpty()) filtered.put(group, matched);
                    }
                }

                // update adapter and expand groups
                List<String> newGroups = new ArrayList<>(filtered.keySet());
                // Positions change after each filter, so groups are expanded again in a posted
                // pass once the list has been redrawn.
                dlgAdapter.updateData(newGroups, filtered);
                elv.post(() -> {
                    for (int i = 0; i < dlgAdapter.getGroupCount(); i++) elv.expandGroup(i);
                });
                return true;
            }
        });

        //  Child click handler: set form field, dismiss dialog
        elv.setOnChildClickListener((parent, v, gp, cp, id) -> {
            try {
                // Reads through the adapter the list currently holds, so a click during a filtered
                // search gets the filtered names.
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                if (!(adapter instanceof CategoriesDialogAdapter)) {
                    Toast.makeText(this, "Adapter error", Toast.LENGTH_SHORT).show();
                    return true;
                }

                CategoriesDialogAdapter a = (CategoriesDialogAdapter) adapter;
                // The safe getters return "" for positions outside the current data, and the check
                // below rejects that.
                String group = a.getGroupSafely(gp);
                String child = a.getChildSafely(gp, cp);

                // defensive: if group or child empty -> ignore
                if (group == null || group.isEmpty() || child == null || child.isEmpty()) {
                    Toast.makeText(this, "Selection invalid", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Both names are remembered, but the submitted value is the text written into the
                // field next.
                selectedBusinessGroup = group;
                selectedBusinessChild = child;

                // form value: "Group › Child"
                natureOfBusinessEditText.setText(group + " › " + child);

                // close dialog
                dialog.dismiss();

            } catch (Exception e) {
                Log.e("CategoryDialog", "onChildClick error", e);
                Toast.makeText(this, "Error selecting category", Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        // Group click: expand/collapse
        elv.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            // Returning true replaces the default group-click behaviour with this explicit toggle.
            if (parent.isGroupExpanded(groupPosition)) parent.collapseGroup(groupPosition);
            else parent.expandGroup(groupPosition);
            return true; // consumed
        });

// Group long-click: select the whole group (set text and dismiss)
        elv.setOnItemLongClickListener((parent, view, position, id) -> {
            try {
                // The flat list position is turned into a packed position so a group row can be
                // told apart from a child row.
                long pos = elv.getExpandableListPosition(position);
                int type = ExpandableListView.getPackedPositionType(pos);
                // Only group rows select on long-press; child rows fall through to return false
                // and are not consumed.
                if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                    CategoriesDialogAdapter a = (CategoriesDialogAdapter) elv.getExpandableListAdapter();
                    if (a == null) return false;

                    String group = a.getGroup(groupPosition);
                    if (group == null || group.trim().isEmpty()) {
                        Toast.makeText(this, "Invalid category", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // user long-pressed a group -> select whole group
                    selectedBusinessGroup = group;
                    selectedBusinessChild = "";
                    natureOfBusinessEditText.setText(group);

                    dialog.dismiss();
                    return true;
                }
            } catch (Exception e) {
                Log.e("CategoryDialog", "group long-click error", e);
            }
            // Also reached when the handler fails, so the long-press is reported as not handled.
            return false;
        });

        dialog.show();
    }

    /**
     * Stores the map as one JSON object, each group mapping to an array of children, under
     * KEY_CUSTOM_CATEGORIES in the PREFS file; a failure is only logged.
     */
    private void saveCategoriesToPrefs(LinkedHashMap<String, List<String>> catMap) {
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, List<String>> en : catMap.entrySet()) {
                JSONArray arr = new JSONArray();
                for (String s : en.getValue()) arr.put(s);
                obj.put(en.getKey(), arr);
            }
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_CUSTOM_CATEGORIES, obj.toString()).apply();
        } catch (Exception e) {
            Log.e("saveCategoriesToPrefs", e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the map written by saveCategoriesToPrefs; a group whose value is not an array gets
     * an empty child list.
     */
    private LinkedHashMap<String, List<String>> loadCategoriesFromPrefs() {
        try {
            String raw = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_CUSTOM_CATEGORIES, null);
            // null, rather than an empty map, means nothing has been saved; an unreadable value
            // also gives null through the catch below.
            if (raw == null) return null;
            JSONObject obj = new JSONObject(raw);
            LinkedHashMap<String, List<String>> map = new LinkedHashMap<>();
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String gk = it.next();
                JSONArray arr = obj.optJSONArray(gk);
                List<String> kids = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) kids.add(arr.optString(i));
                map.put(gk, kids);
            }
            return map;
        } catch (Exception e) {
            Log.e("loadCategoriesFromPrefs", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Parses an asset shaped as {"Group": ["Child", ...], ...} into an ordered map; on any error
     * it returns whatever was parsed before the failure, possibly an empty map.
     */
    private LinkedHashMap<String, List<String>> loadCategoriesFromAssets(String file) {
        LinkedHashMap<String, List<String>> map = new LinkedHashMap<>();
        try {
            InputStream is = getAssets().open(file);
            // Reads the asset in one call into a buffer sized from available() and decodes it as
            // UTF-8.
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            String json = new String(buf, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                JSONArray arr = obj.getJSONArray(k);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) list.add(arr.getString(i));
                map.put(k, list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never null, so showCategoryPickerDialog can call putAll on the result directly.
        return map;
    }

    // show tooltip popup
    private void showTooltip(View anchor, String text) {
        // Shows a small popup with the given text under the anchor and closes it after 3 seconds.
        View popupView = getLayoutInflater().inflate(R.layout.tooltip_layout, null);
        TextView tv = popupView.findViewById(R.id.tvTooltip);
        tv.setText(text);

        // Size of popup
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        // Shown just below the anchor and lifted 20 px; the popup is focusable, so a touch outside
        // also closes it.
        popupWindow.showAsDropDown(anchor, 0, -20);

        // Auto dismiss after 3 seconds
        popupView.postDelayed(() -> popupWindow.dismiss(), 3000);
    }

    /**
     * Asks the server whether the username is taken; a taken name shows a toast, clears the field
     * and puts focus back on it. Volley delivers both callbacks on the main thread, so they touch
     * views directly.
     */
    private void checkUsernameAvailability(String username) {
        if (username == null || username.trim().isEmpty()) {
            return;
        }

        // The trimmed name is URL-encoded before it is appended to the validation endpoint from
        // resources.
        String encoded = Uri.encode(username.trim());
        String url = getString(R.string.username_validation) + encoded;

        // Created on first use and reused by later checks; onDestroy stops it.
        if (queue == null) queue = Volley.newRequestQueue(this);

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // A missing "exists" key counts as available, so nothing happens.
                        boolean exists = response.optBoolean("exists", false);
                        if (exists) {
                            Toast.makeText(this, "Username not available. Please choose another.", Toast.LENGTH_SHORT).show();
                            userNameEditText.setText("");
                            userNameEditText.requestFocus();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "JSON parse error: " + e.getMessage(), e);
                        Toast.makeText(this, "Invalid server response", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Fallback text shown when the error has neither a cause nor a message.
                    String cause = "Unknown error";
                    try {
                        Log.e(TAG, "Volley error: ", error);

                        // If server returned an HTTP response, show statusCode and body
                        if (error.networkResponse != null) {
                            // With an HTTP response: 404 gets its own message, other 4xx codes
                            // show the body's "message" (or the raw body when it is not JSON), and
                            // any other status shows only the code.
                            int code = error.networkResponse.statusCode;
                            String body = "";
                            try {
                                byte[] bytes = error.networkResponse.data;
                                if (bytes != null) body = new String(bytes, StandardCharsets.UTF_8);
                            } catch (Exception ignored) {}

                            Log.e(TAG, "HTTP status: " + code + ", body: " + body);

                            // show friendly message depending on code
                            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                                Toast.makeText(this,
                                        "Username-check service not available on server (404). Please try again later.",
                                        Toast.LENGTH_LONG).show();
                            } else if (code >= 400 && code < 500) {
                                // client error (eg. 400/401/403)
                                try {
                                    JSONObject errJson = new JSONObject(body);
                                    String msg = errJson.optString("message", body);
                                    Toast.makeText(this, "Server error: " + msg, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    Toast.makeText(this, "Error checking username: HTTP " + code, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, "Server error: HTTP " + code, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        // No response: network error (timeout, offline, DNS, SSL, etc)
                        if (error.getCause() != null) {
                            // Without a response the error is a network failure; its cause, or
                            // else its message, is shown.
                            cause = error.getCause().toString();
                        } else if (error.getMessage() != null) {
                            cause = error.getMessage();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error reading volley error: " + ex.getMessage(), ex);
                    }
                    Toast.makeText(this, "Error checking username: " + cause, Toast.LENGTH_LONG).show();
                }
        );

        // Waits 8000 ms per try with 1 retry and a backoff multiplier of 1, so the retry also
        // waits 8000 ms.
        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(8000, 1, 1f));
        queue.add(req);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads once the screen is gone; the queue exists only if a
        // username check ran.
        if (queue != null) queue.stop();
    }
}
