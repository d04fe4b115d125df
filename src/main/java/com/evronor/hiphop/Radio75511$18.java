/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.evronor.hiphop;

import android.widget.Toast;

final class Radio75511$18
  implements Runnable
{
  final Radio75511 activity;

  Radio75511$18(Radio75511 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
