/*
 * Runnable that shows the same track-info display as the InfoCallback path using only the item's
 * title and description, leaving artist, album, year and shoutcast empty.
 */
package com.evronor.hiphop;

final class Radio75517$17
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final AudioItem item;
	final Radio75517 radio;

	Radio75517$17(Radio75517 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}
}
