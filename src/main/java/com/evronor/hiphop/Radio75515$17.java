/*
 * Shows track details for an item without any lookup data: it closes dialog 3, blanks the artist,
 * album, year and shoutcast fields, takes the title and description from the item, and opens
 * dialog 2.
 */
package com.evronor.hiphop;

final class 			Radio75515$17 
		implements					Runnable {
		final 						Radio75515 radio;
		final AudioItem item;
		
		Radio75515$17(Radio75515 _radio, AudioItem _item) {
				radio = _radio;
				item	= _item;
		}
		
		@Override
		public final void 			run() {
				radio.removeDialog(3);
				Radio75515.resetTrackDisplay(radio);
				Radio75515.updatePlaybackUi(radio);
				radio.trackTitle 				= item.title;
				radio.trackArtist 			= "";
				radio.trackAlbum 				= "";
				radio.trackYear 				= "";
				radio.trackShoutcast 		= "";
				radio.trackDescription 	= item.description;
				Radio75515.syncPlaybackUi(radio);
				radio.showingTrackInfo = true;
				radio.showDialog(2);
		}

}
