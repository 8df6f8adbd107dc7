/*
 * Checks the main activity's start, its menu and Back, all reached through the App rule, which
 * gives each test the activity, its views, the service and restarts. The selected index of the
 * action bar's list navigation names the screen shown, so screen changes are read from it. Service
 * state (shuffle, 3D, EQ, coordinates) is read through the service's getters and must survive
 * stops, starts and a restart made before the service connects.
 */
package com.evdalin.audiozesttrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.actionbarsherlock.app.ActionBar;
import com.evdalin.App;
import com.evdalin.media.MediaMgr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start, the menu and Back, through MediaMain as the app runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMainTest {
	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own rule and
	 * starts from its own state.
	 */
	@Rule
	public App app = new App();

	@Test
	public void startShowsItsPartsBindsTheServiceAndRestoresTheView() {
		ActionBar bar = app.act().getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		// Eight list entries, so screen indices run 0 to 7; the tests below use 2, 4, 5, 6 and 7,
		// and 1 is the screen shown at start.
		assertEquals(8, bar.getNavigationItemCount());
		assertEquals(1, bar.getSelectedNavigationIndex());
		for (int id : new int[] { R.id.button_previous, R.id.button_playpause, R.id.button_next, R.id.button_shuffle,
				R.id.button_repeat })
			assertTrue(app.view(id).isShown());
		FragmentManager fm = app.act().getSupportFragmentManager();
		assertTrue(fm.findFragmentByTag("queue").isVisible());
		assertTrue(fm.findFragmentByTag("PlaybackTicker").isAdded());
		assertTrue(fm.findFragmentByTag("gallery").isVisible());
		assertTrue(app.act().adview.isShown());
		// A started service, not only a bound one, shows the activity calls startService as well
		// as binding.
		assertEquals(MediaMgr.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// bound: the service's shuffle state reaches the button
		app.view(R.id.button_shuffle).performClick();
		assertTrue(app.media().getShuffleStatus());

		// Screen 4 and the service's shuffle flag both have to come back after a stop and start of
		// the activity.
		app.nav(4);
		app.stop();
		app.start();
		assertEquals(4, app.act().getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(app.media().getShuffleStatus());

		// the 3D screen comes back before the service connects, and shows its coordinates once it does
		app.nav(7);
		// Screen 7 is restored before any connection, so the screen must build without the
		// service's coordinates.
		app.restartUnbound();
		assertEquals(7, app.act().getSupportActionBar().getSelectedNavigationIndex());
		app.connect();
		// 30 is the separation the 3D screen's defaults give, the third of the coordinates {0, 0,
		// 30} in SettingsTest.
		assertEquals(30, ((SeekBar) app.view(R.id.seekBar_Separation)).getProgress());
	}

	@Test
	public void scannedAlbumsShowInTheGalleryAndTheirTracksInSongs() {
		// The gallery is the first child of the top_gallery layout, and its items are cursor rows
		// whose column 1 holds the album name.
		Gallery gallery = (Gallery) ((LinearLayout) app.view(R.id.top_gallery)).getChildAt(0);
		assertEquals(2, gallery.getCount());
		assertEquals("First Album", ((android.database.Cursor) gallery.getItemAtPosition(0)).getString(1));
		assertEquals("Second Album", ((android.database.Cursor) gallery.getItemAtPosition(1)).getString(1));
		app.nav(4);
		ListView songs = app.view(R.id.song_track_list);
		// Screen 4 lists all four scanned songs in App.TITLES order.
		assertEquals(4, songs.getCount());
		for (int i = 0; i < 4; i++)
			assertEquals(App.TITLES[i], App.title(songs, i));
	}

	@Test
	public void menuSwitches3DAndEqKeepsThemAndOpensScreensStoreAndExit() {
		ShadowActivity main = shadowOf(app.act());
		// The track goes straight to the service's queue; rms(0) then measures the speaker's
		// output from its very first byte, and index 0 is the left channel.
		app.media().trackAction(new com.evdalin.media.Track(1, App.TITLES[0], "", "", (String) null), false, false);
		app.playToEnd();
		double with3D = app.rms(0)[0];

		// Each of the two items toggles its setting, and both start on, since one click turns each
		// off.
		main.clickMenuItem(R.id.menu_3denable);
		main.clickMenuItem(R.id.menu_eqenable);
		assertFalse(app.media().get3DEnabled());
		assertFalse(app.media().getEqEnabled());
		// Bytes heard so far, so the next RMS covers only the second play.
		int mark = app.heard();
		app.playToEnd();
		// 3D off and EQ off hand the 8000-peak stereo tone over as it is
		double plain = app.rms(mark)[0];
		// A sine of peak 8000 has an RMS of 8000/√2, about 5657; the 60 leaves room for rounding
		// and block edges.
		assertEquals(8000 / Math.sqrt(2), plain, 60);
		assertNotEquals(with3D, plain, 200);

		// The off states must be kept across a restart, and the menu item must still toggle 3D
		// back on.
		app.stop();
		app.start();
		main = shadowOf(app.act());
		assertFalse(app.media().get3DEnabled());
		assertFalse(app.media().getEqEnabled());
		main.clickMenuItem(R.id.menu_3denable);
		assertTrue(app.media().get3DEnabled());

		// configureEQ opens screen 6 and configure3D screen 7; idle(1000) lets the posted
		// navigation run.
		main.clickMenuItem(R.id.configureEQ);
		app.idle(1000);
		assertEquals(6, app.act().getSupportActionBar().getSelectedNavigationIndex());
		main.clickMenuItem(R.id.configure3D);
		app.idle(1000);
		assertEquals(7, app.act().getSupportActionBar().getSelectedNavigationIndex());
		main.clickMenuItem(R.id.fullApp);
		Intent store = main.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.evdalin.audiozest", store.getDataString());
		// exitApp finishes the activity rather than only leaving it in the background.
		main.clickMenuItem(R.id.exitApp);
		assertTrue(app.act().isFinishing());
	}

	@Test
	public void backFromPlaybackEqAnd3DReturnsToTheListView() {
		// Start from screen 2 so Back has a list view to return to; the ad shows on screen 5 only.
		app.nav(2);
		for (int screen : new int[] { 5, 6, 7 }) {
			app.nav(screen);
			assertEquals(screen == 5, app.act().adview.getVisibility() == View.VISIBLE);
			app.act().onBackPressed();
			app.idle(1000);
			assertEquals("back from " + screen, 2, app.act().getSupportActionBar().getSelectedNavigationIndex());
		}
	}
}
