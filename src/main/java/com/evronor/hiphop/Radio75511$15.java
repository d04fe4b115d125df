/*
 * Listener for an HTML fetch for one AudioItem: a fetched result goes to
 * Radio75511.handleHtmlFetched with the activity and item.
 */
package com.evronor.hiphop;

final class Radio75511$15
  implements HtmlFetchTask.Listener
{
  final Radio75511 activity;
  final AudioItem item;

  Radio75511$15(Radio75511 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFetched(ListenerInfo info)
  {
    Radio75511.handleHtmlFetched(this.activity, this.item, info);
  }

  @Override
  public final void onResult(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
