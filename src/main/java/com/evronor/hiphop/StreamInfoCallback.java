/*
 * Listener that, once a track info lookup ends, closes dialog 3 and opens dialog 2 on the owner,
 * showing the item's title and description along with the artist, album and year the lookup found.
 */
package com.evronor.hiphop;

final class StreamInfoCallback implements TrackInfoTask.Listener {
	final Radio75521 owner;
	final AudioItem item;
	
	StreamInfoCallback(Radio75521 radio, AudioItem audioItem)
    {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioItem trackInfo)
	{
		
		owner.removeDialog(3);

		// The dialog opens at the top; onPrepareDialog fills its views from these fields.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		// A null result means the lookup found nothing; empty strings stop the previous track's
		// values from showing.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This field is always cleared here, whatever the lookup returned.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		return;
	}
}
