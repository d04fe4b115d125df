/*
 * Runnable that closes dialog 3 on the owner and tells the user, in a long toast, that track info
 * could not be got.
 */
package com.evronor.hiphop;

import android.widget.Toast;

final class NoInfoRunnable implements Runnable {
	final Radio75521 owner;
	
	NoInfoRunnable(Radio75521 radio)
    {
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
