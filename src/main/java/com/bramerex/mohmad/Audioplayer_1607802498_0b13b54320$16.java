/*
 * Receives the result of a track-data fetch for one AudioItem and hands it to the player: track
 * data goes to handleTrackData together with the item captured at construction, and some errors
 * set the player's trackInfoError.
 */
package com.bramerex.mohmad;

final class Audioplayer_1607802498_0b13b54320$16 implements TrackDataFetcher.TrackInfoCallback {
    final AudioItem audioItem;
    final Audioplayer_1607796892_601194f0ca audioPlayer;

    Audioplayer_1607802498_0b13b54320$16(Audioplayer_1607796892_601194f0ca audioplayer, AudioItem audioItem) {
        this.audioPlayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackData track) {
        this.audioPlayer.handleTrackData(this.audioItem, track);
    }

    @Override
    public final void onError(String error, int errorType) {
        // Only ERROR_IO and ERROR_NOT_FOUND are recorded. Any other type leaves trackInfoError as
        // it was.
        if (errorType == TrackDataFetcher.ERROR_IO || errorType == TrackDataFetcher.ERROR_NOT_FOUND) {
            this.audioPlayer.trackInfoError = error;
        }
    }
}
