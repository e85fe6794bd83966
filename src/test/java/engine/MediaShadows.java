package engine;

import android.media.*;
import java.io.*;
import java.nio.ByteBuffer;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Test helper: Robolectric's MediaPlayer keeping the bytes it is handed. */
public class MediaShadows {
    /** Keeps the bytes handed through a file range or a MediaDataSource. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        public static byte[] media;

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            // The length is cast to int. The positional read leaves the channel position
            // unchanged.
            media = new byte[(int) length];
            new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(media), offset);
            // Calling super keeps the shadow's own data source state.
            super.setDataSource(fd, offset, length);
        }

        @Implementation
        protected void setDataSource(MediaDataSource source) throws IOException {
            media = new byte[(int) source.getSize()];
            // readAt may return fewer bytes than asked, so reading repeats until the array is full
            // or readAt returns 0 or less.
            for (int n = 0, c; n < media.length && (c = source.readAt(n, media, n, media.length - n)) > 0; n += c) { }
            super.setDataSource(source);
        }
    }
}
