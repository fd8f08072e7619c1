package com.sybelio.library.papercalculaterecognition.callback;

/**
 * Result of an asynchronous task.
 *
 * @param <T> type of the result
 */
public interface ResultCallback<T> {

    void onSuccess(T result);

    /** The task was given up without a result. */
    void onCancel();

    void onError(String error);
}
