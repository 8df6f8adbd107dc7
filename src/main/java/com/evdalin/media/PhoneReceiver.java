/*
 * Registers a phone state listener with TelephonyManager when built with a Context. It forwards
 * each idle, ringing or off-hook state, as the matching Constants code, to the one
 * on_call_state_changed listener if one is set. onReceive does nothing, and onDestroy unregisters
 * the listener.
 */
package com.evdalin.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneReceiver extends BroadcastReceiver {
	public class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// The listener may be unset, or cleared by onDestroy, so each case checks for
				// null.
				if (call_change_listener != null)
					call_change_listener
							.call_state_changed(Constants.CALL_STATE_IDLE);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (call_change_listener != null)
					call_change_listener
							.call_state_changed(Constants.CALL_STATE_RINGING);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// A call is dialing, active or on hold
				if (call_change_listener != null)
					call_change_listener
							.call_state_changed(Constants.CALL_STATE_OFFHOOK);
				break;
			default:
				break;
			}
		}
	}

	private PhoneStateListener call_listener;

	private TelephonyManager call_state;

	private on_call_state_changed call_change_listener;

	public void set_on_call_state_changed(on_call_state_changed listener) {
		call_change_listener = listener;
	}

	/**
	 * Registers nothing and leaves call_state null, so onDestroy only works on instances built
	 * with a Context.
	 */
	public PhoneReceiver() {
		super();
	}

	public PhoneReceiver(Context my_Context) {
		super();
		call_state = (TelephonyManager)my_Context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		call_listener = new MyPhoneStateListener();
		// LISTEN_CALL_STATE makes the system call onCallStateChanged on each change of call state.
		call_state.listen(call_listener,
		PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
	// must call this method to destroy the receiver to prevent memory leaks
	public void onDestroy(){
		// LISTEN_NONE unregisters the listener. After this the instance no longer forwards states.
		call_state.listen(call_listener,
				PhoneStateListener.LISTEN_NONE);
		call_listener = null;
		call_change_listener = null;
		call_state = null;
	}

	public interface on_call_state_changed {
		void call_state_changed(int state);
	}

}
