// Stand-in for the JWT library's JwtClaimsBuilder, which no registry serves.
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.httpclient.CanonicalHttpUriRequest;
import com.atlassian.jwt.writer.JwtJsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adds the claims that tie a JWT to one HTTP request.
 */
public class JwtClaimsBuilder {
    private JwtClaimsBuilder() {
    }

    /**
     * Sets qsh to the hex SHA-256 of "METHOD&path&query": the method upper-cased, the path "/"
     * when empty, and the query parameters sorted by name.
     */
    public static void appendHttpRequestClaims(JwtJsonBuilder jsonBuilder, CanonicalHttpUriRequest request)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String path = request.getRelativePath().isEmpty() ? "/" : request.getRelativePath();
        String canonical = request.getMethod().toUpperCase() + "&" + path + "&" + canonicalQuery(request.getParameterMap());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8));
        jsonBuilder.queryHash(HexFormat.of().formatHex(hash));
    }

    private static String canonicalQuery(Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
        List<String> parameters = new ArrayList<>();
        for (Map.Entry<String, String[]> parameter : new TreeMap<>(parameterMap).entrySet()) {
            List<String> values = new ArrayList<>();
            for (String value : parameter.getValue()) {
                values.add(URLEncoder.encode(value, "UTF-8"));
            }
            parameters.add(URLEncoder.encode(parameter.getKey(), "UTF-8") + "=" + String.join(",", values));
        }
        return String.join("&", parameters);
    }
}
