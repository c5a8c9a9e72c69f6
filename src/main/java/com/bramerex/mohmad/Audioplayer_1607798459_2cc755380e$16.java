package com.bramerex.mohmad;

final class Audioplayer_1607798459_2cc755380e$16 implements TrackInfoFetcher.ResultListener {

		/** Declaring a field for the containing type. */
		final Audioplayer_1607798459_2cc755380e this$0;

		/** Declaring a field to access to the <code>item</code> variable of the enclosing method. */
		final AudioItem val$item;

		/**
		 * Constructor.
		 */
		Audioplayer_1607798459_2cc755380e$16(Audioplayer_1607798459_2cc755380e pThis, AudioItem pItem)
		{
			this$0 = pThis;
			val$item = pItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo pTrackInfo)
		{
			// On success, handling is passed back to the enclosing instance along with the
			// captured item.
			Audioplayer_1607798459_2cc755380e.access$3300(this$0, val$item, pTrackInfo);
		}

		@Override
		public final void onError(String pMsg, int pCode)
		{
			// keep the message only for these error codes
			if (((pCode == -3) || (pCode == -1)))
			{
				// Only these two codes keep their message, overwriting any earlier one; other
				// errors are dropped.
				this$0.trackInfoError = pMsg;
			}
		}
	}
