/*
 * Holds two mutable static settings shared across the process: a step size and an upper limit.
 */
package com.evdavan.control.config;

public class AlarmConstants {
    public static int stepValue = 1;

    // default to 60
    public static int maxValue = 60;
}
