package com.bramerex.mohmad;

final class Audioplayer_1607798459_2cc755380e$18 implements Runnable {

						/** Declaring a field for the containing type. */
						final Audioplayer_1607796892_601194f0ca this$0;

						/** Declaring a field to access to the <code>item</code> variable of the enclosing method. */
						final AudioItem val$item;

						/**
						 * Constructor.
						 */
						Audioplayer_1607798459_2cc755380e$18(Audioplayer_1607796892_601194f0ca pThis, AudioItem pItem)
						{
							this$0 = pThis;
							val$item = pItem;
						}

						@Override
						public final void run()
						{
							// remove the waiting dialog
							this$0.removeDialog(3);
							this$0.removeNotAvailMessage();

							// This fills the same fields as the metadata callback, but with no
							// metadata, so artist, album, year and comment are blank.
							this$0.trackTitle = val$item.title;
							this$0.trackArtist = "";
							this$0.trackAlbum = "";
							this$0.trackYear = "";
							this$0.trackComment = "";
							this$0.trackDescription = val$item.description;

							this$0.updateSubtitle();

							this$0.trackInfoAvailable = true;
							this$0.refreshShareIntent();
							// show the track info dialog
							this$0.showDialog(2);
						}

	}
