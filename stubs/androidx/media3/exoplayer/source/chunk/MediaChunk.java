/*
 * Replacement for media3-exoplayer 1.11.1's MediaChunk (a library class, not this app's code).
 * media3-exoplayer-hls is served only up to 1.10.1, whose HlsMediaChunk calls the 8-argument
 * constructor that 1.11 replaced by one taking a steered pathway id; without it the first HLS
 * segment load throws NoSuchMethodError. This class is 1.11.1's shape with that constructor back.
 */
package androidx.media3.exoplayer.source.chunk;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

/** A chunk of media samples with an index in its stream. */
public abstract class MediaChunk extends Chunk {

    /** The index of this chunk in its stream, or {@link C#INDEX_UNSET}. */
    public final long chunkIndex;

    public MediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat, int trackSelectionReason,
            @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs, long chunkIndex,
            @Nullable String steeredPathwayId) {
        super(dataSource, dataSpec, C.DATA_TYPE_MEDIA, trackFormat, trackSelectionReason, trackSelectionData,
                startTimeUs, endTimeUs, steeredPathwayId);
        if (trackFormat == null) throw new NullPointerException();
        this.chunkIndex = chunkIndex;
    }

    /** The form media3-exoplayer-hls 1.10.1 calls. */
    public MediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat, int trackSelectionReason,
            @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs, long chunkIndex) {
        this(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs,
                chunkIndex, null);
    }

    /** The index of the next chunk, or {@link C#INDEX_UNSET} when unknown. */
    public long getNextChunkIndex() {
        return chunkIndex != C.INDEX_UNSET ? chunkIndex + 1 : C.INDEX_UNSET;
    }

    /** Whether the whole chunk has been loaded. */
    public abstract boolean isLoadCompleted();
}
