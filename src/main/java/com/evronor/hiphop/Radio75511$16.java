/*
 * Callback that fills the activity's track-info fields for one AudioItem from a TrackInfo result,
 * removing dialog 3 first and showing dialog 2 last.
 */
package com.evronor.hiphop;

final class Radio75511$16
  implements InfoCallback
{
  final Radio75511 activity;
  final AudioItem item;

  Radio75511$16(Radio75511 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Radio75511.prepareTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so the dialog still shows the item's title and
    // description.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // applyTrackInfo runs once every field is set, and the views are updated after
    // showingTrackInfo becomes true.
    Radio75511.applyTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    Radio75511.updateTrackInfoViews(this.activity);
    this.activity.showDialog(2);
  }
}
