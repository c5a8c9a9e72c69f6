/*
 * Receives the outcome of a track-data request for one AudioItem and reports it to the player.
 * Track data goes to handleTrackData with the item captured at construction; an error can only set
 * trackInfoError.
 */
package com.bramerex.mohmad;

final class Audioplayer$16
    implements TrackDataFetcher.TrackInfoCallback
{

    final Audioplayer_1607796892_601194f0ca audioplayer;

    final AudioItem item;

    Audioplayer$16(Audioplayer_1607796892_601194f0ca player, AudioItem audioItem)
    {
        audioplayer = player;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackData trackInfo)
    {
        // The stored item is passed along because the callback itself carries only the track data.
        audioplayer.handleTrackData(item, trackInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only ERROR_IO and ERROR_NOT_FOUND keep the message in trackInfoError; every other code
        // is ignored.
        if (code == TrackDataFetcher.ERROR_IO || code == TrackDataFetcher.ERROR_NOT_FOUND)
        {
            audioplayer.trackInfoError = message;
        }
    }
}
