package com.norlerio.platform.client;

import com.norlerio.http.Response;

/**
 * Raised when the service fails, such as a 5xx reply, which it carries.
 */
public class ServiceException extends Exception {

    private Response myResponse;

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Response response) {
        super(message);
        myResponse = response;
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(String message, Response response, Throwable cause) {
        super(message, cause);
        myResponse = response;
    }

    /**
     * @return the reply that raised this, or null when there was none
     */
    public Response getResponse() {
        return myResponse;
    }
}
