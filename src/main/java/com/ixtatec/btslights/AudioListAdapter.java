/*
 * Binds the Playlist it is given to RecyclerView rows and forwards row gestures, by adapter
 * position, to its two callbacks. The current row and its icon come from Playlist.isCurrent and
 * playerState, which AudioService keeps up to date, so rows show the player's state once they are
 * rebound.
 */
package com.ixtatec.btslights;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title; the current track is highlighted and shows
 * the player's state (playing or paused). A tap goes to the TrackClickListener, a long press opens
 * the row's context menu, which the ContextMenuCreator fills; its choices reach the activity's
 * onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onItemClicked(int position);
    }

    public interface ContextMenuCreator {
        void onPopulateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and reassignable; assigning it directly does not notify the RecyclerView, while
     * setPlaylist does.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuCreator menuCreator;

    public AudioListAdapter(Context context, TrackClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole new list, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not bind time, so a row that moved since
                // binding reports where it is now; a row being removed reports
                // RecyclerView.NO_POSITION.
                clickListener.onItemClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The position is looked up when the menu opens, as for taps.
                menuCreator.onPopulateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        // A null item leaves the row blank rather than failing.
        holder.title.setText(item != null ? item.title : "");
        boolean current = playlist.isCurrent(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Typeface and activated state are set on every bind, since a recycled holder keeps
        // whatever its last row had.
        holder.itemView.setActivated(current);
        int stateIcon = 0;
        if (current) {
            switch (playlist.playerState) {
                // Preparing shows the play icon too, so a loading track already looks started;
                // Stopped shows none.
                case Preparing:
                case Playing:
                    stateIcon = R.drawable.ic_play_24dp;
                    break;
                case Paused:
                    stateIcon = R.drawable.ic_pause_24dp;
                    break;
                default:
                    break;
            }
        }
        // Resource 0 clears the icon, so rows that are not current, including recycled holders,
        // show no stale state.
        holder.state.setImageResource(stateIcon);
    }

    @Override
    public int getItemCount() {
        // No playlist gives an empty list rather than an error.
        return playlist != null ? playlist.size() : 0;
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            state = itemView.findViewById(R.id.row_state);
        }
    }
}
