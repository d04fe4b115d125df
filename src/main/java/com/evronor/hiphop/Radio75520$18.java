/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.evronor.hiphop;

import android.widget.Toast;

final class Radio75520$18 implements Runnable {
    final Radio75520 outer;
    
    Radio75520$18(final Radio75520 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
