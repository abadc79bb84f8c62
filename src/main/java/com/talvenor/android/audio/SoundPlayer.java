/*
 * Plays an audio resource once, and each call gets its own MediaPlayer.
 */
package com.talvenor.android.audio;

import android.content.Context;
import android.media.MediaPlayer;

public final class SoundPlayer {
	public static void play(Context context, int resource) {
		MediaPlayer player = MediaPlayer.create(context, resource);
		// Releasing the player on completion frees it, because the caller keeps no reference to
		// it.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		player.start();
	}
}
