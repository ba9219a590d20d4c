/*
 * Wraps another ApiCallback. Successes and failures without a usable error body go straight to the
 * delegate. Server error codes first pass through handleErrorCode and reach the delegate only when
 * it returns false.
 */
package de.selnelin.app.retrofit;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class DelegatingCallback<T> extends ApiCallback<T>{

    private ApiCallback<T> delegate;

    public DelegatingCallback(ApiCallback<T> delegate) {
        this.delegate = delegate;
    }

    public final ApiCallback<T> getDelegate() {
        return this.delegate;
    }

    @Override
    public void success(T t, Response response) {
        getDelegate().success(t, response);
    }

    @Override
    public void onApiError(int code, String msg) {
        if (!handleErrorCode(code)) {
            getDelegate().onApiError(code, msg);
        }
    }

    @Override
    public void handleError(RetrofitError retrofitError) {
        getDelegate().failure(retrofitError);
    }


    /**
     * Return true to consume the code so that the delegate never sees it.
     */
    protected abstract boolean handleErrorCode(int code);
}
