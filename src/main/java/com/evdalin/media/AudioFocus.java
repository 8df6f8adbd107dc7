/*
 * Requests and abandons music-stream audio focus through AudioManager. It turns each focus change
 * into a call on the audioFocusEvent callback, which is the Context given to the constructor.
 */
package com.evdalin.media;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
	public interface audioFocusEvent {
		public void focusLost(boolean transient_loss);

		public void focusGained();
		
		public void focusDuck();
	}

	// AudioFocus stuff
	AudioManager mAM;
	// events
	public audioFocusEvent mEvent = null;

	public AudioFocus(Context ctx) {
		mAM = (AudioManager) (ctx.getSystemService(Context.AUDIO_SERVICE));
		// The Context must implement audioFocusEvent, or this cast throws ClassCastException.
		mEvent = (audioFocusEvent)ctx;
	}

	public boolean requestFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM
				.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// New AudioManager events
		if (mEvent != null) {
			// Any other focus code, such as a transient gain, is ignored.
			switch (focusChange) {
			case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
				mEvent.focusDuck();
				break;
			case (AudioManager.AUDIOFOCUS_GAIN):
				mEvent.focusGained();
				break;
			case (AudioManager.AUDIOFOCUS_LOSS):
				// stop
				mEvent.focusLost(false);
				break;
			case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
				// pause, focus can come back
				mEvent.focusLost(true);
				break;
			default:
				break;
			}
		}
	}
}
