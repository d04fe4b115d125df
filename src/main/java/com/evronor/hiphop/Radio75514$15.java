/*
 * Sends the result of an HtmlFetchTask for the captured AudioItem back to the Radio75514 instance:
 * info goes to access$3100 together with that item, and a failure stores its HTML in
 * lastFailedHtml only for codes -3 and -1.
 */
package com.evronor.hiphop;

final class Radio75514$15 implements HtmlFetchTask.Listener
{
    final Radio75514 this$0;
    final AudioItem val$current;
    
    Radio75514$15(final Radio75514 this$0, final AudioItem val$current) {
        this.this$0 = this$0;
        this.val$current = val$current;
    }
    
    @Override
    public final void onInfo(final ListenerInfo listenerInfo) {
        Radio75514.access$3100(this.this$0, this.val$current, listenerInfo);
    }
    
    @Override
    public final void onFailure(final String lastFailedHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastFailedHtml = lastFailedHtml;
        }
    }
}
