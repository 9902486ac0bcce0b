package com.norlerio.platform.client.jaxb;

import com.hp.hpl.jena.sparql.resultset.XMLInput;

import java.io.InputStream;

/**
 * Reads SPARQL results documents.
 */
public class ObjectFactory {

    /**
     * @return the boolean of a SPARQL XML results document, the answer to an ASK query
     */
    public static boolean getSparqlBooleanResult(InputStream in) {
        return XMLInput.booleanFromXML(in);
    }
}
