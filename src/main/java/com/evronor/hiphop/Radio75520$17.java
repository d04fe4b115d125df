/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and Shoutcast fields empty.
 */
package com.evronor.hiphop;

final class Radio75520$17 implements Runnable {
    final Radio75520 outer;
    final AudioItem item;
    
    Radio75520$17(final Radio75520 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
