/*
 * The caller's list of paths is held by reference, so the caller changes it and sends notify
 * calls, and those changes show here. Each bind decodes the file at full size into the thumbnail.
 * Each bind also wires all three listeners to the holder's position as it is when the tap happens.
 */
package com.example.adgraph.miniwebsite;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.adgraph.R;

import java.util.List;

/**
 * Thumbnails of the gallery's cached image files. A tap, the edit button and the delete button
 * each reach the listener with the thumbnail's position.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    public interface OnThumbActionListener {
        void onThumbClick(int position);

        void onThumbEditRequest(int position);

        void onThumbDeleteRequest(int position);
    }

    /**
     * The list is not copied. GalleryEditorActivity removes and replaces entries in this same
     * list.
     */
    private final List<String> imagePaths;
    private final OnThumbActionListener listener;

    public GalleryAdapter(List<String> imagePaths, OnThumbActionListener listener) {
        this.imagePaths = imagePaths;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_thumb, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A path that decodeFile cannot read gives null, which shows an empty thumbnail.
        holder.thumb.setImageBitmap(BitmapFactory.decodeFile(imagePaths.get(position)));
        // getAdapterPosition is read at tap time, so after earlier rows are removed the index
        // still matches the list. It returns RecyclerView.NO_POSITION (-1) while the row itself is
        // being removed.
        holder.thumb.setOnClickListener(v -> listener.onThumbClick(holder.getAdapterPosition()));
        holder.edit.setOnClickListener(v -> listener.onThumbEditRequest(holder.getAdapterPosition()));
        holder.delete.setOnClickListener(v -> listener.onThumbDeleteRequest(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    /**
     * The three views are looked up once per inflated row and reused on every later bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final View edit, delete;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.thumbImageView);
            edit = itemView.findViewById(R.id.editButton);
            delete = itemView.findViewById(R.id.deleteButton);
        }
    }
}
