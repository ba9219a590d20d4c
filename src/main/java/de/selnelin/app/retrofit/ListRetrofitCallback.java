/*
 * Drops successful results and keeps ApiCallback's error reporting.
 */
package de.selnelin.app.retrofit;

import retrofit.client.Response;

public class ListRetrofitCallback<T> extends ApiCallback<T> {

    @Override
    public void success(T returnedBeans, Response response) {
        // the result is ignored
    }
}
