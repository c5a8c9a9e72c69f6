package com.bramerex.mohmad;

final class Audioplayer_1607798459_2cc755380e$17 implements MetadataCallback {

						/** Declaring a field for the containing type. */
						final Audioplayer_1607796892_601194f0ca audioplayer;

						/** Declaring a field to access to the <code>item</code> variable of the enclosing method. */
						final AudioItem item;

						/**
						 * Constructor.
						 */
						Audioplayer_1607798459_2cc755380e$17(Audioplayer_1607796892_601194f0ca player, AudioItem audioItem)
						{
							audioplayer = player;
							item = audioItem;
						}

						@Override
						public final void onMetadata(TrackInfo pTrackMetadata)
						{
							// remove the waiting dialog
							audioplayer.removeDialog(3);
							audioplayer.removeNotAvailMessage();

							// Title and description always come from the item, never from the
							// metadata.
							audioplayer.trackTitle = item.title;
							if (pTrackMetadata != null)
							{
								audioplayer.trackArtist = pTrackMetadata.artist;
								audioplayer.trackAlbum = pTrackMetadata.album;
								audioplayer.trackYear = pTrackMetadata.year;
							}
							else
							{
								// Null metadata blanks these fields rather than leaving values
								// from an earlier track.
								audioplayer.trackArtist = "";
								audioplayer.trackAlbum = "";
								audioplayer.trackYear = "";
							}
							audioplayer.trackComment = "";
							audioplayer.trackDescription = item.description;

							audioplayer.updateSubtitle();

							// The flag is set before showDialog, which shows the track info
							// dialog.
							audioplayer.trackInfoAvailable = true;
							audioplayer.refreshShareIntent();
							// show the track info dialog
							audioplayer.showDialog(2);
						}

	}
