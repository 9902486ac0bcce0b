package com.norlerio.platform.client;

import com.norlerio.http.Response;

/**
 * Raised for a request the service refuses as the client's fault, such as a 4xx reply, which it
 * carries.
 */
public class ClientException extends Exception {

    private Response myResponse;

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Response response) {
        super(message);
        myResponse = response;
    }

    /**
     * @return the reply that raised this, or null when there was none
     */
    public Response getResponse() {
        return myResponse;
    }
}
