/*
 * Unchecked exception for secrets-client failures, so callers need not declare it.
 */
package org.bitbucket.ralmeno.secrets.client;

@SuppressWarnings("serial")
public class SecretsException extends RuntimeException
{
    /**
     * Package-private, so only code in this package can create it.
     */
    SecretsException(String message)
    {
        super(message);
    }
    
    SecretsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
