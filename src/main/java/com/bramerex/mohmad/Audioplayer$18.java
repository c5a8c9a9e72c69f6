package com.bramerex.mohmad;

final class Audioplayer$18
    implements Runnable
{

    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer$18(Audioplayer player, AudioItem audioItem)
    {
        audioplayer = player;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same outcome as a null metadata result: title and location come from the item, every
        // other field is blanked, then dialog 2 is shown.
        audioplayer.removeDialog(3);
        Audioplayer.access$5300(audioplayer);
        Audioplayer.access$5500(audioplayer);
        audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackLocation = item.location;
        Audioplayer.access$5100(audioplayer);
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
    }
}
