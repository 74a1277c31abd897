/*
 * Declares no methods; it serves only as the type of CircleViews.callback.
 */
package com.garsatix.snore.insomnia.breath.view;

public interface CircleListener {
}
