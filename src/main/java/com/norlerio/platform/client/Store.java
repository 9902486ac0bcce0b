package com.norlerio.platform.client;

import org.apache.commons.httpclient.Credentials;
import org.apache.log4j.Logger;

/**
 * Derives service URIs from the store URI. For example, store "s" gives metabox "s/meta" and
 * SPARQL endpoint "s/services/sparql".
 */
public class Store {
    
    private static final Logger log = Logger.getLogger(Store.class);
    
    private String myUri;
    private Credentials myCredentials;

    /**
     * Get a store that requires no authentication
     * @param uri service access point issued by the platform
     */
    public Store(String uri) {
        myUri = uri;
    }
    
    /**
     * Get a store that requires authentication
     * @param uri service access point issued by the platform
     * @param credentials credentials for authenticating against the store, issued by the platform
     */
    public Store(String uri, Credentials credentials) {
        myUri = uri;
        myCredentials = credentials;
    }

    public String getUri() {
        return myUri;
    }
    
    public Credentials getCredentials() {
        return myCredentials;
    }

    /**
     * Get the store's metabox/rdf storage service
     * @return the store's metabox
     */
    public Metabox getMetabox() {
        // Each call creates a new Metabox that shares this store's credentials.
        return new Metabox(myUri + "/meta", myCredentials);
    }

    public SparqlService getSparqlService() {
        return new SparqlService(myUri + "/services/sparql", myCredentials);
    }

}
