/*
 * Removes dialog 3 and tells the user in a toast that the track info could not be retrieved.
 */
package com.evronor.hiphop;

import android.widget.Toast;

final class Radio75513$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio75513$18(Radio75513 radio75513)
    {
        radio = radio75513;
    }

    final Radio75513 radio;
}
