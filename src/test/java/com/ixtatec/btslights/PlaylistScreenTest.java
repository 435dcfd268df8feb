/*
 * Checks the playlist screen as a user meets it: its first layout from the shipped resources,
 * sharing from a row's context menu or from the options menu, and state kept across recreation.
 * Each test launches its own AppHost. Helpers read rows from the RecyclerView and text from views,
 * and a share is read back from the next activity the screen started.
 */
package com.ixtatec.btslights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The playlist screen opens, shares a track and survives recreation. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Returns the row's item view, which must already be laid out; otherwise
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private static View row(Audio549703 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio549703 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row and picks the context menu's entry with the given title. */
    private static void chooseFromRowMenu(AppHost host, int position, int titleId) {
        // The long press must report that it was handled. The context menu appears as a platform
        // AlertDialog, and its entries are matched by the title string taken from the activity's
        // resources.
        assertTrue(row(host.activity, position).performLongClick());
        host.run();
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = host.activity.getString(titleId);
        for (int i = 0; i < choices.getCount(); i++) {
            if (title.equals(choices.getItemAtPosition(i).toString())) {
                // performItemClick with the entry's view, position and id acts as a tap on that
                // entry, and the helper stops at the first match.
                choices.performItemClick(choices.getChildAt(i), i, choices.getItemIdAtPosition(i));
                host.run();
                return;
            }
        }
        // Fails with the title and row when no entry matches, so a missing or renamed entry shows
        // plainly.
        throw new AssertionError("no " + title + " in the menu of row " + position);
    }

    private static String sharedText(AppHost host) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each share must be
        // read exactly once, in order.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithShippedRowsAndControls() {
        Audio549703 activity = AppHost.launch().activity;
        assertEquals(activity.getString(R.string.Audio549703_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio549703_track_titles);
        // The adapter holds one item per title in the resource array, with row 0 showing the first
        // title.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[0], text(row(activity, 0), R.id.row_title));
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(shown(activity, id));
        }
        View controls = activity.findViewById(R.id.music_controls);
        // Before anything plays, both times read 0:00 and the title view shows the no_track
        // string.
        assertEquals("0:00", text(controls, R.id.time_current));
        assertEquals("0:00", text(controls, R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), text(controls, R.id.track_title));
        // The ad container starts with no children.
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void shareFromRowCarriesThatTracksText() {
        AppHost host = AppHost.launch();
        chooseFromRowMenu(host, 0, R.string.audio_context_menu_share);
        // The shared text is "Listening to " and the track title; row 0 is a bundled file, so
        // nothing follows.
        assertEquals("Listening to Lights Intro", sharedText(host));
        // A server's track adds its address; a bundled file's name is left out.
        chooseFromRowMenu(host, 2, R.string.audio_context_menu_share);
        // Row 2 comes from a server, so its address follows the title after one space.
        assertEquals("Listening to Lights Remix http://localhost:8001/audio/lights_remix.wav", sharedText(host));
    }

    @Test
    public void optionsShareWithNothingCurrentNamesTheScreen() {
        AppHost host = AppHost.launch();
        // With no current track, the options share names the playlist title in place of a track.
        assertTrue(shadowOf(host.activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Lights Playlist", sharedText(host));
    }

    @Test
    public void recreationBringsTheStatusAndTrackInfoBack() {
        AppHost host = AppHost.launch();
        row(host.activity, 1).performClick();
        host.run();
        String status = text(host.activity.findViewById(R.id.music_controls), R.id.track_title);
        assertNotEquals(host.activity.getString(R.string.no_track), status);
        // The track info dialog is open when the screen turns.
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        host.activity.onContextItemSelected(info);
        // Waits until the latest dialog is the support AlertDialog, so recreation happens while
        // the info dialog shows.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        host.recreate();
        // After recreation the status text is the same as before. The info dialog is showing again
        // with the row 1 title, and only row 1 is activated.
        assertEquals(status, text(host.activity.findViewById(R.id.music_controls), R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lights Outro", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertTrue(row(host.activity, 1).isActivated());
        assertFalse(row(host.activity, 0).isActivated());
    }
}
