package com.evronor.hiphop;

/**
 * Listener bound to one item, so track info is shown for the item that started the fetch.
 */
final class HtmlInfoListener implements HtmlFetchTask.Listener {
	final Radio75521 owner;
	final AudioItem item;
	
	HtmlInfoListener(Radio75521 radio, AudioItem audioItem)
    {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(ListenerInfo info)
	{
		owner.showTrackInfo(item, info);
		return;
	}

}
