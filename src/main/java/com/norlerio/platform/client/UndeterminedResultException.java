/*
 * ServiceException subtype for replies that cannot be turned into a definite answer, so handlers
 * for ServiceException also catch it; each constructor forwards its message, Response and cause
 * unchanged to the matching superclass constructor.
 */
package com.norlerio.platform.client;

import com.norlerio.http.Response;

public class UndeterminedResultException extends ServiceException {
    
    public UndeterminedResultException() {
        super();
    }
    
    public UndeterminedResultException(String message) {
        super(message);
    }
    
    public UndeterminedResultException(String message, Response response) {
        super(message, response);
    }
    
    public UndeterminedResultException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public UndeterminedResultException(String message, Response response, Throwable cause) {
        super(message, response, cause);
    }
}
