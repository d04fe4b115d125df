/*
 * Runnable that shows dialog 2 with only the item's title and description, after blanking the
 * other track-info fields and removing dialog 3.
 */
package com.evronor.hiphop;

final class Radio75511$17
  implements Runnable
{
  final Radio75511 activity;
  final AudioItem item;

  Radio75511$17(Radio75511 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio75511.prepareTrackInfo(this.activity);
    // The views are updated here before the fields are assigned, unlike the callback in
    // Radio75511$16, which updates them afterwards.
    Radio75511.updateTrackInfoViews(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio75511.applyTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
