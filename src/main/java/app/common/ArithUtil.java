/*
 * Double arithmetic carried out through BigDecimal. divide2 uses divideWithScale with ten decimal
 * places and half-up rounding. multiply2 multiplies the decimal text forms of its operands. A
 * failed division is reported through FirebaseUtil and answered by plain double division instead.
 */
package app.common;

import app.analytics.FirebaseUtil;

import java.math.BigDecimal;
import java.util.Locale;

public class ArithUtil {

    /**
     * 除法运算，结果精确到小数点后10位，并采用四舍五入的方法舍入
     *
     * @param value1 被除数
     * @param value2 除数
     */
    public static double divide2(double value1, double value2) {
        return divideWithScale(value1, value2, 10);
    }

    /**
     * 除法运算，结果精确到指定小数点后位数，并采用四舍五入的方法舍入
     *
     * @param value1 被除数
     * @param value2 除数
     * @param scale  小数点后位数
     * @throws IllegalArgumentException 如果scale小于0
     */
    public static double divideWithScale(double value1, double value2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        double ret = -1.0f;
        try {
            // new BigDecimal(double) takes the exact binary value, and a NaN or infinite operand
            // throws here, which sends control to the catch block.
            BigDecimal dividend = new BigDecimal(value1);
            BigDecimal divisor = new BigDecimal(value2);
            ret = dividend.divide(divisor, scale, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
        } catch (Exception e) {
            String err = "NumberFormatException v1 = " + value1 + " v2 = "
                    + value2;
            FirebaseUtil.recordException2(new NumberFormatException(err));
            // Fallback used when BigDecimal fails, for example on a zero divisor: the double
            // quotient is printed with scale places and parsed back.
            ret = Double.parseDouble(String.format(Locale.getDefault(), "%." + scale + "f", value1/value2));
        }
        return ret;
    }

    /**
     * 乘法运算，以十进制精确相乘
     */
    public static double multiply2(double value1, double value2) {
        // Double.toString keeps the short decimal form, so 0.1 times 3 yields 0.3 instead of
        // 0.30000000000000004.
        return new BigDecimal(Double.toString(value1))
                .multiply(new BigDecimal(Double.toString(value2))).doubleValue();
    }
}
