package engine;

import android.media.MediaExtractor;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Test helper: as on a device, MediaExtractor can't open a path that holds no media (nothing registered).
 */
@Implements(MediaExtractor.class)
public class ShadowMissingMediaExtractor extends ShadowMediaExtractor {
    /**
     * Named open so that the setDataSource call below reaches ShadowMediaExtractor's version, not
     * this one.
     */
    @Implementation(methodName = "setDataSource")
    protected void open(String path) throws IOException {
        setDataSource(path);
        // No tracks means nothing was registered for the path.
        if (getTrackCount() == 0) {
            throw new FileNotFoundException(path);
        }
    }
}
