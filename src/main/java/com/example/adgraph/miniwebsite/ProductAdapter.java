/*
 * Each Product is taken from a list that the caller owns, and its Base64 image is decoded into a
 * bitmap on every bind. The edit and delete buttons pass the Product captured at bind time
 * together with the holder's position at tap time.
 */
package com.example.adgraph.miniwebsite;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.adgraph.R;

import java.util.List;

/**
 * Rows of the mini website's products, each with its image, texts and edit and delete buttons.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    public interface OnProductActionListener {
        void onEditProduct(Product product, int position);

        void onDeleteProduct(Product product, int position);
    }

    /**
     * The list is held by reference, so the caller changes it and sends the notify calls.
     */
    private final List<Product> products;
    private final OnProductActionListener listener;

    public ProductAdapter(List<Product> products, OnProductActionListener listener) {
        this.products = products;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product product = products.get(position);
        holder.title.setText(product.getTitle());
        holder.description.setText(product.getDescription());
        holder.price.setText(product.getPrice());
        String image = product.getImageBase64();
        // Server images come bare, picked ones may carry a "data:...;base64," header.
        byte[] bytes = Base64.decode(image.contains(",") ? image.split(",")[1] : image, Base64.DEFAULT);
        // BitmapFactory.decodeByteArray returns null for bytes that are not an image, which leaves
        // the image view empty. Base64.decode itself throws IllegalArgumentException on text that
        // is not Base64.
        holder.image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        // The Product is fixed when the row is bound, while the index is read when the button is
        // tapped.
        holder.edit.setOnClickListener(v -> listener.onEditProduct(product, holder.getAdapterPosition()));
        holder.delete.setOnClickListener(v -> listener.onDeleteProduct(product, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * The six views are looked up once per inflated row and reused on every later bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, description, price;
        final View edit, delete;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.productImageView);
            title = itemView.findViewById(R.id.productTitleTextView);
            description = itemView.findViewById(R.id.productDescriptionTextView);
            price = itemView.findViewById(R.id.productPriceTextView);
            edit = itemView.findViewById(R.id.editButton);
            delete = itemView.findViewById(R.id.deleteButton);
        }
    }
}
