package com.lanviza.library.net;

/**
 * Makes the client for an endpoint, so callers can be handed another factory.
 */
public class RestClientFactory {

    public RestClient getRestClient(String endpoint) {
        return new RestClient(endpoint);
    }
}
