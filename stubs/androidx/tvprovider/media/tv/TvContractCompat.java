/*
 * Stand-in for androidx.tvprovider:tvprovider, which Maven Central does not serve. Only the members
 * data/launcher/FavoritesRow uses are here. The rows are built for the platform's
 * android.media.tv.TvContract and written and read through the ContentResolver, as the library does.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentUris;
import android.media.tv.TvContract;
import android.net.Uri;

/** The URIs are built by hand, as the library does, so nothing here needs API 26 classes at run time. */
public final class TvContractCompat {

    public static final String AUTHORITY = "android.media.tv";

    private TvContractCompat() {}

    public static Uri buildChannelUri(long channelId) {
        return ContentUris.withAppendedId(Channels.CONTENT_URI, channelId);
    }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return PreviewPrograms.CONTENT_URI.buildUpon()
            .appendQueryParameter("channel", String.valueOf(channelId)).build();
    }

    public static Uri buildChannelLogoUri(long channelId) {
        return Uri.withAppendedPath(buildChannelUri(channelId), "logo");
    }

    public static final class Channels {
        private Channels() {}

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channel");
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
    }

    public static final class PreviewPrograms {
        private PreviewPrograms() {}

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/preview_program");
    }

    public interface PreviewProgramColumns {
        int TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL;
        int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
    }
}
