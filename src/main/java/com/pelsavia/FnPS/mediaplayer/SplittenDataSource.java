package com.pelsavia.FnPS.mediaplayer;

import android.media.MediaDataSource;

import java.io.IOException;

/**
 * Serves MediaPlayer the media of a split or scrambled file, its parts joined (SDK 23 and up).
 */
public class SplittenDataSource extends MediaDataSource
{
    private SplittenFileInputStream input;

    public SplittenDataSource(SplittenFileInputStream input)
    {
        this.input = input;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException
    {
        return input.read(position, buffer, offset, size);
    }

    @Override
    public long getSize()
    {
        return input.mediaLength();
    }

    @Override
    public void close() throws IOException
    {
        input.close();
    }
}
