/*
 * Stand-in for androidx.tvprovider:tvprovider, which Maven Central does not serve. Only the members
 * data/launcher/FavoritesRow uses are here. The rows are built for the platform's
 * android.media.tv.TvContract and written and read through the ContentResolver, as the library does.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;

/** A preview channel (a row on the launcher's home screen). */
public final class PreviewChannel {

    static final String[] PROJECTION = {
        TvContract.Channels._ID,
        TvContract.Channels.COLUMN_DISPLAY_NAME,
        TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID,
        TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
        TvContract.Channels.COLUMN_BROWSABLE,
    };

    private final long id;
    private final String displayName;
    private final String internalProviderId;
    private final String appLinkIntentUri;
    private final boolean browsable;
    private final Bitmap logo;

    private PreviewChannel(long id, String displayName, String internalProviderId, String appLinkIntentUri,
                           boolean browsable, Bitmap logo) {
        this.id = id;
        this.displayName = displayName;
        this.internalProviderId = internalProviderId;
        this.appLinkIntentUri = appLinkIntentUri;
        this.browsable = browsable;
        this.logo = logo;
    }

    public long getId() { return id; }

    public String getDisplayName() { return displayName; }

    public String getInternalProviderId() { return internalProviderId; }

    public Uri getAppLinkIntentUri() { return appLinkIntentUri == null ? null : Uri.parse(appLinkIntentUri); }

    public boolean isBrowsable() { return browsable; }

    /**
     * Returns only a logo set through the Builder; a channel read with fromCursor always gives
     * null here. The library's getLogo(Context) instead loads a stored logo from the provider.
     */
    Bitmap getLogo() { return logo; }

    /** The columns an app may write; the provider sets the package name and browsable itself. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
        values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
        values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, appLinkIntentUri);
        return values;
    }

    static PreviewChannel fromCursor(Cursor cursor) {
        int browsableColumn = cursor.getColumnIndex(TvContract.Channels.COLUMN_BROWSABLE);
        return new PreviewChannel(
            cursor.getLong(cursor.getColumnIndexOrThrow(TvContract.Channels._ID)),
            string(cursor, TvContract.Channels.COLUMN_DISPLAY_NAME),
            string(cursor, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID),
            string(cursor, TvContract.Channels.COLUMN_APP_LINK_INTENT_URI),
            browsableColumn >= 0 && !cursor.isNull(browsableColumn) && cursor.getInt(browsableColumn) == 1,
            null);
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public static final class Builder {
        private String displayName;
        private String internalProviderId;
        private String appLinkIntentUri;
        private Bitmap logo;

        public Builder() {}

        public Builder setDisplayName(CharSequence name) {
            displayName = name == null ? null : name.toString();
            return this;
        }

        public Builder setInternalProviderId(String id) {
            internalProviderId = id;
            return this;
        }

        public Builder setAppLinkIntent(Intent intent) {
            appLinkIntentUri = intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME);
            return this;
        }

        public Builder setLogo(Bitmap bitmap) {
            logo = bitmap;
            return this;
        }

        public PreviewChannel build() {
            if (displayName == null || displayName.isEmpty() || appLinkIntentUri == null) {
                throw new IllegalStateException("Need both display name and app link intent");
            }
            return new PreviewChannel(-1L, displayName, internalProviderId, appLinkIntentUri, false, logo);
        }
    }
}
