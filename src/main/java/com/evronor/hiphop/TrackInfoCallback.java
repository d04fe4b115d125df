/*
 * Fills the track-info dialog when a track-info lookup returns. Title and description always come
 * from the item; artist, album and year come from the TrackInfo, or are blanked when it is null.
 * The shoutcast field is always cleared before the views are refreshed and the dialog is shown.
 */
package com.evronor.hiphop;

final class TrackInfoCallback implements InfoCallback {

    final Radio75519 radio;
    final AudioItem item;
    
    TrackInfoCallback(Radio75519 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the "please wait" dialog, dialog 2 shows the track info.
        radio.removeDialog(3);
        Radio75519.dismissProgressDialog(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75519.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Prepared only after the fields are set and the views refreshed, just before the dialog
        // is shown.
        Radio75519.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
