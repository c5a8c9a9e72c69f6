package com.bramerex.mohmad;

final class Audioplayer$18
    implements Runnable
{

    final Audioplayer_1607796892_601194f0ca audioplayer;
    final AudioItem item;

    Audioplayer$18(Audioplayer_1607796892_601194f0ca player, AudioItem audioItem)
    {
        audioplayer = player;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same outcome as a null metadata result: title and description come from the item, every
        // other field is blanked, then dialog 2 is shown.
        audioplayer.removeDialog(3);
        audioplayer.removeNotAvailMessage();
        audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackYear = "";
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.updateSubtitle();
        audioplayer.trackInfoAvailable = true;
        audioplayer.refreshShareIntent();
        audioplayer.showDialog(2);
    }
}
