/*
 * Drives SoundManager through an activity lifecycle with Robolectric's ShadowMediaPlayer. Each
 * play creates a new MediaPlayer, captured in players by the create listener. A later play, a
 * pause or the final destroy releases the previous player, which the shadow then reports as
 * State.END. The static TestActivity.config is set only for setup and cleared right after, so
 * other tests get the default.
 */
package lt.dranoro.sound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.ArrayList;

import lt.dranoro.Config;
import lt.dranoro.TestActivity;
import lt.dranoro.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

	@Test
	public void playsLoopsReplacesAndReleasesOnPauseAndDestroy() {
		TestActivity.config = new Config();
		TestActivity.config.useSoundManager = true;
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		TestActivity activity = controller.get();
		TestActivity.config = null;
		// The shadow needs media info registered for the exact resource data source, here a 100 ms
		// sound with no preparation delay; without it there is nothing for the player to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/"
				+ R.raw.beep), new ShadowMediaPlayer.MediaInfo(100, 0));
		final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Registered before the first play so that players holds the created players in creation
		// order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		SoundManager sound = activity.getSoundManager();
		sound.play(R.raw.beep, true);
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());

		// Playing again ends the looping player before starting a new, non-looping one.
		sound.play(R.raw.beep, false);
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertTrue(players.get(1).isPlaying());
		assertFalse(players.get(1).isLooping());

		// Pause releases the current player. After resume, play creates a third player, which the
		// full teardown releases, and destroy leaves getSoundManager null.
		controller.pause();
		assertEquals(State.END, shadowOf(players.get(1)).getState());
		controller.resume();
		sound.play(R.raw.beep, false);
		controller.pause().stop().destroy();
		assertEquals(State.END, shadowOf(players.get(2)).getState());
		assertNull(activity.getSoundManager());
	}
}
