/*
 * Declares no methods; the presenter only keeps a reference to a view of this type.
 */
package com.garsatix.snore.insomnia.lullabies.view;

import com.garsatix.snore.common.base.ActivityCallback;

public interface MusicsView extends ActivityCallback {
}
