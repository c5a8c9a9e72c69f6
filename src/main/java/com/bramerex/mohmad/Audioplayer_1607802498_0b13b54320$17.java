/*
 * Fills the player's track fields when metadata for one AudioItem arrives. Title and description
 * come from the item, and artist, album and year come from the TrackInfo. The subtitle, the share
 * intent and dialog 2 are then refreshed in that order.
 */
package com.bramerex.mohmad;

final class Audioplayer_1607802498_0b13b54320$17 implements MetadataCallback {
    final AudioItem audioItem;
    final Audioplayer_1607796892_601194f0ca audioPlayer;

    Audioplayer_1607802498_0b13b54320$17(Audioplayer_1607796892_601194f0ca audioplayer, AudioItem audioItem) {
        this.audioPlayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 and the not-available message are removed before any field changes.
        this.audioPlayer.removeDialog(3);
        this.audioPlayer.removeNotAvailMessage();
        this.audioPlayer.trackTitle = this.audioItem.title;
        // A null TrackInfo blanks artist, album and year instead of keeping the previous track's
        // values; the comment field is blanked in both cases.
        if (trackInfo != null) {
            this.audioPlayer.trackArtist = trackInfo.artist;
            this.audioPlayer.trackAlbum = trackInfo.album;
            this.audioPlayer.trackYear = trackInfo.year;
        } else {
            this.audioPlayer.trackArtist = "";
            this.audioPlayer.trackAlbum = "";
            this.audioPlayer.trackYear = "";
        }
        this.audioPlayer.trackComment = "";
        this.audioPlayer.trackDescription = this.audioItem.description;
        this.audioPlayer.updateSubtitle();
        // All fields are set before trackInfoAvailable and the page refresh, so readers never see a
        // mix of old and new values.
        this.audioPlayer.trackInfoAvailable = true;
        this.audioPlayer.refreshShareIntent();
        this.audioPlayer.showDialog(2);
    }
}
