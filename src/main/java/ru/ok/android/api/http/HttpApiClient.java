/*
 * Executes API requests over HTTP. The builder turns a request into an HTTP request using the
 * current config and injections, the wrapped client sends it, and the response is checked for
 * status and invocation errors before its body is parsed. The setters change the builder, which
 * every later execute call reads.
 */
package ru.ok.android.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.ok.android.api.common.EmptyApiReader;
import ru.ok.android.api.common.PlainJsonApiReader;
import ru.ok.android.api.core.ApiClient;
import ru.ok.android.api.core.ApiConfig;
import ru.ok.android.api.core.ApiException;
import ru.ok.android.api.core.ApiInvocationException;
import ru.ok.android.api.core.ApiReader;
import ru.ok.android.api.core.ApiRequestException;
import ru.ok.android.api.core.ExecutableApiRequest;
import ru.ok.android.api.inject.ApiInject;
import ru.ok.android.http.Header;
import ru.ok.android.http.HttpEntity;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.client.methods.HttpUriRequest;
import ru.ok.android.http.impl.client.CloseableHttpClient;
import ru.ok.android.http.message.BasicHeader;
import ru.ok.android.http.util.EntityUtils;

public final class HttpApiClient implements ApiClient {

    private static final Header ACCEPT_APPLICATION_JSON = new BasicHeader("Accept", "application/json");

    private final HttpApiBuilder builder = new HttpApiBuilder();

    private final CloseableHttpClient http;

    public HttpApiClient(CloseableHttpClient http) {
        this.http = http;
    }

    public void setConfig(ApiConfig config) {
        builder.setConfig(config);
    }

    public void setParamInjections(ApiInject.Injections<String> paramInjections) {
        builder.setParamInjections(paramInjections);
    }

    public void setHeaderInjections(ApiInject.Injections<String> headerInjections) {
        builder.setHeaderInjections(headerInjections);
    }

    @Override
    public <T> T execute(ExecutableApiRequest<? extends T> apiRequest) throws IOException, ApiException {
        HttpUriRequest httpRequest = builder.createHttpRequest(apiRequest);
        // Asks the server for JSON, which is the format the body reader parses.
        httpRequest.addHeader(ACCEPT_APPLICATION_JSON);

        HttpResponse httpResponse = execute(httpRequest);

        try {
            // Status is checked first, so a non-200 response throws before the body is examined
            // for an invocation error.
            HttpStatusApiException.throwIfNot200(httpResponse);
            ApiInvocationException.throwIfPresent(httpResponse);

            return apiRequest.parse(createApiReader(httpResponse));
        } finally {
            // Runs on success and on every throw, so the entity is read to its end and its stream
            // released.
            EntityUtils.consume(httpResponse.getEntity());
        }
    }

    private HttpResponse execute(HttpUriRequest request) throws IOException, ApiRequestException {
        try {
            return http.execute(request);
        } catch (RuntimeApiRequestException e) {
            throw e.getCause();
        }
    }

    private ApiReader createApiReader(HttpResponse httpResponse) throws IOException {
        HttpEntity entity = httpResponse.getEntity();
        // A missing entity or a declared length of 0 yields the empty reader, while an unknown
        // length (-1) still gets the JSON reader.
        if (entity != null && entity.getContentLength() != 0) {
            InputStream inputStream = entity.getContent();
            InputStreamReader reader = new InputStreamReader(inputStream);
            return new PlainJsonApiReader(reader);
        }
        return EmptyApiReader.INSTANCE;
    }

}
