package com.garsatix.snore.insomnia.entity;

import android.databinding.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's profile, kept as JSON by UserCache. Observers registered here are told of property
 * changes.
 */
public class User implements Observable {
    /** The 1-based sleep goal the user picked; 0 when none was picked. */
    private int sleeperAchieve;
    private transient List<OnPropertyChangedCallback> callbacks = new ArrayList<>();

    public int getSleeperAchieve() {
        return sleeperAchieve;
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
