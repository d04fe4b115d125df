package com.evronor.hiphop;

/**
 * Listener bound to one item, so track info is shown for the item that started the fetch.
 */
final class Radio75521$15 implements HtmlFetchTask.Listener {
	final Radio75521 owner;
	final AudioItem item;
	
	Radio75521$15(Radio75521 radio, AudioItem audioItem)
    {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ListenerInfo info)
	{
		owner.showTrackInfo(item, info);
		return;
	}

	@Override
	public final void onPlayerError(String badContent, int errorCode)
	{
		// Only error codes -3 and -1 keep the content on owner. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			owner.lastBadHtml = badContent;
		}
		return;
	}
}
