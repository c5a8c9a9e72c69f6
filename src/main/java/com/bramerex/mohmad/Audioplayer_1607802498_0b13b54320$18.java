package com.bramerex.mohmad;

final class Audioplayer_1607802498_0b13b54320$18 implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1607802498_0b13b54320 audioPlayer;

    Audioplayer_1607802498_0b13b54320$18(Audioplayer_1607802498_0b13b54320 audioplayer, AudioItem audioItem) {
        this.audioPlayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audioPlayer.removeDialog(3);
        this.audioPlayer.setTrackPageVisibility();
        this.audioPlayer.updateTrackPageText();
        this.audioPlayer.trackInfoTitle = this.audioItem.title;
        // In this fallback, artist, album, year and comment are blanked so nothing from the
        // previous track remains. Only the item's title and description are shown.
        this.audioPlayer.trackInfoArtist = "";
        this.audioPlayer.trackInfoAlbum = "";
        this.audioPlayer.trackInfoYear = "";
        this.audioPlayer.trackInfoComment = "";
        this.audioPlayer.trackInfoDescription = this.audioItem.description;
        this.audioPlayer.setTrackPageMetaData();
        this.audioPlayer.trackInfoReady = true;
        this.audioPlayer.showDialog(2);
    }
}
