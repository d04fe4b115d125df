/*
 * Shows the track-info dialog from the item alone: title and description come from the item, while
 * artist, album, year and shoutcast are blanked. It holds the radio screen and the item until run
 * is called.
 */
package com.evronor.hiphop;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio75519 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio75519 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the "please wait" dialog, dialog 2 shows the track info.
        radio.removeDialog(3);
        Radio75519.dismissProgressDialog(radio);                        
        // The dialog is prepared before the fields are filled here, while TrackInfoCallback
        // prepares it after.
        Radio75519.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75519.refreshTrackInfoViews(radio);
        // The flag is set before showDialog, so the screen already counts the dialog as showing
        // when it opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
