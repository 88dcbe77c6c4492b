/*
 * The fields are prefilled from the starting intent, and the current image is kept as a Base64
 * string in imageBase64. That string changes only when a picked image loads. Picking goes through
 * ACTION_PICK and comes back in onActivityResult. Submit copies the trimmed fields and the string
 * into the result and finishes.
 */
package com.example.adgraph.miniwebsite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.adgraph.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Adds a product, or edits one when started with its extras. The result carries "title",
 * "description", "price", "imageBase64" and the "position" it was started with (-1 for a new one).
 */
public class AddProductActivity extends AppCompatActivity {
    /**
     * onActivityResult checks this code to tell the image pick apart from any other result.
     */
    private static final int REQUEST_IMAGE_PICK = 1;

    private EditText titleEditText, descriptionEditText, priceEditText;
    private ImageView imageView;
    /**
     * This is the only image state. It is null for a new product until a pick succeeds, and it
     * goes into the result as it is, null included.
     */
    private String imageBase64;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        titleEditText = findViewById(R.id.productTitleTextView);
        descriptionEditText = findViewById(R.id.productDescriptionTextView);
        priceEditText = findViewById(R.id.productPriceTextView);
        imageView = findViewById(R.id.imageView);

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, and TextView shows null as an empty
        // field, so a new product opens with blank fields.
        titleEditText.setText(intent.getStringExtra("title"));
        descriptionEditText.setText(intent.getStringExtra("description"));
        priceEditText.setText(intent.getStringExtra("price"));
        imageBase64 = intent.getStringExtra("imageBase64");
        if (imageBase64 != null) {
            // Only the text after the first comma is decoded, so "data:image/jpeg;base64,QUJD"
            // becomes "QUJD". A bare string is decoded whole.
            byte[] bytes = Base64.decode(imageBase64.contains(",") ? imageBase64.split(",")[1] : imageBase64, Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }

        findViewById(R.id.selectImageButton).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_IMAGE_PICK));
        findViewById(R.id.submitButton).setOnClickListener(v -> {
            Intent result = new Intent();
            // All three texts are trimmed, so a title typed as "  Tea  " comes back as "Tea".
            result.putExtra("title", titleEditText.getText().toString().trim());
            result.putExtra("description", descriptionEditText.getText().toString().trim());
            result.putExtra("price", priceEditText.getText().toString().trim());
            result.putExtra("imageBase64", imageBase64);
            // The position is read from the starting intent when submit is tapped, with -1 when
            // that extra is missing.
            result.putExtra("position", intent.getIntExtra("position", -1));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request or a missing intent returns here, and imageBase64
        // keeps its earlier value.
        if (requestCode != REQUEST_IMAGE_PICK || resultCode != RESULT_OK || data == null) return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // At most 800 px on the longer side, as JPEG, like the logo.
            float scale = Math.min(1f, 800f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            // The scale is capped at 1, so small images are never enlarged. For example, 1600x1200
            // gives 800/1600 = 0.5 and becomes 800x600, while 400x300 gives min(1, 2.0) = 1 and
            // stays 400x300.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The image is stored as JPEG at quality 70, so a picked PNG is re-encoded and loses
            // any transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            // NO_WRAP produces one line with no data-URL header, which the decode in onCreate
            // accepts as a bare string.
            imageBase64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            // Any exception ends here and leaves the earlier image in place. That includes a
            // stream that cannot be opened and a file that decodes to no bitmap, where getWidth
            // fails.
            Toast.makeText(this, "Failed to load selected image", Toast.LENGTH_SHORT).show();
        }
    }
}
