/*
 * Binds each playlist track to a row inflated from track_list_item, showing its title and
 * description and bolding and activating the row whose index the playlist reports as current. Taps
 * and context-menu requests go to the two listeners with the holder's adapter position, so they
 * index the same playlist the adapter draws. setPlaylist swaps the data and redraws every row, and
 * a null playlist shows an empty list.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A row per track of the playlist, with its title and description; the current track is marked. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_list_title);
            description = itemView.findViewById(R.id.track_list_description);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    TrackListAdapter(Context context, OnTrackClickListener clickListener,
                     OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int index) {
        // Null-safe lookup used by binding; an out-of-range index is passed straight on to
        // Playlist.getItem.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.track_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not captured at bind time, because
                // holders are reused for other rows; it can be RecyclerView.NO_POSITION (-1) while
                // a data change is pending.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Unlike getItem, this uses playlist directly; binding only happens for positions below
        // getItemCount, which is 0 when playlist is null.
        boolean current = playlist.isCurrentIndex(position);
        // A null item shows empty text rather than failing.
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        holder.itemView.setActivated(current);
    }
}
