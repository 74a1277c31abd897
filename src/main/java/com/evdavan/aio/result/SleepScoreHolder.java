/*
 * Declares an empty public class that holds no state and no behavior.
 */
package com.evdavan.aio.result;

public class SleepScoreHolder {
}
