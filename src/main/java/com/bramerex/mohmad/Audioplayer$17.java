package com.bramerex.mohmad;

final class Audioplayer$17
    implements MetadataListener
{

    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer$17(Audioplayer player, AudioItem audioItem)
    {
        audioplayer = player;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        audioplayer.removeDialog(3);
        Audioplayer.access$5300(audioplayer);
        audioplayer.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre blanked so values
        // from an earlier track do not remain.
        if (trackMetadata != null)
        {
            audioplayer.trackArtist = trackMetadata.artist;
            audioplayer.trackAlbum = trackMetadata.album;
            audioplayer.trackGenre = trackMetadata.genre;
        } else
        {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }
        // Cleared in both cases, since nothing here fills it.
        audioplayer.trackComment = "";
        audioplayer.trackLocation = item.location;
        Audioplayer.access$5100(audioplayer);
        audioplayer.trackInfoShown = true;
        Audioplayer.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
