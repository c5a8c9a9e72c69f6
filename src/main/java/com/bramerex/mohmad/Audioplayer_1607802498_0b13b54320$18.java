/*
 * Sets the player's title and description from the captured item and blanks artist, album, year
 * and comment, the same steps the metadata callback runs for a null TrackInfo.
 */
package com.bramerex.mohmad;

final class Audioplayer_1607802498_0b13b54320$18 implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1607796892_601194f0ca audioPlayer;

    Audioplayer_1607802498_0b13b54320$18(Audioplayer_1607796892_601194f0ca audioplayer, AudioItem audioItem) {
        this.audioPlayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audioPlayer.removeDialog(3);
        this.audioPlayer.removeNotAvailMessage();
        this.audioPlayer.trackTitle = this.audioItem.title;
        this.audioPlayer.trackArtist = "";
        this.audioPlayer.trackAlbum = "";
        this.audioPlayer.trackYear = "";
        this.audioPlayer.trackComment = "";
        this.audioPlayer.trackDescription = this.audioItem.description;
        this.audioPlayer.updateSubtitle();
        // As in the metadata callback, every field is set before trackInfoAvailable and the
        // share-intent refresh.
        this.audioPlayer.trackInfoAvailable = true;
        this.audioPlayer.refreshShareIntent();
        this.audioPlayer.showDialog(2);
    }
}
