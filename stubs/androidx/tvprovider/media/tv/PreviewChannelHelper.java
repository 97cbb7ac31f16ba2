/*
 * Stand-in for androidx.tvprovider:tvprovider, which Maven Central does not serve. Only the members
 * data/launcher/FavoritesRow uses are here. The rows are built for the platform's
 * android.media.tv.TvContract and written and read through the ContentResolver, as the library does.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Publishes and reads this app's preview channels through the TvProvider. */
public class PreviewChannelHelper {

    private final Context context;

    public PreviewChannelHelper(Context context) {
        this.context = context;
    }

    /**
     * Inserts the channel and writes its logo; returns the new channel id. A channel whose logo
     * cannot be stored is deleted again and an IOException is thrown.
     */
    public long publishChannel(PreviewChannel channel) throws IOException {
        Uri uri = context.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());
        if (uri == null || uri.equals(Uri.EMPTY)) {
            throw new IOException("Channel insertion failed");
        }
        long channelId = ContentUris.parseId(uri);
        Bitmap logo = channel.getLogo();
        if (logo != null) {
            try (OutputStream out = context.getContentResolver().openOutputStream(TvContractCompat.buildChannelLogoUri(channelId))) {
                if (out == null || !logo.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("logo not written");
                }
                out.flush();
            } catch (IOException | RuntimeException failure) {
                context.getContentResolver().delete(TvContractCompat.buildChannelUri(channelId), null, null);
                throw new IOException("Failed to add logo, so channel (ID=" + channelId + ") was not created", failure);
            }
        }
        return channelId;
    }

    /** This app's channels (the provider returns only the caller's own rows). */
    public List<PreviewChannel> getAllChannels() {
        List<PreviewChannel> channels = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver()
                .query(TvContractCompat.Channels.CONTENT_URI, PreviewChannel.PROJECTION, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    channels.add(PreviewChannel.fromCursor(cursor));
                }
            }
        }
        return channels;
    }
}
