package com.pelsavia.FnPS.mediaplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads the media of a movie file, or of its range start/length (length 0: up to the end of the file).
 *
 * A file is told by its first bytes (all numbers big-endian, offsets from the start of the range):
 *   - no "FnPS" at the start: a normal file, its media is the whole range, played as is;
 *   - "FnPS", int version 1, int 0: a scrambled file, the plain media follows this 12 bytes header;
 *   - "FnPS", int version 2, int n, then n times (long offset, long length): a split file, its media
 *     is the n parts joined in the order of the list, the header is 12 + 16 n bytes long.
 * metaInfo() is where the header ends and length() where the range ends, both counted from the file's start.
 */
public class SplittenFileInputStream extends InputStream
{
    private static final byte[] MAGIC = { 'F', 'n', 'P', 'S' };

    private RandomAccessFile file;
    private long start;
    private long length;
    private int version = 0;
    private long metaInfo = 0;
    private long[] partOffsets;
    private long[] partLengths;
    private long position = 0;

    /** readHeader: tell the kind of file by its header; without it the file is read as a normal one. */
    public SplittenFileInputStream(String path, long start, long length, boolean readHeader) throws IOException
    {
        file = new RandomAccessFile(path, "r");
        this.start = start;
        this.length = (length != 0) ? length : file.length() - start;
        if (readHeader) {
            readHeader();
        }
        if (version != 2) {
            partOffsets = new long[] { metaInfo };
            partLengths = new long[] { this.length - metaInfo };
        }
    }

    private void readHeader() throws IOException
    {
        byte[] magic = new byte[MAGIC.length];
        file.seek(start);
        if (length < 12 || file.read(magic) != magic.length || !Arrays.equals(magic, MAGIC)) {
            return;
        }
        version = file.readInt();
        int parts = file.readInt();
        partOffsets = new long[parts];
        partLengths = new long[parts];
        for (int i = 0; i < parts; i++) {
            partOffsets[i] = file.readLong();
            partLengths[i] = file.readLong();
        }
        metaInfo = 12 + 16L * parts;
    }

    public boolean isNormalFile() { return version == 0; }

    public int scrambledVersion() { return version; }

    public long metaInfo() { return start + metaInfo; }

    public long length() { return start + length; }

    /** Length of the media, the parts joined. */
    public long mediaLength()
    {
        long result = 0;
        for (long partLength : partLengths) {
            result += partLength;
        }
        return result;
    }

    /** Reads up to size bytes of the media at its given position; -1 past its end. */
    public synchronized int read(long position, byte[] buffer, int offset, int size) throws IOException
    {
        long partStart = 0;
        for (int i = 0; i < partLengths.length; i++) {
            if (position < partStart + partLengths[i]) {
                file.seek(start + partOffsets[i] + position - partStart);
                return file.read(buffer, offset, (int) Math.min(size, partStart + partLengths[i] - position));
            }
            partStart += partLengths[i];
        }
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int size) throws IOException
    {
        int count = read(position, buffer, offset, size);
        if (count > 0) {
            position += count;
        }
        return count;
    }

    @Override
    public int read() throws IOException
    {
        byte[] buffer = new byte[1];
        return (read(buffer, 0, 1) == 1) ? (buffer[0] & 0xff) : -1;
    }

    @Override
    public void close() throws IOException
    {
        file.close();
    }
}
