// Stand-in for the JWT library's CanonicalHttpUriRequest, which no registry serves.
package com.atlassian.jwt.httpclient;

import java.util.Map;

/**
 * The parts of an HTTP request that its qsh claim covers.
 */
public class CanonicalHttpUriRequest {
    private final String method;
    private final String relativePath;
    private final Map<String, String[]> parameterMap;

    /**
     * The path is taken relative to the context path, which may be null.
     */
    public CanonicalHttpUriRequest(String method, String relativePath, String contextPath,
                                   Map<String, String[]> parameterMap) {
        this.method = method;
        this.relativePath = contextPath != null && relativePath.startsWith(contextPath)
                ? relativePath.substring(contextPath.length())
                : relativePath;
        this.parameterMap = parameterMap;
    }

    public String getMethod() {
        return method;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }
}
