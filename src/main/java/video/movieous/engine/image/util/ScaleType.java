/*
 * Lists the scaling modes an image can use within a target area.
 */
package video.movieous.engine.image.util;

public enum ScaleType {

    CENTER_CROP, FIT_XY, FIT_CENTER

}
