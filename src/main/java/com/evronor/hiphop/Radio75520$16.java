/*
 * Callback for arriving track metadata: it closes dialog 3, fills the outer screen's track-info
 * fields from the metadata and the item, then shows dialog 2.
 */
package com.evronor.hiphop;

final class Radio75520$16 implements InfoCallback {
    final Radio75520 outer;
    final AudioItem item;
    
    Radio75520$16(final Radio75520 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }
    
    @Override
    public final void onMetadata(final TrackInfo info) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;

        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            // Null metadata leaves artist, album and year as empty strings, so only the item's
            // title and description carry content.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfo();

        outer.showingTrackInfo = true;

        // Runs after every field is set and refreshed, and before showDialog(2), so the dialog is
        // built from these values.
        outer.prepareTrackInfoDialog();

        outer.showDialog(2);
    }
}
