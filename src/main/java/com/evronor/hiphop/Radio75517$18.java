/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.evronor.hiphop;

import android.widget.Toast;

final class Radio75517$18
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio75517 radio;

	Radio75517$18(Radio75517 radio1)
	{
		radio = radio1;
	}
}
