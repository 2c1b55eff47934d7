/*
 * Retrofit endpoint definitions, with paths relative to the base URL. getSecret returns the raw
 * Response so callers can treat a 404 as absent instead of as an error; save and delete expose no
 * body.
 */
package org.bitbucket.ralmeno.secrets.client;

import java.util.UUID;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Single;

interface SecretsServiceRestApi {
    @POST("rest/1.0/secrets")
    Single<Void> saveSecret(@Body RestSecret secret);

    @GET("rest/1.0/secrets/{accountId}")
    Single<Response<RestSecret>> getSecret(@Path("accountId") UUID account);

    @DELETE("rest/1.0/secrets/{accountId}")
    Single<Void> deleteSecret(@Path("accountId") UUID account);
}
