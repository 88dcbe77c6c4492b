/*
 * A ViewPager adapter makes one ImageView page per file path. Each page's file is decoded when the
 * pager asks for that page, and the page is removed when the pager lets it go. The start index is
 * applied after the adapter is set.
 */
package com.example.adgraph.miniwebsite;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.adgraph.R;

import java.util.ArrayList;

/**
 * Shows the gallery's images ("extra_images", file paths) full size, one a page, starting at
 * "extra_start_index".
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ArrayList<String> images = getIntent().getStringArrayListExtra("extra_images");

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The object returned by instantiateItem is the page view itself, so an identity
                // check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page is inflated without attaching, because instantiateItem must add it to
                // the container itself on the next lines.
                ImageView page = (ImageView) getLayoutInflater().inflate(R.layout.item_gallery_page, container, false);
                // BitmapFactory.decodeFile returns null for a path it cannot decode, which leaves
                // that page blank.
                page.setImageBitmap(BitmapFactory.decodeFile(images.get(position)));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only the page the pager hands back is removed. The pager keeps the pages next to
                // the current one alive.
                container.removeView((View) object);
            }
        });
        // This is set after the adapter so the index can fall inside the page count. It defaults
        // to the first page.
        viewPager.setCurrentItem(getIntent().getIntExtra("extra_start_index", 0));
    }
}
