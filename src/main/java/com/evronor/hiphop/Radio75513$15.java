/*
 * Receives the outcome of a StreamInfoTask for one audio item on behalf of a Radio75513 instance.
 * Listener info is passed with the item to Radio75513.access$3100, and some error messages are
 * kept in radio.lastStreamError.
 */
package com.evronor.hiphop;

final class Radio75513$15
    implements StreamInfoTask.Listener
{

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message; other codes are dropped and leave any earlier
        // message in place.
        if(code == -3 || code == -1)
        {
            radio.lastStreamError = message;
        }
    }

    @Override
    public final void onInfoReceived(ListenerInfo listenerinfo)
    {
        Radio75513.access$3100(radio, item, listenerinfo);
    }

    Radio75513$15(Radio75513 radio75513, AudioItem audioitem)
    {
        radio = radio75513;
        item = audioitem;
    }

    final Radio75513 radio;
    final AudioItem item;
}
