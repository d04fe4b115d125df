/*
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
package com.evronor.hiphop;

import android.widget.Toast;

final class Radio75516$18 implements Runnable {

    Radio75516$18(Radio75516 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }



    private final Radio75516 radio;
}
