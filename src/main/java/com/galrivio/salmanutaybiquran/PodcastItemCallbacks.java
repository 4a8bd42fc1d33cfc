/*
 * RecyclerView calls onCreateViewHolder to inflate rowLayout into a TrackHolder, which registers
 * itself as that row's click and context-menu listener, and then onBindViewHolder to fill the row
 * from the playlist field. setPlaylist swaps that field and redraws every row, and the listeners
 * receive only adapter positions, never items.
 */
package com.galrivio.salmanutaybiquran;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track lists' adapter: one row per track with its title; the playlist's current track is
 * marked while the player has it. A click goes to the click listener, a long press to the
 * context menu listener when there is one.
 */
public class PodcastItemCallbacks extends RecyclerView.Adapter<PodcastItemCallbacks.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it; it may be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public PodcastItemCallbacks(Context context, ItemClickListener clickListener,
                                ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null playlist or for an index the playlist rejects, so a position such as
     * -1 gets null instead of being passed to playlist.getItem.
     */
    public Object getItem(int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // There is no null check on playlist here: getItemCount returns 0 for a null playlist, so
        // RecyclerView binds no rows then.
        AudioItem item = playlist.getItem(position);
        // A row is marked only when it holds the current index and the player state is set and is
        // not Stopped. For example, a current index 3 while Paused is bold and activated, but the
        // same index after Stopped is drawn normal.
        boolean current = playlist.isCurrentIndex(position)
                && playlist.playerState != null
                && playlist.playerState != AudioService.PlaybackState.Stopped;
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        TrackHolder(View view) {
            super(view);
            // rowLayout must contain a TextView with the id android.R.id.text1, the only view each
            // row fills.
            title = view.findViewById(android.R.id.text1);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's position is
                // unknown, so the listener must check the value before using it.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
