/*
 * Shows one row per track of the playlist it holds, or no rows when that playlist is null. Each
 * bind reads the track at the row's position. The current track is shown bold and its row
 * activated, and a null or empty description is hidden. Taps and context-menu requests are passed
 * to the two listeners with the row's current adapter position.
 */
package com.garnevia.lagublackpinkoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with its title and description, and marks the current
 * track. A tap on a row plays its track; a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Assigning this field directly does not redraw the rows; setPlaylist also notifies the list.
     */
    Playlist playlist;

    AudioListAdapter(Context context, OnTrackClickListener clickListener,
                     OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than single changes being
        // reported.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is 0, so onBindViewHolder is never called and never reads
        // a null playlist.
        return null == playlist ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // A null item gives an empty title and a hidden description.
        AudioItem item = playlist.getItem(position);
        String description = null == item ? null : item.description;
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(null == item ? "" : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row with no description takes no space for it.
        holder.description.setVisibility(null == description || description.isEmpty() ? View.GONE : View.VISIBLE);
        // The activated state lets the row's background show the current track.
        holder.itemView.setActivated(current);
    }

    /**
     * One row. Its position is read when it is used, since rows are reused as the list scrolls.
     */
    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION (-1) while the row is being removed; it
            // is passed on unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
