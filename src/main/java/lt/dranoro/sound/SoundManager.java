package lt.dranoro.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;

import lt.dranoro.interfaces.LifeCycle;
import lt.dranoro.utils.L;

/**
 * Sound, music and video manager.
 * Use {@link #play(int, boolean)} to play a raw resource.
 * 
 */
public class SoundManager implements LifeCycle {
	private MediaPlayer player = null;
	private Context context = null;

	/**
	 * Sound manager requires an application's context.
	 * Do NOT reference any activity with this.
	 * @param context    Typically this will be service's instance or application context.
	 */
	public SoundManager(Context context) {
		this.context = context;
	}

	/**
	 * Plays the resource with the given id, replacing any playing one.
	 * 
	 */
	public void play(int res, boolean loop) {
		// Only one player exists at a time. A sound that is still playing is released before the
		// new one is created, so calling play again stops it.
		if (player != null) {
			player.release();
			player = null;
		}
		player = MediaPlayer.create(context, res);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});
		player.setLooping(loop);
		player.start();
	}

	@Override
	public void onResume() {
	}

	/**
	 * Stops the player and release all associated resources.  
	 */
	@Override
	public void onPause() {
		// Pausing releases the player, and onResume does not restart it; play must be called
		// again.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {		
		L.d("Releasing sound manager.");
		if (player != null)
			player.release();
		player = null;
		// After this the manager holds no context, so play cannot create a player any more.
		context = null;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}
}
