/*
 * A two-step injection: an Injections source is asked once per request to call inject on a target
 * for each name and value it adds.
 */
package ru.ok.android.api.inject;

import ru.ok.android.api.core.ApiRequest;

/**
 * Receives named values injected into a request (extra params or headers).
 */
public interface ApiInject<T> {

    void inject(String name, T value);

    /**
     * Supplies the values to inject into each request.
     */
    interface Injections<T> {

        void injectTo(ApiRequest request, ApiInject<T> target);

    }

}
