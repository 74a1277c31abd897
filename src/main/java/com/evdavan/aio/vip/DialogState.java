/*
 * Holds four public mutable fields; the constructor starts each int at -1 and the message empty.
 */
package com.evdavan.aio.vip;

public class DialogState {
    public int rating;
    public int stage;
    public int index;
    public String message;

    public DialogState() {
        rating = -1;
        stage = -1;
        index = -1;
        message = "";
    }
}
