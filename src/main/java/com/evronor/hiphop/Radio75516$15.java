/*
 * Passes stream info for one audio item to radio.fetchTrackInfo; for error codes -3 and -1 it
 * keeps the returned HTML in radio.lastBadHtml, and it ignores other errors.
 */
package com.evronor.hiphop;

final class Radio75516$15 implements StreamInfoTask.Listener {

    Radio75516$15(Radio75516 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        radio.fetchTrackInfo(item, info);
    }

    @Override
    public final void onStreamError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    private final Radio75516 radio;

    private final AudioItem item;
}
