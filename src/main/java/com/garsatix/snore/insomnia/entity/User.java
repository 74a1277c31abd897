package com.garsatix.snore.insomnia.entity;

import android.databinding.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's profile, kept as JSON by UserCache, which saves it again on every reported change.
 */
public class User implements Observable {
    /** The 1-based sleep goal the user picked; 0 when none was picked. */
    private int sleeperAchieve;
    private transient List<OnPropertyChangedCallback> callbacks = new ArrayList<>();

    public int getSleeperAchieve() {
        return sleeperAchieve;
    }

    public void setSleeperAchieve(int sleeperAchieve) {
        this.sleeperAchieve = sleeperAchieve;
        for (OnPropertyChangedCallback callback : callbacks) {
            callback.onPropertyChanged(this, 0);
        }
    }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }
}
