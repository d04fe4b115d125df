/*
 * Handles a failed track-info lookup by removing the waiting dialog and showing a long toast
 * saying the track info could not be fetched.
 */
package com.evronor.hiphop;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Radio75519 radio;
    
    TrackInfoFailedRunnable(Radio75519 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is the "please wait" dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
