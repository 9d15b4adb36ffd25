/*
 * Immutable holder of per-service endpoint URIs, application credentials, a user id and session
 * credentials, exposed through ApiKeychain. Each with or without method returns this when nothing
 * would change and otherwise a new instance that copies every other field, so callers can compare
 * configs by reference to spot a change. The paired setters keep key and secret both null or both
 * set. getSecret picks the session secret once a session key exists, else the application secret.
 */
package ru.ok.android.api.core;

import android.net.Uri;

import ru.ok.android.api.util.ObjectsCompat;
import ru.ok.android.api.util.SimpleSnapshotMap;

public final class ApiConfig implements ApiKeychain {

    /**
     * Starting point for building a config: no URIs and every credential null.
     */
    public static final ApiConfig EMPTY = new ApiConfig(SimpleSnapshotMap.<String, Uri>empty(), null, null, null, null, null);

    private final SimpleSnapshotMap<String, Uri> uris;

    private final String appKey;
    private final String appSecret;
    private final String userId;
    private final String sessionKey;
    private final String sessionSecret;

    private ApiConfig(SimpleSnapshotMap<String, Uri> uris,
                      String applicationKey, String applicationSecret,
                      String userId,
                      String sessionKey, String sessionSecret) {
        this.uris = uris;
        this.appKey = applicationKey;
        this.appSecret = applicationSecret;
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.sessionSecret = sessionSecret;
    }

    public ApiConfig withUri(String serviceId, Uri uri) {
        SimpleSnapshotMap<String, Uri> newUris = uris.with(serviceId, uri);
        // When the map hands back the same instance, this config is returned as is instead of a
        // copy.
        if (newUris == uris) {
            return this;
        }
        return new ApiConfig(newUris, appKey, appSecret, userId, sessionKey, sessionSecret);
    }

    public ApiConfig withApplication(String applicationKey, String applicationSecret) {
        // Rejects a key without a secret or the reverse: ("k", null) throws, while (null, null) is
        // accepted and clears the application.
        if ((applicationKey == null) != (applicationSecret == null)) {
            throw new IllegalArgumentException("appKey and appSecret should be both null or non-null");
        }
        if (ObjectsCompat.equals(applicationKey, appKey)
            && ObjectsCompat.equals(applicationSecret, appSecret)) return this;
        return new ApiConfig(uris, applicationKey, applicationSecret, userId, sessionKey, sessionSecret);
    }

    public ApiConfig withUserId(String userId) {
        if (ObjectsCompat.equals(userId, this.userId)) {
            return this;
        }
        return new ApiConfig(uris, appKey, appSecret, userId, sessionKey, sessionSecret);
    }

    /**
     * Replaces the user id and both session values in one step, and applies the same
     * both-null-or-both-set rule to the session key and secret.
     */
    public ApiConfig withLoginData(String userId, String sessionKey, String sessionSecret) {
        if ((sessionKey == null) != (sessionSecret == null)) {
            throw new IllegalArgumentException("sessionKey and sessionSecret should be both null or non-null");
        }
        if (ObjectsCompat.equals(userId, this.userId)
            && ObjectsCompat.equals(sessionKey, this.sessionKey)
            && ObjectsCompat.equals(sessionSecret, this.sessionSecret)) return this;
        return new ApiConfig(uris, appKey, appSecret, userId, sessionKey, sessionSecret);
    }

    public ApiConfig withSession(String sessionKey, String sessionSecret) {
        // Keeps the current user id and delegates, so the pair check and the no-change shortcut
        // come from withLoginData.
        return withLoginData(this.userId, sessionKey, sessionSecret);
    }

    public ApiConfig withoutUris() {
        if (uris.isEmpty()) {
            return this;
        }
        return new ApiConfig(SimpleSnapshotMap.<String, Uri>empty(), appKey, appSecret, userId,
                sessionKey, sessionSecret);
    }

    public ApiConfig withoutUri(String serviceId) {
        SimpleSnapshotMap<String, Uri> newUris = uris.without(serviceId);
        if (newUris == uris) {
            return this;
        }
        return new ApiConfig(newUris, appKey, appSecret, userId, sessionKey, sessionSecret);
    }

    public ApiConfig withoutApplication() {
        // Checking only the key is enough because the secret is null exactly when the key is.
        if (appKey == null) {
            return this;
        }
        return new ApiConfig(uris, null, null, userId, sessionKey, sessionSecret);
    }

    public ApiConfig withoutUserId() {
        if (userId == null) {
            return this;
        }
        return new ApiConfig(uris, appKey, appSecret, null, sessionKey, sessionSecret);
    }

    public ApiConfig withoutLoginData() {
        // Only userId and sessionKey are tested, since sessionSecret is null whenever sessionKey
        // is; the result clears all three values.
        if (userId == null && sessionKey == null) {
            return this;
        }
        return new ApiConfig(uris, appKey, appSecret, null, null, null);
    }

    public ApiConfig withoutSession() {
        // The session secret is null whenever the key is, so the key alone decides.
        if (sessionKey == null) {
            return this;
        }
        return new ApiConfig(uris, appKey, appSecret, userId, null, null);
    }

    /**
     * Returns whatever the map holds for the service id, with no fallback here.
     */
    public Uri getUri(String serviceId) {
        return uris.get(serviceId);
    }

    @Override
    public String getApplicationKey() {
        return appKey;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public String getSecret() {
        // Follows the current credentials: sessionKey "s" gives sessionSecret, and a null
        // sessionKey gives appSecret.
        return sessionKey == null ? appSecret : sessionSecret;
    }

}
