/*
 * Receives the loaded catalog as an ordered map from category name to that category's items.
 */
package com.garsatix.snore.insomnia.lullabies.view;

import com.garsatix.snore.common.base.ActivityCallback;
import com.garsatix.snore.insomnia.entity.MusicsModel;

import java.util.LinkedHashMap;
import java.util.List;

public interface LullabiesView extends ActivityCallback {

    void showLullabies(LinkedHashMap<String, List<MusicsModel>> beans);
}
