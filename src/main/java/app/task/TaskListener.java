/*
 * Callback interface with three no-argument void methods: onStart, onSuccess and onError.
 */
package app.task;

public interface TaskListener {
    void onStart();
    void onSuccess();
    void onError();
}
