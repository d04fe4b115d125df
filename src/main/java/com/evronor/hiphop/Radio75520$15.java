package com.evronor.hiphop;

final class Radio75520$15 implements HtmlFetchTask.Listener {
    final Radio75520 outer;
    final AudioItem item;
    
    Radio75520$15(final Radio75520 outer, final AudioItem item) {
        this.outer = outer;
        this.item  = item;
    }
    
    @Override
    public final void onResolved(final ListenerInfo info) {
        outer.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(final String error, final int code) {
        // Only codes -3 and -1 keep the error text as lastFailedHtml. Other errors are ignored.
        if (code == -3 || code == -1) {
            outer.lastFailedHtml = error;
        }
    }
}
