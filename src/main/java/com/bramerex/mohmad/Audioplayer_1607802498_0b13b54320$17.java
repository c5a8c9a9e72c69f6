package com.bramerex.mohmad;

final class Audioplayer_1607802498_0b13b54320$17 implements MetadataCallback {
    final AudioItem audioItem;
    final Audioplayer_1607802498_0b13b54320 audioPlayer;

    Audioplayer_1607802498_0b13b54320$17(Audioplayer_1607802498_0b13b54320 audioplayer, AudioItem audioItem) {
        this.audioPlayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        this.audioPlayer.removeDialog(3);
        this.audioPlayer.setTrackPageVisibility();
        this.audioPlayer.trackInfoTitle = this.audioItem.title;
        // Without metadata, the fields are cleared so values from an earlier track never show on
        // this page.
        if (trackInfo != null) {
            this.audioPlayer.trackInfoArtist = trackInfo.artist;
            this.audioPlayer.trackInfoAlbum = trackInfo.album;
            this.audioPlayer.trackInfoYear = trackInfo.year;
        } else {
            this.audioPlayer.trackInfoArtist = "";
            this.audioPlayer.trackInfoAlbum = "";
            this.audioPlayer.trackInfoYear = "";
        }
        this.audioPlayer.trackInfoComment = "";
        this.audioPlayer.trackInfoDescription = this.audioItem.description;
        this.audioPlayer.setTrackPageMetaData();
        // All fields are set before trackInfoReady and the page refresh, so readers never see a
        // mix of old and new values.
        this.audioPlayer.trackInfoReady = true;
        this.audioPlayer.updateTrackPageText();
        this.audioPlayer.showDialog(2);
    }
}
