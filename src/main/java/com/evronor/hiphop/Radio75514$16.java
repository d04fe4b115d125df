/*
 * Fills the Radio75514 track-info fields when a lookup returns, then shows dialog 2. Dialog 3 is
 * removed first, title and description come from the captured AudioItem, and artist, album and
 * year come from trackInfo, or are empty when it is null. The shoutcast field is always cleared,
 * and access$5000 runs only after every field is set.
 */
package com.evronor.hiphop;

final class Radio75514$16 implements InfoCallback
{
    final Radio75514 this$0;
    final AudioItem val$current;
    
    Radio75514$16(final Radio75514 this$0, final AudioItem val$current) {
        this.this$0 = this$0;
        this.val$current = val$current;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio75514.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$current.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$current.description;
        Radio75514.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio75514.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
