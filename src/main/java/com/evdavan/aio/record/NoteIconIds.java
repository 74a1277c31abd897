/*
 * Holds a public static table of five fixed integer identifiers.
 */
package com.evdavan.aio.record;

public class NoteIconIds {

    public static final int[] ids = {
            2131231262,
            2131231265,
            2131231264,
            2131231263,
            2131231261};
}
