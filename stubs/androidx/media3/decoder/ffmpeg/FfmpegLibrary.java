/*
 * Stand-in for androidx.media3:media3-decoder-ffmpeg's FfmpegLibrary, which Maven Central does not
 * serve (the FFmpeg extension is a native library built from source). Only the members the app
 * calls are here, and they report the native library as absent: no FFmpeg decoder is available,
 * so AudioDecoderSupport shows FFmpeg as unsupported and playback uses the platform decoders.
 */
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {

    private FfmpegLibrary() {}

    /** Whether the native FFmpeg library is loaded: never, in this stand-in. */
    public static boolean isAvailable() {
        return false;
    }

    /** Whether FFmpeg can decode {@code mimeType}: never without the native library. */
    public static boolean supportsFormat(String mimeType) {
        return false;
    }
}
