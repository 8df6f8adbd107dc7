/*
 * Drives MediaMain's browsing screens under Robolectric through the App rule. Each test picks a
 * navigation position with groups() or app.nav(), reads group names from the top gallery and
 * titles from the track list, then checks what tapping, the row and group menus, restarting and
 * library changes do to the lists and the play queue. The helpers re-read views through app.view()
 * on every call.
 */
package com.evdalin.viewfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdalin.App;
import com.evdalin.audiozesttrial.R;
import com.evdalin.media.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The gallery of each group list, its track list and the songs view, as MediaMain hosts them.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@Rule
	public App app = new App();

	/**
	 * The Gallery sits as the first child of the top_gallery layout.
	 */
	private Gallery gallery() {
		return (Gallery) ((LinearLayout) app.view(R.id.top_gallery)).getChildAt(0);
	}

	/**
	 * The names of the gallery's groups, after choosing the given navigation position.
	 */
	private List<String> groups(int nav) {
		// Column 1 of each gallery cursor row is read as the group's name.
		app.nav(nav);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < gallery().getCount(); i++)
			names.add(((Cursor) gallery().getItemAtPosition(i)).getString(1));
		return names;
	}

	/**
	 * Chooses a group in the gallery and returns the titles its track list shows.
	 */
	private List<String> tracks(int group) {
		// Idling after the selection lets the track list load the chosen group before shown()
		// reads it.
		gallery().setSelection(group);
		app.idle(1500);
		return shown();
	}

	private List<String> shown() {
		ListView list = app.view(R.id.listview_tracks);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(App.title(list, i));
		return titles;
	}

	@Test
	public void playlistsListTheirTracksWhichPlayByTheirTitlesPath() {
		assertEquals(Arrays.asList("mix"), groups(0));
		assertEquals(Arrays.asList("Alpha Two", "Beta One"), tracks(0));
		// Row 1 of the "mix" playlist is "Beta One", whose file lies at second/2.wav.
		app.tapRow((ListView) app.view(R.id.listview_tracks), 1, false);
		assertTrue(app.waitFor(() -> app.media().getPlaybackStatus()));
		assertTrue(app.media().getCurrentTrack().getPath().endsWith("second/2.wav"));
		// a track no song matches queues nothing
		app.act().playTrack(new Track(99, "Nowhere", "", "", (String) null), false);
		// The queue still holds only "Beta One" from the tap, so the unmatched track added
		// nothing.
		assertEquals(Arrays.asList("Beta One"), app.queue());
	}

	@Test
	public void albumsShowTheirCoverWhereTheStoreHasOne() {
		assertEquals(Arrays.asList("First Album", "Second Album"), groups(1));
		// Index 1 is "Second Album", whose tracks are "Beta One" and "Beta Two".
		assertEquals(Arrays.asList("Beta One", "Beta Two"), tracks(1));
		assertEquals(Arrays.asList("Alpha One", "Alpha Two"), tracks(0));
		ImageView cover = (ImageView) gallery().getChildAt(0).findViewById(R.id.gallery_ItemImage);
		// The first album's store has a red cover, sampled at pixel (64, 64).
		assertEquals(Color.RED, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(64, 64));
		assertEquals("First Album", ((TextView) gallery().getChildAt(0).findViewById(R.id.gallery_ItemName)).getText().toString());
		ImageView none = (ImageView) gallery().getChildAt(1).findViewById(R.id.gallery_ItemImage);
		// The second album has no stored cover, so its image is not the red one.
		assertFalse(Color.RED == ((BitmapDrawable) none.getDrawable()).getBitmap().getPixel(64, 64));
	}

	@Test
	public void artistsListTheirTracks() {
		// chosen just before the app goes to the background, they show when it comes back
		app.act().getSupportActionBar().setSelectedNavigationItem(2);
		app.idle(100);
		app.background();
		// Artist position 2 is chosen again here after coming back from the background.
		assertEquals(Arrays.asList("Ann", "Bob"), groups(2));
		assertEquals(Arrays.asList("Beta One", "Beta Two"), tracks(1));
	}

	@Test
	public void genresListTheirTracks() {
		assertEquals(Arrays.asList("Jazz", "Rock"), groups(3));
		assertEquals(Arrays.asList("Alpha One", "Alpha Two"), tracks(1));
	}

	@Test
	public void groupMenuQueuesOrPlaysTheShownGroup() {
		groups(1);
		tracks(1);
		// Clicking the selected gallery item opens its group menu; "Queue album" appends without
		// starting playback.
		gallery().performItemClick(gallery().getSelectedView(), 1, 1);
		app.choose("Queue album");
		assertEquals(Arrays.asList("Beta One", "Beta Two"), app.queue());
		assertFalse(app.media().getPlaybackStatus());
		tracks(0);
		gallery().performItemClick(gallery().getSelectedView(), 0, 0);
		app.choose("Play album");
		// "Play album" puts First Album's two tracks ahead of the two queued ones and starts at
		// position 0.
		assertEquals(Arrays.asList("Alpha One", "Alpha Two", "Beta One", "Beta Two"), app.queue());
		assertTrue(app.waitFor(() -> app.media().getPlaybackStatus() && app.media().getQueuePosition() == 0));
		assertEquals("Alpha One", app.media().getCurrentTrack().getName());
	}

	@Test
	public void tapPlaysATrackAndTheRowsRightEdgeOpensPlayOrQueue() {
		app.nav(4);
		ListView songs = app.view(R.id.song_track_list);
		// Songs are listed as Alpha One, Alpha Two, Beta One, Beta Two, so row 2 is "Beta One".
		app.tapRow(songs, 2, false);
		assertTrue(app.waitFor(() -> app.media().getPlaybackStatus()));
		assertEquals("Beta One", app.media().getCurrentTrack().getName());
		// True taps the row's right edge, which opens the Play/Queue menu for "Beta Two".
		app.tapRow(songs, 3, true);
		app.choose("Queue");
		assertEquals(Arrays.asList("Beta One", "Beta Two"), app.queue());
		app.view(R.id.button_playpause).performClick();
		app.idle(100);
		groups(1);
		tracks(0);
		app.tapRow((ListView) app.view(R.id.listview_tracks), 1, true);
		app.choose("Play");
		// "Play" on "Alpha Two" inserts it after the current "Beta One" and plays it, giving three
		// entries.
		assertEquals(Arrays.asList("Beta One", "Alpha Two", "Beta Two"), app.queue());
		assertTrue(app.waitFor(() -> "Alpha Two".equals(app.media().getCurrentTrack().getName())));
	}

	@Test
	public void chosenGroupsAndSongsPositionComeBack() throws Exception {
		for (int i = 0; i < 20; i++)
			App.track(new File(app.music, "more/" + i + ".wav"), "More " + (100 + i), "Cid", "More", "Pop", 440);
		app.store.scan(app.music);
		groups(2);
		tracks(2);
		app.nav(4);
		ListView songs = app.view(R.id.song_track_list);
		// Scrolling to row 15 of the songs list moves the first visible row past 0, so the restore
		// check means something.
		songs.setSelection(15);
		app.idle(500);
		int first = songs.getFirstVisiblePosition();
		assertTrue(first > 0);
		app.stop();
		app.start();
		assertEquals(first, ((ListView) app.view(R.id.song_track_list)).getFirstVisiblePosition());
		app.nav(2);
		// After the restart, the artists gallery comes back with "Cid" selected and his first
		// track shown.
		assertEquals(2, gallery().getSelectedItemPosition());
		assertEquals("More 100", shown().get(0));
	}

	@Test
	public void libraryChangesRefreshTheShownListsAndLostStorageClearsTheGallery() throws Exception {
		groups(1);
		// A third album added to the store shows up in the albums gallery once it rescans.
		App.track(new File(app.music, "third/0.wav"), "Gamma", "Cid", "Third Album", "Pop", 440);
		app.store.scan(app.music);
		app.idle(1500);
		assertEquals(3, gallery().getCount());
		app.nav(4);
		App.track(new File(app.music, "third/1.wav"), "Gamma Two", "Cid", "Third Album", "Pop", 440);
		app.store.scan(app.music);
		app.idle(1000);
		// Six songs: the original four plus "Gamma" and "Gamma Two".
		assertEquals(6, ((ListView) app.view(R.id.song_track_list)).getCount());

		groups(1);
		assertEquals(2, tracks(0).size());
		// Unmounting the music folder's storage must empty both the gallery and the track list.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(app.music)));
		app.idle(500);
		assertEquals(0, gallery().getCount());
		assertEquals(0, ((ListView) app.view(R.id.listview_tracks)).getCount());
	}
}
