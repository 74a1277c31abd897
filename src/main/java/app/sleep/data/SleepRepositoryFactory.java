/*
 * Lazily builds one SleepEngineImpl and returns that same instance to every caller, on any thread.
 */
package app.sleep.data;

import app.sleep.engine.SleepEngineImpl;

/**
 * Factory for obtaining a {@link SleepRepository} instance.
 */
public class SleepRepositoryFactory {

    /**
     * Volatile so that a thread which skips the lock still sees a fully built instance.
     */
    private static volatile SleepRepository instance;

    public static SleepRepository getInstance() {
        if (instance == null) {
            synchronized (SleepRepositoryFactory.class) {
                // Checked again under the lock so that two threads racing past the first check
                // create only one engine.
                if (instance == null) {
                    instance = new SleepEngineImpl();
                }
            }
        }
        return instance;
    }
}
