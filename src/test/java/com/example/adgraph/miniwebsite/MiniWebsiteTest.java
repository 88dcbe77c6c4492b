package com.example.adgraph.miniwebsite;

import static com.example.adgraph.AppTestSupport.activate;
import static com.example.adgraph.AppTestSupport.app;
import static com.example.adgraph.AppTestSupport.await;
import static com.example.adgraph.AppTestSupport.openFromHome;
import static com.example.adgraph.AppTestSupport.pick;
import static com.example.adgraph.AppTestSupport.png;
import static com.example.adgraph.AppTestSupport.shareFile;
import static com.example.adgraph.AppTestSupport.start;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.adgraph.AppTestSupport;
import com.example.adgraph.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

/** The mini website, opened from home, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniWebsiteTest {
    @Rule
    public ExternalResource backend = AppTestSupport.backend();

    /**
     * A small PNG, encoded as Base64, used for every image field in SITE.
     */
    private static final String IMAGE = Base64.getEncoder().encodeToString(png(Color.GREEN));
    /**
     * The site body posted by the seeding tests. Its keys are the ones the update test reads back
     * into the form fields, one by one. Its user name, typed again in lowercase, is what the
     * taken-username test uses.
     */
    private static final String SITE = "{\"isUpdate\":false,\"business_name\":\"Acme Store\",\"user_name\":\"Acme Store\","
            + "\"owner_name\":\"Asha\",\"contact_number\":\"9876543210\",\"altContactNumber\":\"9123456789\","
            + "\"address\":\"1 Main Road\",\"video\":\"https://v.test/1\",\"email\":\"a@acme.test\",\"about\":\"Since 1990\","
            + "\"instagramId\":\"acme\",\"facebookId\":\"acmefb\",\"youtubeId\":\"acmeyt\",\"mapLink\":\"xyz\","
            + "\"phonePeNumber\":\"1\",\"gPayNumber\":\"2\",\"paytmNumber\":\"3\",\"upiId\":\"acme@upi\","
            + "\"natureOfBusiness\":\"Retail › Grocery\",\"ourSpecialities\":\"Rice\",\"logo\":\"" + IMAGE + "\",\"qrCode\":\"" + IMAGE + "\","
            + "\"products\":[{\"title\":\"Rice\",\"description\":\"5 kg\",\"price\":\"300\",\"image\":\"" + IMAGE + "\"}],"
            + "\"gallery\":[\"" + IMAGE + "\"]}";

    /**
     * Set by open; the helpers below read views from it, so they may run only after open.
     */
    private MiniWebsiteActivity mini;

    @Before
    public void setUp() {
        activate();
    }

    /**
     * Sends the request, writing body as UTF-8 when one is given, and returns the response text.
     * For status 400 and above it reads the error stream, since getInputStream throws there, so
     * error bodies such as the not-found message can be checked.
     */
    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private static JSONObject stored() throws Exception {
        // Reads back the stored site for the contact number that activate saves, unwrapping its
        // data object.
        return new JSONObject(http("GET", "get_business_details_by_contact_number/9876543210", null)).getJSONObject("data");
    }

    private void open() throws Exception {
        mini = start(openFromHome("Mini Website"));
        // After a background fetch, the screen shows the form when no site is stored and the
        // action buttons when one is. Waiting for either keeps the test from racing that fetch.
        await(() -> visible(R.id.formLayout) || visible(R.id.actionButtonsLayout));
    }

    private boolean visible(int id) {
        return mini.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private EditText field(int id) {
        return mini.findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View row(int list, int position) {
        // Idles the looper for 50 ms so the list can lay out its rows first. A position with no
        // bound holder returns null here and fails on itemView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return ((RecyclerView) mini.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private int count(int list) {
        return ((RecyclerView) mini.findViewById(list)).getAdapter().getItemCount();
    }

    /** Starts what the tap opens, lets the test act on it, and hands its result back. */
    private <T extends Activity> T result(View tap, java.util.function.Consumer<T> act) throws Exception {
        tap.performClick();
        Intent started = shadowOf(mini).getNextStartedActivity();
        T screen = start(started);
        act.accept(screen);
        ShadowActivity shadow = shadowOf(screen);
        // Copies the child's result code and intent back into the opener, as the system would
        // deliver them. act must make the child set a result, or the opener receives only the
        // default result code.
        shadowOf(mini).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        return screen;
    }

    private void submitAndAwait(String toast) throws Exception {
        mini.findViewById(R.id.submitButton).performClick();
        // Waits for both the expected toast and an enabled submit button, so the submit or its
        // validation has finished before the test goes on.
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && mini.findViewById(R.id.submitButton).isEnabled());
    }

    @Test
    public void submitStoresTheSiteWithLogoProductAndGalleryThenShowsViewAndUpdate() throws Exception {
        open();
        assertTrue(visible(R.id.formLayout));
        // The four fields that validation asks for. The logo picked next shows a preview and a
        // delete button.
        field(R.id.businessNameEditText).setText("Acme Store");
        field(R.id.userNameEditText).setText("Acme Store");
        field(R.id.addressEditText).setText("1 Main Road");
        field(R.id.emailEditText).setText("a@acme.test");
        pick(mini, R.id.uploadLogoButton, shareFile("Pictures", "logo.png", png(Color.BLUE)));
        assertTrue(visible(R.id.logoPreview) && visible(R.id.deleteLogoButton));

        Uri productImage = shareFile("Pictures", "rice.png", png(Color.YELLOW));
        // Adds one product on its own screen and hands it back as a result; the list then holds
        // exactly one row.
        result(mini.findViewById(R.id.addProductButton), (AddProductActivity add) -> {
            ((EditText) add.findViewById(R.id.productTitleTextView)).setText("Rice");
            ((EditText) add.findViewById(R.id.productDescriptionTextView)).setText("5 kg");
            ((EditText) add.findViewById(R.id.productPriceTextView)).setText("300");
            pick(add, R.id.selectImageButton, productImage);
            add.findViewById(R.id.submitButton).performClick();
        });
        assertEquals(1, count(R.id.productsRecyclerView));

        Uri galleryImage = shareFile("Pictures", "shop.png", png(Color.RED));
        // The editor returns its list on done, here with one added image.
        result(mini.findViewById(R.id.manageGalleryButton), (GalleryEditorActivity editor) -> {
            pick(editor, R.id.editorAddButton, galleryImage);
            editor.findViewById(R.id.editorDoneButton).performClick();
        });
        assertEquals(1, count(R.id.galleryRecyclerView));

        // After a successful submit, the form gives way to the view and update buttons. The site
        // address is stored as the user name lowercased with the space turned into a hyphen.
        submitAndAwait("Mini Website submitted successfully.");
        assertTrue(visible(R.id.actionButtonsLayout) && !visible(R.id.formLayout));
        assertEquals("acme-store", app().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("mini_website_url", ""));
        JSONObject site = stored();
        assertEquals("Acme Store", site.getString("business_name"));
        // Images reach the server as JPEG data URIs even though the picked logo was a PNG.
        assertTrue(site.getString("logo_path").startsWith("data:image/jpeg;base64,"));
        assertEquals("Rice", site.getJSONArray("products").getJSONObject(0).getString("title"));
        assertEquals(1, site.getJSONArray("gallery").length());
    }

    @Test
    public void requiredFieldsAreAskedForInOrderAndNothingIsSent() throws Exception {
        open();
        int[] fields = {R.id.businessNameEditText, R.id.userNameEditText, R.id.addressEditText, R.id.emailEditText};
        String[] toasts = {"Please fill Business Name", "Please fill UserName", "Please fill Address", "Please fill Email"};
        // Each submit stops at the first empty field, in the order business name, user name,
        // address, email, and filling it moves the toast on to the next one. No submit follows the
        // last fill, and the server still has no site, so a refused submit sends nothing.
        for (int i = 0; i < fields.length; i++) {
            submitAndAwait(toasts[i]);
            field(fields[i]).setText("filled");
        }
        assertTrue(http("GET", "get_business_details_by_contact_number/9876543210", null).contains("No details found"));
    }

    @Test
    public void aStoredSiteShowsViewAndUpdateFillsEveryFieldFromTheServer() throws Exception {
        // Seeds a stored site first, so the screen opens on view and update instead of the form.
        http("POST", "submit_mini_website", SITE);
        open();
        assertTrue(visible(R.id.actionButtonsLayout) && !visible(R.id.formLayout));

        mini.findViewById(R.id.viewButton).performClick();
        await(() -> shadowOf(mini).peekNextStartedActivity() != null);
        Intent browser = shadowOf(mini).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8765/site/acme-store", browser.getDataString());
        assertTrue(http("GET", "site/acme-store", null).contains("<h1>Acme Store</h1>"));

        // Update fetches the stored site and fills the form. Waiting on the gallery count ensures
        // the images have loaded as well.
        mini.findViewById(R.id.updateButton).performClick();
        await(() -> visible(R.id.formLayout) && count(R.id.galleryRecyclerView) == 1);
        JSONObject site = new JSONObject(SITE);
        int[] fields = {R.id.businessNameEditText, R.id.userNameEditText, R.id.ownerNameEditText, R.id.contactNumberEditText,
                R.id.altContactNumberEditText, R.id.addressEditText, R.id.videoEditText, R.id.emailEditText, R.id.aboutEditText,
                R.id.instagramIdEditText, R.id.facebookIdEditText, R.id.youtubeIdEditText, R.id.mapLinkEditText,
                R.id.phonePeNumberEditText, R.id.gPayNumberEditText, R.id.paytmNumberEditText, R.id.upiEditText,
                R.id.natureOfBusinessEditText, R.id.ourSpecialitiesEditText};
        String[] keys = {"business_name", "user_name", "owner_name", "contact_number", "altContactNumber", "address", "video",
                "email", "about", "instagramId", "facebookId", "youtubeId", "mapLink", "phonePeNumber", "gPayNumber",
                "paytmNumber", "upiId", "natureOfBusiness", "ourSpecialities"};
        // Each field must show the posted value of the key at the same index. The key is the
        // assertion message, so a failure names it.
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], site.getString(keys[i]), text(field(fields[i])));
        assertTrue(visible(R.id.logoPreview) && visible(R.id.QRPreview) && visible(R.id.deleteQrButton));
        assertEquals("Rice", text(row(R.id.productsRecyclerView, 0).findViewById(R.id.productTitleTextView)));

        // Deleting the logo and resubmitting stores an empty logo path. The untouched QR code is
        // sent again as a JPEG data URI.
        mini.findViewById(R.id.deleteLogoButton).performClick();
        assertTrue(!visible(R.id.logoPreview) && !visible(R.id.deleteLogoButton));
        submitAndAwait("Mini Website submitted successfully.");
        assertEquals("", stored().getString("logo_path"));
        assertTrue(stored().getString("qrCode_path").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void productEditKeepsItsIdAndDeleteRemovesIt() throws Exception {
        http("POST", "submit_mini_website", SITE);
        open();
        mini.findViewById(R.id.updateButton).performClick();
        await(() -> count(R.id.productsRecyclerView) == 1);
        // The id the server gave the seeded product; after the edit, the product must come back
        // with this same id and the new title.
        String id = stored().getJSONArray("products").getJSONObject(0).getString("id");

        result(row(R.id.productsRecyclerView, 0).findViewById(R.id.editButton), (AddProductActivity edit) -> {
            EditText title = edit.findViewById(R.id.productTitleTextView);
            assertEquals("Rice", title.getText().toString());
            title.setText("Basmati rice");
            edit.findViewById(R.id.submitButton).performClick();
        });
        submitAndAwait("Mini Website submitted successfully.");
        JSONObject product = stored().getJSONArray("products").getJSONObject(0);
        assertEquals(id, product.getString("id"));
        assertEquals("Basmati rice", product.getString("title"));

        // Deleting the only product empties the list and shows the empty-list toast.
        row(R.id.productsRecyclerView, 0).findViewById(R.id.deleteButton).performClick();
        assertEquals(0, count(R.id.productsRecyclerView));
        assertEquals("No products available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryImagesAreViewedReplacedAndDeleted() throws Exception {
        http("POST", "submit_mini_website", SITE);
        open();
        mini.findViewById(R.id.updateButton).performClick();
        await(() -> count(R.id.galleryRecyclerView) == 1);

        // A thumbnail tap starts the pager with one page, at the first image.
        row(R.id.galleryRecyclerView, 0).findViewById(R.id.thumbImageView).performClick();
        GalleryActivity gallery = start(shadowOf(mini).getNextStartedActivity());
        ViewPager pager = gallery.findViewById(R.id.viewPager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // The path a thumbnail tap passes on before the replacement. Choosing the edit dialog's
        // first item starts a chooser, whose result carries a new image, and the path must then
        // differ.
        String before = shownPath();
        row(R.id.galleryRecyclerView, 0).findViewById(R.id.editButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(mini).getNextStartedActivity();
        shadowOf(mini).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(shareFile("Pictures", "new.png", png(Color.CYAN))));
        assertNotEquals(before, shownPath());

        row(R.id.galleryRecyclerView, 0).findViewById(R.id.deleteButton).performClick();
        assertEquals(0, count(R.id.galleryRecyclerView));
    }

    private String shownPath() {
        // Taps the first thumbnail and returns the first path in extra_images. It consumes the
        // started intent, so later calls do not see it.
        row(R.id.galleryRecyclerView, 0).findViewById(R.id.thumbImageView).performClick();
        return shadowOf(mini).getNextStartedActivity().getStringArrayListExtra("extra_images").get(0);
    }

    @Test
    public void galleryEditorKeepsAtMostTenImagesAndCancelReturnsNothing() throws Exception {
        ArrayList<String> nine = new ArrayList<>();
        // Nine paths already held, so two more picks would make eleven against a limit of ten.
        for (int i = 0; i < 9; i++) nine.add("/cache/gallery_" + i + ".jpg");
        GalleryEditorActivity editor = start(new Intent(app(), GalleryEditorActivity.class).putStringArrayListExtra("EXTRA_GALLERY_LIST", nine));
        editor.findViewById(R.id.editorAddButton).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("images", shareFile("Pictures", "a.png", png(Color.RED))));
        picked.getClipData().addItem(new ClipData.Item(shareFile("Pictures", "b.png", png(Color.BLUE))));
        // Two images arrive as ClipData while nine are held. One fits and the other is refused
        // with the limit toast, leaving ten.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals("You can add maximum 10 images", ShadowToast.getTextOfLatestToast());

        // Clears the toast so the next check proves the add button warns by itself: at ten it
        // starts no picker.
        ShadowToast.reset();
        editor.findViewById(R.id.editorAddButton).performClick();
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals("You can add maximum 10 images", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.editorDoneButton).performClick();
        // Done returns all ten paths under the updated key.
        assertEquals(10, shadowOf(editor).getResultIntent().getStringArrayListExtra("EXTRA_GALLERY_LIST_UPDATED").size());

        GalleryEditorActivity cancelled = start(new Intent(app(), GalleryEditorActivity.class).putStringArrayListExtra("EXTRA_GALLERY_LIST", nine));
        // Cancel sets RESULT_CANCELED with no intent, so the opener gets nothing to apply.
        cancelled.findViewById(R.id.editorCancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void aTakenUserNameIsClearedWhenTheFieldIsLeft() throws Exception {
        http("POST", "submit_mini_website", SITE);
        open();
        EditText userName = field(R.id.userNameEditText);
        // The seeded site holds this name with different capitals. The lowercase spelling still
        // counts as taken, and the field is emptied.
        userName.setText("acme store");
        // Calls the focus listener directly, since losing focus is what starts the availability
        // check.
        userName.getOnFocusChangeListener().onFocusChange(userName, false);
        await(() -> "Username not available. Please choose another.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", userName.getText().toString());
    }

    @Test
    public void aPickedThemeColourColoursTheButtonIsStoredAndPosted() throws Exception {
        http("POST", "submit_mini_website", SITE);
        open();
        mini.findViewById(R.id.selectThemeColorButton).performClick();
        // The colour dialog holds five swatches in its first child. Tapping the second colours the
        // button, stores its hex string in app_prefs and posts it to the server. The toast text is
        // matched exactly, trailing space included.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals(5, swatches.getChildCount());
        swatches.getChildAt(1).performClick();
        assertEquals(Color.parseColor("#3498db"), ((ColorDrawable) mini.findViewById(R.id.selectThemeColorButton).getBackground()).getColor());
        assertEquals("#3498db", app().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("theme_color", ""));
        await(() -> "Theme Color Changed Successfully: ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("#3498db", stored().getString("theme_color"));
    }

    @Test
    public void natureOfBusinessIsPickedFromTheSearchableCategories() throws Exception {
        open();
        EditText nature = field(R.id.natureOfBusinessEditText);
        nature.performClick();
        View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ExpandableListView list = picker.findViewById(R.id.catExpandableList);
        JSONObject categories = new JSONObject(new String(app().getAssets().open("categories.json").readAllBytes(), UTF_8));
        // The picker lists one group per top-level key of the categories asset.
        assertEquals(categories.length(), list.getExpandableListAdapter().getGroupCount());

        ((SearchView) picker.findViewById(R.id.catSearch)).setQuery("bak", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        list.performItemClick(null, 1, 0);
        assertEquals("Food & Beverages › Bakery", text(nature));

        nature.performClick();
        list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.catExpandableList);
        // A long press on group 0 picks the group alone; a long press on the field clears it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Food & Beverages", text(nature));
        nature.performLongClick();
        assertEquals("", text(nature));
    }

    @Test
    public void tooltipsShowTheirTextAndVideoLinksAreCutToSix() throws Exception {
        open();
        // The info icon opens a popup window holding the tooltip text.
        mini.findViewById(R.id.tt_videos).performClick();
        View tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Add multiple video links by inserting comma(,) between two links", text(tooltip.findViewById(R.id.tvTooltip)));

        // More than six comma-separated links rewrites the field. Spaces and empty entries are
        // dropped and only the first six are kept, so "v1, v2,v3,,v4,v5,v6,v7" becomes
        // "v1,v2,v3,v4,v5,v6", and a toast names the limit.
        field(R.id.videoEditText).setText("v1, v2,v3,,v4,v5,v6,v7");
        assertEquals("v1,v2,v3,v4,v5,v6", text(field(R.id.videoEditText)));
        assertEquals("Maximum 6 video links allowed", ShadowToast.getTextOfLatestToast());
    }
}
