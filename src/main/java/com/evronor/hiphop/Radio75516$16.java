/*
 * Fills the radio's track fields from the item and its fetched info, then closes dialog 3 and
 * reopens dialog 2 with them.
 */
package com.evronor.hiphop;

final class Radio75516$16 implements InfoCallback {

    Radio75516$16(Radio75516 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackState();
        radio.trackTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked rather than kept
        // from before.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // All fields are set before populateTrackViews reads them, and showingTrackInfo is set
        // before updateTrackDialogs runs.
        radio.populateTrackViews();
        radio.showingTrackInfo = true;
        radio.updateTrackDialogs();
        radio.showDialog(2);
    }



    private final AudioItem item;

    private final Radio75516 radio;
}
