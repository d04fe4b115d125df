/*
 * Fills the radio's track fields from a lookup for the given item and opens dialog 2 after closing
 * dialog 3. When trackInfo is null, artist, album and year become empty strings, while the title
 * and description still come from the item.
 */
package com.evronor.hiphop;

final class	Radio75515$16 
		implements	InfoCallback {
		final Radio75515	radio;
		final AudioItem				item;
		
		Radio75515$16(Radio75515 _radio, AudioItem _item) {
				radio = _radio;
				item	= _item;
		}
		
		@Override
		public final void 		onTrackInfo(TrackInfo trackInfo) {
				radio.removeDialog(3);
				Radio75515.resetTrackDisplay(radio);
				radio.trackTitle = item.title;
				if(trackInfo != null) {
						radio.trackArtist		= trackInfo.artist;
						radio.trackAlbum		= trackInfo.album;
						radio.trackYear			= trackInfo.year;
				}
				else {
						radio.trackArtist		= "";
						radio.trackAlbum		= "";
						radio.trackYear			= "";
				}
				radio.trackShoutcast		= "";
				radio.trackDescription	= item.description;
				Radio75515.syncPlaybackUi(radio);
				radio.showingTrackInfo = true;
				Radio75515.updatePlaybackUi(radio);
				radio.showDialog(2);
		}
		
}
