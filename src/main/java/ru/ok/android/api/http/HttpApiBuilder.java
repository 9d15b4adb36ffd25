/*
 * Builds an HTTP POST from an ExecutableApiRequest. createHttpRequest collects the config keys and
 * the request's signed params, then adds an MD5 sig computed over them. The unsigned and injected
 * params follow, and the whole list is form-encoded as the body; injected headers are added last.
 * The config and the two injection sets come from the setters, and each call reads the config
 * once, so a single request uses a single config throughout.
 */
package ru.ok.android.api.http;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.ok.android.api.core.ApiConfig;
import ru.ok.android.api.core.ApiException;
import ru.ok.android.api.core.ApiRequest;
import ru.ok.android.api.core.ApiRequestException;
import ru.ok.android.api.core.ApiWriter;
import ru.ok.android.api.core.ExecutableApiRequest;
import ru.ok.android.api.inject.ApiInject;
import ru.ok.android.api.io.Hex;
import ru.ok.android.http.client.methods.HttpPost;
import ru.ok.android.http.client.methods.HttpUriRequest;
import ru.ok.android.http.entity.ByteArrayEntity;

/**
 * Turns API requests into HTTP POST requests: the request's apiok://service/path URI is resolved
 * against the config, params go form-encoded in the body, signed as the OK API signs them.
 */
final class HttpApiBuilder {

    /**
     * Compares names only, with String.compareTo; pairs with equal names keep their write order
     * because Collections.sort is stable.
     */
    private static final Comparator<String[]> BY_NAME = new Comparator<String[]>() {
        @Override
        public int compare(String[] lhs, String[] rhs) {
            return lhs[0].compareTo(rhs[0]);
        }
    };

    /**
     * Starts as ApiConfig.EMPTY so createHttpRequest works before setConfig; the injection fields
     * may stay null, which inject treats as having nothing to add.
     */
    private ApiConfig config = ApiConfig.EMPTY;
    private ApiInject.Injections<String> paramInjections;
    private ApiInject.Injections<String> headerInjections;

    void setConfig(ApiConfig config) {
        this.config = config;
    }

    void setParamInjections(ApiInject.Injections<String> paramInjections) {
        this.paramInjections = paramInjections;
    }

    void setHeaderInjections(ApiInject.Injections<String> headerInjections) {
        this.headerInjections = headerInjections;
    }

    HttpUriRequest createHttpRequest(ExecutableApiRequest<?> request) throws IOException, ApiException {
        // Read once into a local, so every step of this request sees the same config even if
        // setConfig is called meanwhile.
        ApiConfig config = this.config;

        // Only the params in this writer enter the signature: application_key, session_key and
        // whatever writeParams adds.
        ParamsWriter signed = new ParamsWriter();
        if (config.getApplicationKey() != null) {
            signed.add("application_key", config.getApplicationKey());
        }
        if (config.getSessionKey() != null) {
            signed.add("session_key", config.getSessionKey());
        }
        request.writeParams(signed);

        ParamsWriter params = new ParamsWriter();
        // The body begins with the signed params, then sig, then the unsigned and injected ones,
        // so those later params are never covered by the signature.
        params.params.addAll(signed.params);
        String secret = config.getSecret();
        if (secret != null) {
            // Without a secret, no sig param is sent.
            params.add("sig", sign(signed.params, secret));
        }
        request.writeUnsignedParams(params);
        // Injected params follow the request's own; a repeated name is sent twice, not replaced.
        inject(paramInjections, request, params);

        HttpPost post = new HttpPost(resolveUri(config, request).toString());
        ByteArrayEntity entity = new ByteArrayEntity(encode(params.params));
        entity.setContentType("application/x-www-form-urlencoded");
        post.setEntity(entity);

        ParamsWriter headers = new ParamsWriter();
        inject(headerInjections, request, headers);
        // Headers are added, not set, so a name injected twice gives two headers.
        for (String[] header : headers.params) {
            post.addHeader(header[0], header[1]);
        }
        return post;
    }

    private static Uri resolveUri(ApiConfig config, ApiRequest request) throws ApiRequestException {
        Uri uri = request.getUri();
        // A URI with any other scheme is used as given, and the config is not consulted.
        if (!ApiRequest.GENERIC_SCHEME.equals(uri.getScheme())) {
            return uri;
        }
        Uri base = config.getUri(uri.getAuthority());
        if (base == null) {
            // An unknown service fails the request before any HTTP work is done.
            throw new ApiRequestException(
                    new IllegalStateException("No URI configured for service " + uri.getAuthority()));
        }
        Uri.Builder builder = base.buildUpon();
        for (String segment : uri.getPathSegments()) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    private static void inject(ApiInject.Injections<String> injections, ApiRequest request,
                               final ParamsWriter to) {
        // A null injection set adds nothing.
        if (injections == null) {
            return;
        }
        // Each injected pair goes straight through add, without the name-then-value checks of the
        // writer methods.
        injections.injectTo(request, new ApiInject<String>() {
            @Override
            public void inject(String name, String value) {
                to.add(name, value);
            }
        });
    }

    /**
     * md5 hex of the params sorted by name, written as name=value one after another, then the
     * secret.
     */
    private static String sign(List<String[]> params, String secret) {
        // A copy is sorted, so the body keeps the original write order.
        List<String[]> sorted = new ArrayList<>(params);
        Collections.sort(sorted, BY_NAME);
        StringBuilder text = new StringBuilder();
        for (String[] param : sorted) {
            // Pairs are joined with no separator: a=1 and b=2 with secret s give "a=1b=2s", which
            // is hashed and written as lower-case hex.
            text.append(param[0]).append('=').append(param[1]);
        }
        text.append(secret);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The text is hashed as UTF-8, and the values are not URL-encoded here, unlike in the
            // body.
            return Hex.toHexLowerCase(md5.digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] encode(List<String[]> params) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Names and values go through the encoder, while '&' and '=' are written straight to body,
        // so the separators stay literal and only the content is escaped.
        OutputStream encoder = new UrlEncoderOutputStream(body);
        for (int i = 0; i < params.size(); i++) {
            // There is no leading '&', and an empty list gives an empty body.
            if (i > 0) body.write('&');
            encoder.write(params.get(i)[0].getBytes(StandardCharsets.UTF_8));
            body.write('=');
            encoder.write(params.get(i)[1].getBytes(StandardCharsets.UTF_8));
        }
        return body.toByteArray();
    }

    /**
     * Collects name/value pairs in the order written.
     */
    private static final class ParamsWriter implements ApiWriter {

        /**
         * Each entry is a two-element array {name, value}; createHttpRequest and encode read the
         * list directly.
         */
        final List<String[]> params = new ArrayList<>();
        /**
         * Holds the name passed to name() until value() arrives; null means no name is pending.
         */
        private String name;

        void add(String name, String value) {
            params.add(new String[]{name, value});
        }

        @Override
        public void name(String name) {
            if (this.name != null) {
                // Two name calls in a row fail, so each name must be followed by exactly one
                // value.
                throw new IllegalStateException("Name " + this.name + " has no value");
            }
            this.name = name;
        }

        @Override
        public void value(String value) {
            if (name == null) {
                throw new IllegalStateException("Value without a name");
            }
            add(name, value);
            // Cleared so the next pair starts fresh.
            name = null;
        }

    }

}
