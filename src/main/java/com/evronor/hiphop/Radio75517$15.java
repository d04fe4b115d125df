/*
 * Listener handed to an HtmlFetchTask for one audio item: a resolved track goes to the radio for
 * display, and error codes -3 and -1 store the returned text in lastBadHtml.
 */
package com.evronor.hiphop;

final class Radio75517$15
    implements HtmlFetchTask.Listener
{

    @Override
    public final void onTrackResolved(ListenerInfo listenerinfo)
    {
        radio.showTrackInfo(item, listenerinfo);
    }

    @Override
    public final void onErrorMessage(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final AudioItem item;
    final Radio75517 radio;

    Radio75517$15(Radio75517 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
