/*
 * Runs a list of ImageHeaderParser instances in order against one image source and returns the
 * first definite answer: an orientation other than -1 or an image type other than UNKNOWN. Each
 * getOrientation or getType overload adapts one kind of source (a descriptor rewinder, an
 * InputStream or a ByteBuffer) into an IntOperation or TypeOperation, and runParsers or
 * runTypeParsers loops over the parsers calling it. Because every parser reads the same source,
 * each operation puts the source back after its parser finishes: streams through mark and reset,
 * buffers through their position, descriptors by opening a new stream per parser. A null stream or
 * buffer returns the not-found value without calling any parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class ImageHeaderParserUtils {
    /**
     * Keeps runParsers independent of the source kind; the operation's result for one parser is -1
     * when that parser gives no orientation.
     */
    public interface IntOperation {
        int apply(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public interface TypeOperation {
        ImageHeaderParser.ImageType apply(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Each parser gets its own stream opened on the descriptor from rewindAndGet, so parsers never
     * share a read position, and the stream is closed whether the parser returns or throws.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder descriptorProvider, final ArrayPool byteArrayPool) throws IOException {
        return runParsers(parsers, new IntOperation() { // from class: com.bumptech.glide.load.ImageHeaderParserUtils.1
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.IntOperation
            public int apply(ImageHeaderParser importer) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(descriptorProvider.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return importer.getOrientation(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        try {
                            // A failure to close is swallowed so it cannot replace the parser's
                            // result or exception.
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    // The descriptor is requested again once this parser is done with it.
                    descriptorProvider.rewindAndGet();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream inputStream, final ArrayPool byteArrayPool) throws IOException {
        // A null stream returns -1 before any parser runs, the same value as no parser finding an
        // orientation.
        if (inputStream == null) {
            return -1;
        }
        // Streams without mark support are wrapped in a RecyclableBufferedInputStream whose buffer
        // comes from byteArrayPool; streams that already support mark are used as they are.
        final InputStream markableInputStream = !inputStream.markSupported() ? new RecyclableBufferedInputStream(inputStream, byteArrayPool) : inputStream;
        // Under the InputStream.mark contract, reset is guaranteed only while at most 5242880
        // bytes have been read since this mark.
        markableInputStream.mark(5242880);
        return runParsers(parsers, new IntOperation() { // from class: com.bumptech.glide.load.ImageHeaderParserUtils.2
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.IntOperation
            public int apply(ImageHeaderParser importer) throws IOException {
                try {
                    return importer.getOrientation(markableInputStream, byteArrayPool);
                } finally {
                    // Runs whether the parser returns or throws, so the next parser reads from the
                    // marked point.
                    markableInputStream.reset();
                }
            }
        });
    }

    /**
     * Stops at the first result that is not -1: results -1, 6, 3 give 6 and the third parser is
     * never called. An empty list or all -1 results give -1, and an IOException from any operation
     * ends the loop and propagates.
     */
    public static int runParsers(List<ImageHeaderParser> parsers, IntOperation operation) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser current = parsers.get(i);
            int result = operation.apply(current);
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    /**
     * Same per-parser descriptor handling as the descriptor overload of getOrientation, but each
     * parser is asked for its image type.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder descriptorProvider, final ArrayPool byteArrayPool) throws IOException {
        return runTypeParsers(parsers, new TypeOperation() { // from class: com.bumptech.glide.load.ImageHeaderParserUtils.3
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.TypeOperation
            public ImageHeaderParser.ImageType apply(ImageHeaderParser importer) throws IOException {
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(descriptorProvider.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return importer.getType(is);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    // The descriptor is requested again once this parser is done with it.
                    descriptorProvider.rewindAndGet();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, InputStream inputStream, final ArrayPool byteArrayPool) throws IOException {
        // A null stream maps to UNKNOWN without touching the parser list.
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        final InputStream markableInputStream = !inputStream.markSupported() ? new RecyclableBufferedInputStream(inputStream, byteArrayPool) : inputStream;
        markableInputStream.mark(5242880);
        return runTypeParsers(parsers, new TypeOperation() { // from class: com.bumptech.glide.load.ImageHeaderParserUtils.4
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.TypeOperation
            public ImageHeaderParser.ImageType apply(ImageHeaderParser importer) throws IOException {
                try {
                    return importer.getType(markableInputStream);
                } finally {
                    markableInputStream.reset();
                }
            }
        });
    }

    /**
     * Every parser receives the same buffer object; its position is restored after each parser.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        // Recorded once before any parser runs, so each parser starts at this position rather than
        // at zero.
        final int startPosition = byteBuffer.position();
        return runTypeParsers(parsers, new TypeOperation() { // from class: com.bumptech.glide.load.ImageHeaderParserUtils.5
            @Override // com.bumptech.glide.load.ImageHeaderParserUtils.TypeOperation
            public ImageHeaderParser.ImageType apply(ImageHeaderParser importer) throws IOException {
                try {
                    return importer.getType(byteBuffer);
                } finally {
                    byteBuffer.position(startPosition);
                }
            }
        });
    }

    /**
     * Same first-hit rule as runParsers with UNKNOWN as the miss value; an empty list returns
     * UNKNOWN and an exception from any parser ends the scan.
     */
    public static ImageHeaderParser.ImageType runTypeParsers(List<ImageHeaderParser> parsers, TypeOperation operation) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType result = operation.apply(parsers.get(i));
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
