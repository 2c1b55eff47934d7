/*
 * Asynchronous operations to read, store and remove the secret kept per account UUID, as RxJava
 * Single and Completable results.
 */
package org.bitbucket.ralmeno.secrets;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import rx.Completable;
import rx.Single;

public interface SecretsService {

    Single<Optional<Secret>> getSecret(@Nonnull UUID account);

    Completable saveSecret(@Nonnull Secret secret);

    Completable deleteSecret(@Nonnull UUID account);
}
