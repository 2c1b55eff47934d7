/*
 * Implements SecretsService over the Retrofit-backed SecretsServiceRestApi, converting between
 * Secret and its JSON form RestSecret. Each method checks its argument for null eagerly, before
 * any request is made, and then maps the HTTP result onto Rx types.
 */
package org.bitbucket.ralmeno.secrets.client;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.bitbucket.ralmeno.secrets.Secret;
import org.bitbucket.ralmeno.secrets.SecretsService;

import retrofit2.Response;

import rx.Completable;
import rx.Single;

public class DefaultSecretsService implements SecretsService {

    private final SecretsServiceRestApi secretsServiceRestApi;

    public DefaultSecretsService(SecretsServiceRestApi secretsServiceRestApi) {
        this.secretsServiceRestApi = secretsServiceRestApi;
    }

    @Override
    public Single<Optional<Secret>> getSecret(@Nonnull UUID account) {
        Objects.requireNonNull(account, "account");
        return secretsServiceRestApi.getSecret(account)
                .flatMap(response -> {
                    if (response.isSuccessful()) {
                        return Single.just(Optional.of(response.body().toSecret()));
                    }
                    if (response.code() == 404) {
                        return Single.just(Optional.empty());
                    }
                    return Single.error(new SecretsServiceException(response));
                });
    }

    @Override
    public Completable saveSecret(@Nonnull Secret secret) {
        Objects.requireNonNull(secret, "secret");
        // The response body is dropped; only completion or the error is passed on.
        return secretsServiceRestApi.saveSecret(RestSecret.fromSecret(secret)).toCompletable();
    }

    @Override
    public Completable deleteSecret(@Nonnull UUID account) {
        Objects.requireNonNull(account, "account");
        return secretsServiceRestApi.deleteSecret(account).toCompletable();
    }
}
