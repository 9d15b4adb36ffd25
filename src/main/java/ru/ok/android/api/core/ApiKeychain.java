/*
 * Supplies an application key, a user id, a session key and a secret to whatever builds requests;
 * it declares only getters.
 */
package ru.ok.android.api.core;

/**
 * Credentials used to build and sign requests.
 */
public interface ApiKeychain {

    String getApplicationKey();

    String getUserId();

    String getSessionKey();

    /**
     * The secret that signs requests.
     */
    String getSecret();

}
