/*
 * The editor works on its own copy of the paths, and GalleryAdapter shares that copy, so each
 * change is made to images and then notified. Adding and replacing both open the system picker
 * through pickImages and end in onActivityResult. Before a replace opens the picker, the target
 * row is stored in replaceIndex. Each picked URI is copied byte for byte into the cache under a
 * new name, and only that copy's path enters the list.
 */
package com.example.adgraph.miniwebsite;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.adgraph.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits a copy of the gallery ("EXTRA_GALLERY_LIST", file paths): add up to 10 images in all,
 * replace or delete one. Done returns the list as "EXTRA_GALLERY_LIST_UPDATED"; cancel returns
 * nothing. Files are only added to the cache here, so a cancelled edit leaves the gallery whole.
 */
public class GalleryEditorActivity extends AppCompatActivity {
    /**
     * The request codes tell onActivityResult whether the picked images are to be appended or to
     * overwrite one row.
     */
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_REPLACE = 2;
    /**
     * The cap is checked both before the picker opens and for each picked image, because one
     * multi-pick can return more images than there is room for.
     */
    private static final int MAX_IMAGES = 10;

    private ArrayList<String> images;
    private GalleryAdapter adapter;
    /**
     * The value is -1 until an edit button is tapped. It is set before the picker opens and read
     * when the REQUEST_REPLACE result arrives.
     */
    private int replaceIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_editor);
        ArrayList<String> given = getIntent().getStringArrayListExtra("EXTRA_GALLERY_LIST");
        // Copying here means deletes and replaces never touch the caller's list. A missing extra
        // starts an empty gallery.
        images = given == null ? new ArrayList<>() : new ArrayList<>(given);

        adapter = new GalleryAdapter(images, new GalleryAdapter.OnThumbActionListener() {
            @Override
            public void onThumbClick(int position) {
            }

            @Override
            public void onThumbEditRequest(int position) {
                replaceIndex = position;
                pickImages(REQUEST_REPLACE, false);
            }

            @Override
            public void onThumbDeleteRequest(int position) {
                // Only the path leaves the list; its cached file stays on disk. notifyItemRemoved
                // animates just that row.
                images.remove(position);
                adapter.notifyItemRemoved(position);
            }
        });
        RecyclerView recyclerView = findViewById(R.id.galleryEditorRecyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.editorAddButton).setOnClickListener(v -> {
            // With 9 images this check passes. If the user then picks 3, the first is added to
            // make 10 and the second hits the per-image check in onActivityResult, which shows the
            // toast and stops.
            if (images.size() >= MAX_IMAGES) {
                Toast.makeText(this, "You can add maximum 10 images", Toast.LENGTH_SHORT).show();
            } else {
                pickImages(REQUEST_ADD, true);
            }
        });
        findViewById(R.id.editorCancelButton).setOnClickListener(v -> finish());
        findViewById(R.id.editorDoneButton).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("EXTRA_GALLERY_LIST_UPDATED", images));
            finish();
        });
    }

    private void pickImages(int requestCode, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // A replace asks for a single image, and an add allows several.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing, and replaceIndex keeps its last value.
        if (resultCode != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // A multi-pick returns ClipData. A single pick returns only getData, which is used when
        // there is no ClipData.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            String path = copyToCache(uri);
            if (path == null) {
                Toast.makeText(this, "Failed to load selected image", Toast.LENGTH_SHORT).show();
            } else if (requestCode == REQUEST_REPLACE) {
                images.set(replaceIndex, path);
                break;
            } else if (images.size() < MAX_IMAGES) {
                images.add(path);
            } else {
                Toast.makeText(this, "You can add maximum 10 images", Toast.LENGTH_SHORT).show();
                break;
            }
        }
        // The whole grid is refreshed, because one result may add several rows or change one.
        adapter.notifyDataSetChanged();
    }

    private String copyToCache(Uri uri) {
        File dir = new File(getCacheDir(), "gallery_cache");
        dir.mkdirs();
        // nanoTime keeps names apart between copies. The ".jpg" suffix is used whatever the real
        // type, since the bytes are copied unchanged.
        File file = new File(dir, "gallery_edit_" + System.nanoTime() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any exception gives null, and the caller then shows a toast and skips that URI.
            return null;
        }
    }
}
