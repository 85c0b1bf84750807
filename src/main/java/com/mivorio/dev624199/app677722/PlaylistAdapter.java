/*
 * Binds a Playlist's AudioItems to RecyclerView rows, showing each track's title, an optional
 * description and a play-state marker on the current track. Rows are inflated from the layout id
 * given to the constructor. TrackViewHolder looks up the title, description and marker views once
 * and forwards clicks and context-menu requests, by adapter position, to the two listeners.
 * setPlaylist swaps the data and refreshes every row, and a null playlist shows zero rows.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {

  private LayoutInflater inflater;
  private Playlist playlist;
  private String trackTitleFormat;
  private boolean htmlEnabled;
  private final int layoutResId;
  private ItemClickListener itemClickListener;
  private ContextMenuListener contextMenuListener;

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onContextMenuRequested(ContextMenu menu, int position);
  }

  public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
      ContextMenuListener contextMenuListener, Playlist playlist, int trackItemLayoutId) {
    super();
    inflater = LayoutInflater.from(context);
    this.playlist = playlist;
    layoutResId = trackItemLayoutId;
    // Format string expected to take one integer, the 1-based track number.
    trackTitleFormat = context.getResources().getString(R.string.track_n);
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
  }

  public final Object getItem(int position) {
    return (playlist != null ? playlist.getItem(position) : null);
  }

  public final void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    this.notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return (playlist != null ? playlist.size() : 0);
  }

  /**
   * Ids equal positions, so an item's id changes when it moves.
   */
  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Nothing is bound when the playlist is null.
    final TrackViewHolder viewHolder = (TrackViewHolder)holder;

    if (playlist != null && viewHolder != null) {
      final AudioItem item = playlist.getItem(position);

      if (item != null) {
        if (viewHolder.titleView != null) {
          String title;
          // The item's own non-empty title wins. Otherwise, with more than one track, the format
          // is filled with the 1-based position, so position 2 with the fallback format shows
          // "Track 3". Otherwise the single-track default string is used.
          if ((title = item.title) != null && title.length() > 0)
            viewHolder.titleView.setText(title);

          else if (getItemCount() > 1) {
            viewHolder.titleView.setText(String.format(
                                           (trackTitleFormat != null ? trackTitleFormat :
                                            "Track %d"),
                                           position + 1));
          } else {
            viewHolder.titleView.setText(R.string.single_track_default_title);
          }
        }

        if (viewHolder.descriptionView != null) {
          // With htmlEnabled, markup is parsed and flattened by toString, so tags are dropped
          // rather than styled. In both branches an empty description is cleared and set GONE so
          // it takes no space.
          if (htmlEnabled) {
            if (item.description != null && item.description.length() > 0) {
              viewHolder.descriptionView.setText(Html.fromHtml(item.description).toString());
              viewHolder.descriptionView.setVisibility(View.VISIBLE);
            } else {
              viewHolder.descriptionView.setText("");
              viewHolder.descriptionView.setVisibility(View.GONE);
            }
          } else {
            if (item.description != null && item.description.length() > 0) {
              viewHolder.descriptionView.setText(item.description);
              viewHolder.descriptionView.setVisibility(View.VISIBLE);
            } else {
              viewHolder.descriptionView.setText("");
              viewHolder.descriptionView.setVisibility(View.GONE);
            }
          }
        }

        if (viewHolder.playMarkerView != null) {
          // Stopped and Paused get their own icons; any other state shows the play icon.
          if (playlist.isCurrent(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Stopped)
              viewHolder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
            else if (playlist.playbackState == AudioService.PlaybackState.Paused)
              viewHolder.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
            else
              viewHolder.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
            viewHolder.playMarkerView.setVisibility(View.VISIBLE);
          } else {
            // INVISIBLE keeps the marker's space, so titles line up on rows with and without a
            // marker.
            viewHolder.playMarkerView.setVisibility(View.INVISIBLE);
          }
        }
      } else {
        // A null item shows an error title naming the position; the play marker is not touched in
        // this case.
        if (viewHolder.titleView != null)
          viewHolder.titleView.setText("Error: item " + position + " is null");
        if (viewHolder.descriptionView != null)
          viewHolder.descriptionView.setText("");
      }
    }

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Passing false for attachToRoot lets RecyclerView attach the row itself while the parent
    // still supplies layout params.
    final View itemView = LayoutInflater.from(parent.getContext())
                          .inflate(layoutResId, parent, false);
    return new TrackViewHolder(itemView);
  }

  public final class TrackViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnCreateContextMenuListener {

    TextView titleView = null;
    TextView descriptionView = null;
    ImageView playMarkerView = null;

    public TrackViewHolder(View view) {
      super(view);

      // Registering the holder as its own listeners ties every row's clicks to this adapter's
      // listener fields.
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);

      // Any of these views may be missing from the layout; binding checks each one for null.
      titleView = (TextView)view.findViewById(R.id.title);
      descriptionView = (TextView)view.findViewById(R.id.description);
      playMarkerView = (ImageView)view.findViewById(R.id.play_marker);
    }

    @Override
    public final void onClick(View v) {
      // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is pending,
      // and that value is passed on unchanged. A null itemClickListener makes a click throw.
      int posn = this.getAdapterPosition();
      PlaylistAdapter.this.itemClickListener.onItemClick(posn);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      int posn = this.getAdapterPosition();
      // As with clicks, contextMenuListener must be non-null, and the position may be NO_POSITION.
      PlaylistAdapter.this.contextMenuListener.onContextMenuRequested(menu, posn);
    }
  }

}
