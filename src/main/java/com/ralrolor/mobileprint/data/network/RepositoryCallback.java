package com.ralrolor.mobileprint.data.network;

import com.ralrolor.mobileprint.data.ErrorResult;

/**
 * Receives the outcome of one Repository call: either onSuccess with the result or onError.
 */
public interface RepositoryCallback<T> {
    void onSuccess(T data);

    void onError(ErrorResult error);
}
