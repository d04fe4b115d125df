/*
 * Opens dialog 2 from the audio item alone, after removing dialog 3. The title and description
 * come from the item, and artist, album, year and comment are left blank.
 */
package com.evronor.hiphop;

final class Radio75513$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio75513.access$5200(radio);
        Radio75513.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio75513.access$5000(radio);
        radio.trackInfoShown = true;
        radio.showDialog(2);
    }

    Radio75513$17(Radio75513 radio75513, AudioItem audioitem)
    {
        radio = radio75513;
        item = audioitem;
    }

    final Radio75513 radio;
    final AudioItem item;
}
