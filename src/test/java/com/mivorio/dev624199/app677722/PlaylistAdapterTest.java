/*
 * Binds PlaylistAdapter rows for a two-item playlist whose current index is 1 and checks the
 * title, the description and the marker shown in each row.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

  /** A row shows the title, or "Track N" without one; only the current row shows its marker. */
  @Test
  public void rowsShowTitleOrTrackNumberAndMarkTheCurrentTrack() {
    Context context = RuntimeEnvironment.getApplication();
    // The theme is set on the context before the adapter inflates any rows.
    context.setTheme(R.style.AppTheme);
    Playlist playlist = new Playlist("Audio202567/test", Arrays.asList(
        new AudioItem("a.ogg", "First", "About it", null, null, null, AudioItem.TrackType.ASSET),
        new AudioItem("b.ogg", "", null, null, null, null, AudioItem.TrackType.ASSET)));
    playlist.setCurrentIndex(1);
    // The two other constructor arguments are null.
    PlaylistAdapter adapter = new PlaylistAdapter(context, null, null, playlist,
        R.layout.audio_list_row_audio202567);

    View first = bind(adapter, context, 0);
    View second = bind(adapter, context, 1);

    assertEquals("First", ((TextView) first.findViewById(R.id.title)).getText().toString());
    assertEquals("About it", ((TextView) first.findViewById(R.id.description)).getText().toString());
    // The marker of a row that is not current is INVISIBLE, not GONE.
    assertEquals(View.INVISIBLE, first.findViewById(R.id.play_marker).getVisibility());
    // The fallback title numbers tracks from 1, so position 1 shows "Track 2".
    assertEquals("Track 2", ((TextView) second.findViewById(R.id.title)).getText().toString());
    assertEquals(View.GONE, second.findViewById(R.id.description).getVisibility());
    assertEquals(View.VISIBLE, second.findViewById(R.id.play_marker).getVisibility());
  }

  private static View bind(PlaylistAdapter adapter, Context context, int position) {
    // Each call makes a new holder inside a bare FrameLayout with view type 0, so the two rows
    // share no views.
    RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
    adapter.onBindViewHolder(holder, position);
    return holder.itemView;
  }
}
