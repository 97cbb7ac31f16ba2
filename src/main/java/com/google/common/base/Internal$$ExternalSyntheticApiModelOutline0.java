/*
 * Static helpers that forward straight to Android platform calls: reading bytes and the length
 * from a media parser input reader, creating a binder with a descriptor, and casting plain objects
 * to the reader or back-callback types.
 */
package com.google.common.base;

import android.media.MediaParser.InputReader;
import android.os.Binder;
import android.window.OnBackInvokedCallback;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    public static int readInput(InputReader inputReader, byte[] buffer, int offset, int length)
            throws java.io.IOException {
        // Returns the reader's own result unchanged and passes on any IOException it throws.
        return inputReader.read(buffer, offset, length);
    }

    public static long inputLength(InputReader inputReader) {
        return inputReader.getLength();
    }

    public static InputReader toInputReader(Object obj) {
        // A non-null object of another type throws ClassCastException, while null passes through
        // as null.
        return (InputReader) obj;
    }

    public static Binder newBinder(String descriptor) {
        return new Binder(descriptor);
    }

    public static OnBackInvokedCallback toBackCallback(Object obj) {
        return (OnBackInvokedCallback) obj;
    }
}
