/*
 * Feeds a Playlist into a RecyclerView, rebuilding every row whenever setPlaylist swaps the list.
 * Rows are inflated once from rowLayout, and their click and context-menu listeners are attached
 * at that point. Each event reports the position the row holds when it fires. onBindViewHolder
 * then fills the recycled row from getItem and from the playlist's current index and playback
 * state, resetting every view it touches so nothing leaks from the row's previous use.
 */
package com.mivorio.dev601399.app707611;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, from the row layout a screen hands in. The current
 * track's row is highlighted and shows whether it plays or is paused. A tap on a row and a long
 * press (its context menu) go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    /**
     * Layout resource inflated for every row; it must contain the row_title, row_description and
     * row_state views that TrackHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports 0 and no row is ever bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistContextListener contextListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final TrackHolder holder = new TrackHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemListener != null) {
                    // The position is read when the tap happens rather than captured here, because
                    // the holder is recycled for other positions; it can be
                    // RecyclerView.NO_POSITION while the row is being removed.
                    itemListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextListener != null) {
                    // Read at menu time for the same reason as the click position.
                    contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description collapses its view, so the title takes the row alone.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // No null check on playlist is needed: rows are bound only for positions below
        // getItemCount, which is 0 without a playlist.
        boolean current = playlist.getCurrentIndex() == position;
        // Colour 0 is transparent, which clears a highlight the recycled row may carry from
        // another position.
        holder.itemView.setBackgroundColor(current ? context.getResources().getColor(R.color.row_current) : 0);
        int stateIcon = 0;
        if (current && playlist.playbackState != null) {
            switch (playlist.playbackState) {
                // Preparing shows the play icon too, so the row looks playing before sound starts.
                case Preparing:
                case Playing:
                    stateIcon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    stateIcon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (stateIcon != 0) {
            holder.state.setImageResource(stateIcon);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned between
            // current and other rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    public static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }
}
