package engine;

import android.media.*;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.Map;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: Robolectric's MediaPlayer and MediaExtractor as on a device. */
public class MediaShadows {
    /** Keeps the bytes handed through a file range or a MediaDataSource. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        public static byte[] media;

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            media = new byte[(int) length];
            new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(media), offset);
            super.setDataSource(fd, offset, length);
        }

        @Implementation
        protected void setDataSource(MediaDataSource source) throws IOException {
            media = new byte[(int) source.getSize()];
            for (int n = 0, c; n < media.length && (c = source.readAt(n, media, n, media.length - n)) > 0; n += c) { }
            super.setDataSource(source);
        }
    }

    /** Can't read a path no track was added for, as on a device. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        protected void setDataSource(String path) {
            Map<?, ?> added = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
            if (!added.containsKey(DataSource.toDataSource(path))) {
                Extractor.<RuntimeException>raise(new IOException(path));
            }
            super.setDataSource(path);
        }

        private static <T extends Throwable> void raise(Throwable t) throws T {
            throw (T) t;
        }
    }
}
