/*
 * Shows dialog 2 with no lookup data after removing dialog 3. Title and description come from the
 * captured AudioItem, and artist, album, year and shoutcast are blanked. Unlike Radio75514$16,
 * access$5400 runs here before the fields are filled.
 */
package com.evronor.hiphop;

final class Radio75514$17 implements Runnable
{
    final Radio75514 this$0;
    final AudioItem val$current;
    
    Radio75514$17(final Radio75514 this$0, final AudioItem val$current) {
        this.this$0 = this$0;
        this.val$current = val$current;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio75514.access$5200(this.this$0);
        Radio75514.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$current.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$current.description;
        Radio75514.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
