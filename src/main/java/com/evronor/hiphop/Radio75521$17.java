package com.evronor.hiphop;

/**
 * Shows track info using only the item's own title and description. Artist, album, year and
 * shoutcast stay empty.
 */
final class Radio75521$17 implements Runnable {
	final Radio75521 owner;
	final AudioItem item;
	
	Radio75521$17(Radio75521 radio, AudioItem audioItem)
    {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio75521.resetTrackInfo(owner);
		Radio75521.prepareTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio75521.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		return;
	}
}
