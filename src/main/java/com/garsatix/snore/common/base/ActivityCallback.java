package com.garsatix.snore.common.base;

/**
 * Marks a screen or view that a presenter can be attached to.
 */
public interface ActivityCallback {
}
