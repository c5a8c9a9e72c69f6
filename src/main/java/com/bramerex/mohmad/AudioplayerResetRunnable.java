/*
 * Applies an audio item's title and description to the owning activity and clears artist, album,
 * year and comment. It then refreshes the subtitle and share intent and shows dialog 2, following
 * the same steps as the metadata callback when it gets null track info.
 */
package com.bramerex.mohmad;

final class AudioplayerResetRunnable implements Runnable {

    final AudioItem audioItem;
    final Audioplayer_1607796892_601194f0ca owner;

    AudioplayerResetRunnable(Audioplayer_1607796892_601194f0ca activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeNotAvailMessage();
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = audioItem.description;
        owner.updateSubtitle();
        owner.trackInfoAvailable = true;
        owner.refreshShareIntent();
        owner.showDialog(2);
    }
}
