/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, using the
 * Radio75514 instance as context.
 */
package com.evronor.hiphop;

import android.widget.Toast;

final class Radio75514$18 implements Runnable
{
    final Radio75514 this$0;
    
    Radio75514$18(final Radio75514 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
