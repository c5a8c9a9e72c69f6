/*
 * Passes TrackDataFetcher results for one audio item to the owning activity. Successful data goes
 * to handleTrackData together with the item it was requested for, and a not-found or I/O failure
 * records its cause in trackInfoError.
 */
package com.bramerex.mohmad;

final class AudioplayerTrackInfoCallback implements TrackDataFetcher.TrackInfoCallback {

    final AudioItem audioItem;
    final Audioplayer_1607796892_601194f0ca owner;

    AudioplayerTrackInfoCallback(Audioplayer_1607796892_601194f0ca context, AudioItem item) {
        owner = context;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackData trackData) {
        owner.handleTrackData(audioItem, trackData);
    }

    @Override
    public final void onError(String cause, int errorCode) {
        // Only ERROR_NOT_FOUND and ERROR_IO set trackInfoError; all other codes are ignored.
        switch (errorCode) {
            case TrackDataFetcher.ERROR_NOT_FOUND:
            case TrackDataFetcher.ERROR_IO:
                // The cause string is stored as given, and nothing in this callback shows it or
                // clears it later.
                owner.trackInfoError = cause;
                break;
            default:
                break;
        }
    }
}
