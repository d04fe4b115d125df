/*
 * Shows the item's title and description with all other track metadata blank, closing dialog 3 and
 * opening dialog 2.
 */
package com.evronor.hiphop;

final class Radio75516$17 implements Runnable {

    Radio75516$17(Radio75516 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackState();
        // Unlike the info callback, this updates the dialogs before the fields and
        // showingTrackInfo are set.
        radio.updateTrackDialogs();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.populateTrackViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }



    private final AudioItem item;

    private final Radio75516 radio;
}
