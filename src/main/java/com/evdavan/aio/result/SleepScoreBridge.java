/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.evdavan.aio.result;

public class SleepScoreBridge {
}
