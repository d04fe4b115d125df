/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.evronor.hiphop;

import android.widget.Toast;

final class Radio75515$18 
		implements					Runnable {
		final 						Radio75515 radio;

		Radio75515$18(Radio75515 _radio) {
				radio = _radio;
		}
		
		@Override
		public final void 		run() {
				radio.removeDialog(3);
				Toast.makeText(radio, R.string.unable_to_get_track_info, 
						Toast.LENGTH_LONG).show();
		}

}
