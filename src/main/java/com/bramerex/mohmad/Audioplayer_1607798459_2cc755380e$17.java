package com.bramerex.mohmad;

final class Audioplayer_1607798459_2cc755380e$17 implements MetadataCallback {

						/** Declaring a field for the containing type. */
						final Audioplayer_1607796892_601194f0ca this$0;

						/** Declaring a field to access to the <code>item</code> variable of the enclosing method. */
						final AudioItem val$item;

						/**
						 * Constructor.
						 */
						Audioplayer_1607798459_2cc755380e$17(Audioplayer_1607796892_601194f0ca pThis, AudioItem pItem)
						{
							this$0 = pThis;
							val$item = pItem;
						}

						@Override
						public final void onMetadata(TrackInfo pTrackMetadata)
						{
							// remove the waiting dialog
							this$0.removeDialog(3);
							this$0.removeNotAvailMessage();

							// Title and description always come from the item, never from the
							// metadata.
							this$0.trackTitle = val$item.title;
							if (pTrackMetadata != null)
							{
								this$0.trackArtist = pTrackMetadata.artist;
								this$0.trackAlbum = pTrackMetadata.album;
								this$0.trackYear = pTrackMetadata.year;
							}
							else
							{
								// Null metadata blanks these fields rather than leaving values
								// from an earlier track.
								this$0.trackArtist = "";
								this$0.trackAlbum = "";
								this$0.trackYear = "";
							}
							this$0.trackComment = "";
							this$0.trackDescription = val$item.description;

							this$0.updateSubtitle();

							// The flag is set before showDialog, which shows the track info
							// dialog.
							this$0.trackInfoAvailable = true;
							this$0.refreshShareIntent();
							// show the track info dialog
							this$0.showDialog(2);
						}

	}
