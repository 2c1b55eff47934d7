/*
 * Runs a round trip against the secrets service at the URL given in the first argument. It builds
 * the client through SecretsServiceFactory, saves a secret for a new random account and reads it
 * back. It then sends one GET through an OkHttpClient whose TokenInterceptor signs it with that
 * secret. Finally it deletes the secret and prints whether a lookup now comes back empty.
 */
package org.bitbucket.ralmeno.secrets.example;

import brave.Tracing;
import brave.http.HttpTracing;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bitbucket.ralmeno.secrets.Secret;
import org.bitbucket.ralmeno.secrets.SecretsService;
import org.bitbucket.ralmeno.secrets.auth.TokenHelper;
import org.bitbucket.ralmeno.secrets.auth.TokenInterceptor;
import org.bitbucket.ralmeno.secrets.client.AsapProperties;
import org.bitbucket.ralmeno.secrets.client.HttpProperties;
import org.bitbucket.ralmeno.secrets.client.SecretsServiceFactory;
import org.bitbucket.ralmeno.secrets.client.SecretsServiceProperties;

/**
 * Saves, reads and deletes a new account's secret, and signs one request with it through
 * TokenInterceptor. Arguments: the secrets service's base URL, a connectId and a secret of 32
 * characters or more.
 */
public class Example {
    private static final String SERVICE_KEY = "example-service";

    public static void main(String[] args) throws IOException {
        // Three arguments are needed: args[1] and args[2] are read when the secret is saved.
        URI baseUrl = URI.create(args[0]);
        UUID account = UUID.randomUUID();

        // Try-with-resources closes the tracing after the last lookup, and every service call
        // above waits for its result before that.
        try (Tracing tracing = Tracing.newBuilder().localServiceName("secrets-example").build()) {
            AsapProperties asap = AsapProperties.builder()
                    .asapAudience("secrets-service")
                    .asapIssuer(SERVICE_KEY)
                    .asapKeyId(SERVICE_KEY + "/key")
                    // A real caller signs an ASAP token here; this one only names its values.
                    .asapAuthorizationHeaderGenerator(jwt -> "Bearer " + jwt.getIssuer() + "," + jwt.getKeyId() + "," + jwt.getAudience())
                    .build();
            HttpProperties http = HttpProperties.builder()
                    .secretsServiceUrl(baseUrl)
                    .connectTimeout(Duration.ofSeconds(5))
                    .readTimeout(Duration.ofSeconds(5))
                    .writeTimeout(Duration.ofSeconds(5))
                    .idleTimeout(Duration.ofMinutes(1))
                    .maxConcurrentRequests(4)
                    .userAgent("secrets-example")
                    .build();
            SecretsService service = new SecretsServiceFactory(HttpTracing.create(tracing), new ObjectMapper())
                    .createSecretsService(SecretsServiceProperties.builder().asapProperties(asap).httpProperties(http).build());

            service.saveSecret(Secret.builder().accountId(account).connectId(args[1]).secret(args[2]).build()).await();
            // orElseThrow ends the run if the saved secret cannot be read back.
            Secret saved = service.getSecret(account).toBlocking().value().orElseThrow();
            System.out.println("Saved secret for " + account + ": " + saved.getSecret());

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new TokenInterceptor(new TokenHelper(), service, SERVICE_KEY))
                    .build();
            Request request = new Request.Builder()
                    .url(baseUrl.resolve("rest/1.0/secrets/" + account).toString())
                    .header(TokenInterceptor.TARGET_ACCOUNT, "{" + account + "}")
                    .build();
            try (Response response = client.newCall(request).execute()) {
                System.out.println("GET " + request.url().encodedPath() + ": " + response.code());
                // response.request() is the request after the interceptors ran, so it shows the
                // JWT Authorization header that TokenInterceptor put in place of the target
                // header.
                System.out.println("Authorization sent: " + response.request().header("Authorization"));
            }

            service.deleteSecret(account).await();
            // Once deleted, the lookup's 404 maps to an empty Optional, so this prints true.
            System.out.println("Deleted; lookup is empty: " + service.getSecret(account).toBlocking().value().isEmpty());
        }
    }
}
