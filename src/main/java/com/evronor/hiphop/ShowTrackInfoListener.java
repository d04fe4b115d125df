/*
 * Receives the result of an HtmlFetchTask for one audio item. Listener info is passed to the radio
 * screen to show with that item; error codes other than the two checked are ignored.
 */
package com.evronor.hiphop;

final class ShowTrackInfoListener implements HtmlFetchTask.Listener {

    final Radio75519 radio;
    final AudioItem item;
    
    ShowTrackInfoListener(Radio75519 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onListenerInfo(ListenerInfo listenerInfo) {
        radio.showTrackInfo(item, listenerInfo);
    }

    @Override
    public final void onError(String html, int errorStatus) {
        // Keep the fetched page text for these two error codes.
        if (errorStatus == -3 || errorStatus == -1) {
            radio.lastBadHtml = html;
        }
    }
}
