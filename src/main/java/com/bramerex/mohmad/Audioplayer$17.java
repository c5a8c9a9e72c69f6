/*
 * Applies a metadata result for one AudioItem to the player's track fields and then shows dialog
 * 2. Dialog 3 and the not-available message are cleared first. Title and description always come
 * from the item; artist, album and year come from the metadata when it is present.
 */
package com.bramerex.mohmad;

final class Audioplayer$17
    implements MetadataCallback
{

    final Audioplayer_1607796892_601194f0ca audioplayer;
    final AudioItem item;

    Audioplayer$17(Audioplayer_1607796892_601194f0ca player, AudioItem audioItem)
    {
        audioplayer = player;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackMetadata)
    {
        audioplayer.removeDialog(3);
        audioplayer.removeNotAvailMessage();
        audioplayer.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so values
        // from an earlier track do not remain.
        if (trackMetadata != null)
        {
            audioplayer.trackArtist = trackMetadata.artist;
            audioplayer.trackAlbum = trackMetadata.album;
            audioplayer.trackYear = trackMetadata.year;
        } else
        {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackYear = "";
        }
        // The comment field is blanked in both branches, because no metadata value fills it.
        audioplayer.trackComment = "";
        audioplayer.trackDescription = item.description;
        audioplayer.updateSubtitle();
        audioplayer.trackInfoAvailable = true;
        audioplayer.refreshShareIntent();
        audioplayer.showDialog(2);
    }
}
