/*
 * Runnable that closes dialog 3 and opens dialog 2 on the owner, filling the track fields from the
 * item alone.
 */
package com.evronor.hiphop;

final class InfoFailedRunnable implements Runnable {
	final Radio75521 owner;
	final AudioItem item;
	
	InfoFailedRunnable(Radio75521 radio, AudioItem audioItem)
    {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		// These are blanked so that a previous track's artist, album or year can never show here.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		return;
	}
}
