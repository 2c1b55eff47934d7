package org.bitbucket.ralmeno.secrets.auth.internal;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

public class Uuids {
    private Uuids() {
        throw new UnsupportedOperationException(getClass().getSimpleName() +
                " only contains static utility methods and should not be instantiated.");
    }

    /**
     * This is intended to convert a string (likely from a Bitbucket header) using braces into a
     * simple UUID instance.
     */
    public static UUID fromBitbucketString(@Nonnull String stringUuid) {
        final int length = Objects.requireNonNull(stringUuid, "stringUuid").length();

        // Expects a 36-character UUID in braces, 38 characters in all. The outer two characters
        // are dropped without checking them, and bad inner text makes UUID.fromString throw
        // IllegalArgumentException.
        if (length != 38) {
            throw new IllegalArgumentException("Provided UUID doesn't look like Bitbucket entity UUID");
        }

        return UUID.fromString(stringUuid.substring(1, length - 1));
    }
}
