package com.bramerex.mohmad;

final class Audioplayer_1607798459_2cc755380e$18 implements Runnable {

						/** Declaring a field for the containing type. */
						final Audioplayer_1607796892_601194f0ca audioplayer;

						/** Declaring a field to access to the <code>item</code> variable of the enclosing method. */
						final AudioItem item;

						/**
						 * Constructor.
						 */
						Audioplayer_1607798459_2cc755380e$18(Audioplayer_1607796892_601194f0ca player, AudioItem audioItem)
						{
							audioplayer = player;
							item = audioItem;
						}

						@Override
						public final void run()
						{
							// remove the waiting dialog
							audioplayer.removeDialog(3);
							audioplayer.removeNotAvailMessage();

							// This fills the same fields as the metadata callback, but with no
							// metadata, so artist, album, year and comment are blank.
							audioplayer.trackTitle = item.title;
							audioplayer.trackArtist = "";
							audioplayer.trackAlbum = "";
							audioplayer.trackYear = "";
							audioplayer.trackComment = "";
							audioplayer.trackDescription = item.description;

							audioplayer.updateSubtitle();

							audioplayer.trackInfoAvailable = true;
							audioplayer.refreshShareIntent();
							// show the track info dialog
							audioplayer.showDialog(2);
						}

	}
