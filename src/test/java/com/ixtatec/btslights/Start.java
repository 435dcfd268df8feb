/*
 * Launches the app under Robolectric and prints its first screen to standard output: the action
 * bar title, the texts of each child of the recycler view, the music controls' texts, and whether
 * each playback control is visible. It asserts nothing, so it fails only if launching throws or a
 * view lookup comes back null.
 */
package com.ixtatec.btslights;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (`mvn -Pstart test`; `mvn test` never runs it):
 * launches the launcher activity through its launch intent with AppHost doing the host's part, then
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Audio549703 screen = AppHost.launch().activity;
		StringBuilder out = new StringBuilder("\n=== " + screen.getSupportActionBar().getTitle() + " ===\n");
		ViewGroup list = screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append("row ").append(i + 1).append(": ").append(texts(list.getChildAt(i))).append('\n');
		}
		out.append("controls: ").append(texts(screen.findViewById(R.id.music_controls))).append('\n');
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
				R.id.indicator_repeat, R.id.seekbar}) {
			View view = screen.findViewById(id);
			// getResourceEntryName turns each id back into its layout name, such as play or
			// seekbar, for the printout.
			out.append(screen.getResources().getResourceEntryName(id))
					.append(view.getVisibility() == View.VISIBLE ? " shown" : " hidden").append("  ");
		}
		System.out.println(out.append('\n'));
	}

	/** The texts of the view and of every view below it, joined. */
	private static String texts(View view) {
		// A TextView ends the descent and is bracketed, giving "[Play] " for example. A view that
		// is neither a TextView nor a ViewGroup adds an empty string.
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "] ";
		}
		StringBuilder joined = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				joined.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return joined.toString();
	}
}
