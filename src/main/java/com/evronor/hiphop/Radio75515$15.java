/*
 * Handles an HTML fetch for a track: a result goes to Radio75515.showTrackInfo with the stored
 * item, and a status of -3 or -1 records the URL in lastCheckedUrl.
 */
package com.evronor.hiphop;

final class 			Radio75515$15 
		implements					HtmlFetchTask.Listener {
		final Radio75515	radio;
		final AudioItem					item;
				
		Radio75515$15(Radio75515 _radio, AudioItem _item) {
				radio = _radio;
				item	= _item;
		}
		
		@Override
		public final void 		onResult(ListenerInfo listenerInfo) {
				Radio75515.showTrackInfo(radio, item, listenerInfo);
		}

		@Override
		public final void 		onStatus(String url, int responseCode) {
				if(responseCode == -3 || responseCode == -1) {
						radio.lastCheckedUrl = url;
				}
		}
}
