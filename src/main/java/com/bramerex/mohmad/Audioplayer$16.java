package com.bramerex.mohmad;

final class Audioplayer$16
    implements TrackInfoLoader.ResultListener
{

    final Audioplayer audioplayer;

    final AudioItem item;

    Audioplayer$16(Audioplayer player, AudioItem audioItem)
    {
        audioplayer = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Audioplayer.access$3300(audioplayer, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message in trackInfoError; every other code is ignored.
        if (code == -3 || code == -1)
        {
            audioplayer.trackInfoError = message;
            return;
        } else
        {
            return;
        }
    }
}
