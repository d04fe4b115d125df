package com.evronor.hiphop;

/**
 * Callback that fills the track-info fields for one item and switches dialog 3 to dialog 2.
 */
final class Radio75521$16 implements InfoCallback {
	final Radio75521 owner;
	final AudioItem item;
	
	Radio75521$16(Radio75521 radio, AudioItem audioItem)
    {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		
		owner.removeDialog(3);

		// Fields are reset first so no values from an earlier track remain.
		Radio75521.resetTrackInfo(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio75521.refreshTrackInfoViews(owner);
		// Set before showDialog, so the shown dialog reflects this state.
		owner.showingTrackInfo = true;
		Radio75521.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		return;
	}
}
