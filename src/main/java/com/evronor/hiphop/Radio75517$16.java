/*
 * Fills the radio's track-info fields from a returned TrackInfo plus the item's title and
 * description, refreshes the views, then removes dialog 3 and shows dialog 2.
 */
package com.evronor.hiphop;

final class Radio75517$16
	implements InfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoState();
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio75517 radio;

	Radio75517$16(Radio75517 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}
}
