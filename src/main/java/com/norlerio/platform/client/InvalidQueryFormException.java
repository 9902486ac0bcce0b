/*
 * ClientException subtype, carrying only a message, that SparqlService throws when a query's form
 * does not suit the method called.
 */
package com.norlerio.platform.client;

public class InvalidQueryFormException extends ClientException {
    public InvalidQueryFormException(String message) {
        super(message);
    }
    
}
