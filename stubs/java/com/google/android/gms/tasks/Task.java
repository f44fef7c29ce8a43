package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (not served): the result of an asynchronous call that
 * has already finished, successfully or not. Listeners are called at once.
 */
public class Task<T> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Runs on the caller's thread; Play services runs it on the main thread.
        listener.onComplete(this);
        return this;
    }
}
