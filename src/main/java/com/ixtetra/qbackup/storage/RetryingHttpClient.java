/*
 * Sends HTTP requests through one owned client. In executeWithRetry it repeats a request when the
 * server answers 429, 408 or 5xx, or when the call throws IOException. Between attempts it sleeps:
 * a 429 waits for the server's Retry-After time, while the other cases double the wait each time
 * until it passes 64 seconds. Any response that is not returned to the caller is closed, and the
 * request is reset before the next try.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.Errors;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class for CloseableHttpClient with status 429 / 408 / 5xx consideration.
 */
public class RetryingHttpClient implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(RetryingHttpClient.class);
    private final CloseableHttpClient client;

    /**
     * The thread count goes to UrlUtil.createHttpClient, which builds the single client this
     * wrapper owns and closes.
     */
    public RetryingHttpClient(int threadCount) {
        client = UrlUtil.createHttpClient(threadCount);
    }

    public CloseableHttpResponse execute(HttpRequestBase request) throws ClientProtocolException, IOException {
        // Makes a single attempt with no retry; the caller closes the response.
        return client.execute(request);
    }

    public CloseableHttpResponse executeWithRetry(HttpRequestBase request) throws IOException {
        // backoff is the next sleep in seconds; it doubles after each 408, 5xx or IOException.
        int backoff = 1;
        int maxBackoff = 64;

        while (true) {
            CloseableHttpResponse response = null;
            boolean success = false;

            try {
                log.debug("{}", request);
                response = client.execute(request);

                final int status = response.getStatusLine().getStatusCode();
                log.debug("status {} {}", status, response.getStatusLine().getReasonPhrase());

                // A 429 is retried with no limit and resets the doubling, since the server names
                // its own wait.
                if (status == 429) {
                    sleepRetryAfter(response);
                    backoff = 1;
                    continue;
                }

                if (status != 408 && ((status < 500) || (599 < status))) {
                    // response that is not retried
                    success = true;
                    return response;
                }

                // retryable scenario
                if (maxBackoff < backoff) {
                    success = true;
                    return response;
                }

                sleepSeconds(backoff);
                backoff = backoff * 2;

            } catch (IOException ex) {
                log.error("", ex);

                // The same bound applies to I/O errors, so the eighth failure is rethrown.
                if (maxBackoff < backoff) {
                    throw ex;
                }

                log.debug("retry");
                sleepSeconds(backoff);
                backoff = backoff * 2;

            } finally {
                // success marks a response handed to the caller. Every other response is closed
                // here, and reset lets the same request object be sent again.
                if (!success) {
                    if (response != null)
                        response.close();
                    request.reset();
                }
            }
        }
    }

    public static void sleepRetryAfter(final CloseableHttpResponse response) {
        final int retryAfter = retryAfterSeconds(response);
        sleepSeconds(retryAfter);
    }

    private static int retryAfterSeconds(final CloseableHttpResponse response) {
        final Header header = response.getFirstHeader("Retry-After");
        log.debug("Retry-After: {}", header);

        if (header != null) {
            try {
                // Only a whole number of seconds is accepted. A missing or non-numeric header,
                // such as a date, falls back to 10 seconds.
                return Integer.valueOf(header.getValue());
            } catch (NumberFormatException ex) {
                log.error("Unable to get the number from Retry-After header");
            }
        }

        return 10;
    }

    private static void sleepSeconds(final int seconds) {
        log.debug("{}", seconds);
        try {
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            // An interruption ends the wait and leaves the retry loop as whatever Errors.unwrap
            // returns.
            throw Errors.unwrap(e);
        }
    }

    @Override
    public void close() throws Exception {
        try {
            // Failures while closing are logged, not propagated.
            client.close();
        } catch (Throwable e) {
            log.error("", e);
        }
    }
}
