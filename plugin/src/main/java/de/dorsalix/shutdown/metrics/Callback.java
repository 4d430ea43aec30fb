package de.dorsalix.shutdown.metrics;

/**
 * Just an interface for the callback data
 *
 * @param <T> type of the data passed to the callback
 */
public interface Callback<T> {
    /**
     * Called with the result data; T is the type of that data.
     */
    void call(T data);
}
