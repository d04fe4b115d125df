/*
 * Fills the radio's track fields from the audio item and the returned TrackInfo, marks the info as
 * shown and opens dialog 2 after removing dialog 3.
 */
package com.evronor.hiphop;

final class Radio75513$16
    implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio75513.access$5200(radio);
        radio.trackTitle = item.title;
        // A null TrackInfo still opens the dialog, with blank artist, album and year; the title
        // and description always come from the item.
        if(trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio75513.access$5000(radio);
        radio.trackInfoShown = true;
        Radio75513.access$5400(radio);
        radio.showDialog(2);
    }

    Radio75513$16(Radio75513 radio75513, AudioItem audioitem)
    {
        radio = radio75513;
        item = audioitem;
    }

    final Radio75513 radio;
    final AudioItem item;
}
