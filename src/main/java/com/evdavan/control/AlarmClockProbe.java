package com.evdavan.control;
public class AlarmClockProbe { public static long now() { return System.currentTimeMillis(); } }
