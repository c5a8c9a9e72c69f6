/*
 * Copies one audio item's title and description, plus any fetched artist, album and year, onto the
 * owning activity. It then refreshes the subtitle and share intent and shows dialog 2.
 */
package com.bramerex.mohmad;

final class AudioplayerMetadataCallback implements MetadataCallback {

    final AudioItem audioItem;
    final Audioplayer_1607796892_601194f0ca owner;

    AudioplayerMetadataCallback(Audioplayer_1607796892_601194f0ca activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.removeNotAvailMessage();
        owner.trackTitle = audioItem.title;
        // A null trackInfo still marks info as available; artist, album and year become empty
        // strings instead of keeping the previous track's values.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackDescription = audioItem.description;
        owner.updateSubtitle();
        owner.trackInfoAvailable = true;
        owner.refreshShareIntent();
        owner.showDialog(2);
    }
}
