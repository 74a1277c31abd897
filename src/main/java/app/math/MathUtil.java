package app.math;

public class MathUtil {

    /**
     * 判断arg1 - arg2是否小于0.001(任一参数为NaN或无穷时返回false)
     */
    public static boolean isNearlyEqual(double arg1, double arg2) {
        final double DEF_DIV = 0.001;
        if (Double.isNaN(arg1) || Double.isNaN(arg2)
                || Double.isInfinite(arg1) || Double.isInfinite(arg2)) {
            return false;
        }
        if (arg1 - arg2 < DEF_DIV) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Constrain a value to lie between two further values.
     *
     * @param amount The value to constrain.
     * @param min    The lower end of the range.
     * @param max    The upper end of the range.
     * @return min if amount is less than min, max if amount is greater than
     * max, otherwise amount.
     */
    public static int clampInt(int amount, int min, int max) {
        // Example: clampInt(15, 0, 10) returns 10 and clampInt(-3, 0, 10) returns 0. The lower
        // bound is tested first.
        if (amount < min) {
            return min;
        } else if (amount > max) {
            return max;
        } else {
            return amount;
        }
    }

    /**
     * Constrain a value to lie between two further values.
     */
    public static long clampLong(long amount, long min, long max) {
        // Same checks and order as clampInt, for long values.
        if (amount < min) {
            return min;
        } else if (amount > max) {
            return max;
        } else {
            return amount;
        }
    }

}
