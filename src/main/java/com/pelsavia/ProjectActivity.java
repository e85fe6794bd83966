/*
 * Overrides the base activity's movie sub-path with a fixed relative path.
 */
package com.pelsavia;

public class ProjectActivity extends VR360Activity {
    @Override
    public String getMovieSubPath() {
        return "Oculus/o/o.mp4";
    }
}
