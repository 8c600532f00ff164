/*
 * Static float helpers: linear interpolation, degree-based polar-to-Cartesian offsets, and a
 * uniform random value in a range.
 */
package wearable.android.breel.com.kaleidoscope;

public class Utils {

    public static float lerp ( float start, float end, float amount ) {
        // An amount of 0 gives start and 1 gives end, so lerp(10, 20, 0.25) is 12.5; values
        // outside 0..1 extrapolate.
        return start + ( end - start ) * amount;
    }

    public static float getPolarX ( int width, float angle, float distance ) {
        // Both polar helpers offset by the same width argument, so getPolarX(100, 90, 50) is about
        // 100 and getPolarY(100, 90, 50) is 150.
        return width + (float) Math.cos(angle * (float) Math.PI / 180f) * distance;
    }

    public static float getPolarY (int width, float angle, float distance) {
        return width + (float) Math.sin(angle * (float) Math.PI / 180f) * distance;
    }

    public static float uniformRandom(float min, float max){
        // Math.random lies in [0, 1), so the result spans min up to max.
        return (float)Math.random() * (max - min) + min;
    }

}
