package lib.support.math.util;

public final class Interpolation {

    /**
     * Moves origin by the share fraction of the distance from "from" to "to": with origin equal to
     * from, fraction 0 gives from and fraction 1 gives to.
     */
    public static float interpolate(float to, float from, float fraction, float origin) {
        return origin + (to - from) * fraction;
    }
}
