/*
 * Runs SPARQL queries against a remote endpoint over HTTP POST. Each public method first parses
 * the query locally with Jena's QueryFactory and checks its form: CONSTRUCT or DESCRIBE for graph,
 * ASK for ask, SELECT for select. A QueryParseException becomes ParseException and a wrong form
 * becomes InvalidQueryFormException, before anything is sent. postQueryToService then form-encodes
 * the query and posts it with an accept type suited to the expected result. On status 200 the body
 * is parsed into a Model, boolean or ResultSet; 4xx and 5xx become ClientException and
 * ServiceException, and any other status becomes UndeterminedResultException, each carrying a
 * Response from buildResponse.
 */
package com.norlerio.platform.client;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.resultset.ResultSetFormat;
import com.norlerio.http.Response;
import com.norlerio.platform.client.jaxb.ObjectFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;

public class SparqlService {

    private static final Logger log = Logger.getLogger(SparqlService.class);

    private String myUri;

    /**
     * Null when the one-argument constructor is used; passed to each new HttpClient without a
     * check.
     */
    private Credentials myCredentials;

    public SparqlService(String uri) {
        myUri = uri;
    }

    public SparqlService(String uri, Credentials credentials) {
        myUri = uri;
        myCredentials = credentials;
    }

    public String getUri() {
        return myUri;
    }

    public Credentials getCredentials() {
        return myCredentials;
    }
    
    public Model graph(String query) 
    throws HttpException, IOException, ParseException, InvalidQueryFormException, ClientException, ServiceException {
        try {
            Query q = QueryFactory.create(query);
            // The empty branch accepts the two graph-returning forms; for any other form the
            // message names it, e.g. a SELECT query gives "Query form SELECT does not answer a
            // Graph".
            if (q.isConstructType() || q.isDescribeType()) {
                // we're ok
            } else {
                String form = "";
                if (q.isAskType()) {
                    form = "ASK";
                } else if (q.isSelectType()) {
                    form = "SELECT";
                } else {
                    form = "UNKNOWN";
                }
                // Thrown inside the try but not caught there, because only QueryParseException is
                // converted to ParseException.
                throw new InvalidQueryFormException(String.format("Query form %s does not answer a Graph", form));
            }
        } catch (QueryParseException qpe) {
            throw new ParseException("Could not parse supplied query", qpe);
        }
        // RDF/XML is requested, and parseResponseBodyAsModel parses the body as RDF/XML
        // explicitly, whatever content type comes back.
        PostMethod post = postQueryToService(query, "application/rdf+xml");
        if (post.getStatusCode() == HttpStatus.SC_OK) {
            return parseResponseBodyAsModel(post);
        } else if ((post.getStatusCode() >= 400) && (post.getStatusCode() <= 499)) {
            throw new ClientException("The service returned a client side error response", buildResponse(post));
        } else if ((post.getStatusCode() >= 500) && (post.getStatusCode() <= 599)) {
            throw new ServiceException("The service returned a service side error response", buildResponse(post));
        } else {
            // Covers statuses that are neither 200 nor an error, such as 204 or 3xx.
            throw new UndeterminedResultException("Unable to determine result from server response", buildResponse(post));
        }
    }

    public boolean ask(String query) 
    throws HttpException, IOException, ParseException, InvalidQueryFormException, ClientException, ServiceException {
        try {
            Query q = QueryFactory.create(query);
            if (q.isAskType()) {
                // we're ok
            } else {
                throw new InvalidQueryFormException("Query was not of ASK form");
            }
        } catch (QueryParseException qpe) {
            throw new ParseException("Could not parse supplied query", qpe);
        }
        // ASK results are requested in the SPARQL XML results format, which
        // parseResponseBodyAsBoolean reads.
        PostMethod post = postQueryToService(query, "application/sparql-results+xml");
        if (post.getStatusCode() == HttpStatus.SC_OK) {
            try {
                return parseResponseBodyAsBoolean(post);
            } catch (Exception e) {
                String message = "Unable to parse server response into ResultSet";
                log.error(message, e);
                throw new UndeterminedResultException(message, buildResponse(post), e);
            }
        } else if ((post.getStatusCode() >= 400) && (post.getStatusCode() <= 499)) {
            throw new ClientException("The service returned a client side error response", buildResponse(post));
        } else if ((post.getStatusCode() >= 500) && (post.getStatusCode() <= 599)) {
            throw new ServiceException("The service returned a service side error response", buildResponse(post));
        } else {
            throw new UndeterminedResultException("Unable to determine result from server response", buildResponse(post));
        }
    }

    public ResultSet select(String query) 
    throws HttpException, IOException, ParseException, InvalidQueryFormException, ClientException, UndeterminedResultException, ServiceException {
        try {
            Query q = QueryFactory.create(query);
            if (q.isSelectType()) {
                // we're ok
            } else {
                throw new InvalidQueryFormException("Query was not of SELECT form");
            }
        } catch (QueryParseException qpe) {
            throw new ParseException("Could not parse supplied query", qpe);
        }
        PostMethod post = postQueryToService(query, "application/sparql-results+xml");
        if (post.getStatusCode() == HttpStatus.SC_OK) {
            try {
                // Reads the body as SPARQL XML results; any parse failure is wrapped below with
                // the Response attached.
                return ResultSetFactory.load(post.getResponseBodyAsStream(), ResultSetFormat.syntaxXML);
            } catch (Exception e) {
                String message = "Unable to parse server response into ResultSet";
                log.error(message, e);
                throw new UndeterminedResultException(message, buildResponse(post), e);
            }
        } else if ((post.getStatusCode() >= 400) && (post.getStatusCode() <= 499)) {
            throw new ClientException("The service returned a client side error response", buildResponse(post));
        } else if ((post.getStatusCode() >= 500) && (post.getStatusCode() <= 599)) {
            throw new ServiceException("The service returned a service side error response", buildResponse(post));
        } else {
            throw new UndeterminedResultException("Unable to determine result from server response", buildResponse(post));
        }
    }

    /**
     * Each call uses a new HttpClient and returns the executed method, so the caller reads status
     * and body from it. The query is URL-encoded as the form field "query", e.g. "ASK {}" becomes
     * "query=ASK+%7B%7D".
     */
    private PostMethod postQueryToService(String query, String mediaType)
    throws UnsupportedEncodingException, IOException, HttpException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTing query %s to %s", query, myUri));
        }
        HttpClient client = new HttpClient();
        client.getState().setCredentials(AuthScope.ANY, myCredentials);
        PostMethod post = new PostMethod(myUri);
        String entityBody = "query=" + URLEncoder.encode(query, "UTF-8");
        post.setRequestEntity(new StringRequestEntity(entityBody, "application/x-www-form-urlencoded", "UTF-8"));
        // Adds the form content type as a header too, besides the type already given to the
        // StringRequestEntity.
        post.addRequestHeader("content-type", "application/x-www-form-urlencoded");
        post.addRequestHeader("accept", mediaType);
        client.executeMethod(post);
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTed query %s to %s, building response", query, myUri));
        }
        return post;
    }
    
    private Model parseResponseBodyAsModel(HttpMethod method) throws UndeterminedResultException {
        Model model = ModelFactory.createDefaultModel();
        try {
            // Language "RDF/XML" and an empty base URI are passed explicitly; any failure while
            // reading becomes UndeterminedResultException with no Response attached.
            model.read(method.getResponseBodyAsStream(), "", "RDF/XML");
        } catch (Exception e) {
            String message = "Unable to parse response from service as RDF/XML";
            log.warn(message, e);
            throw new UndeterminedResultException(message, e);
        }
        return model;
    }
    
    private boolean parseResponseBodyAsBoolean(HttpMethod method) 
    throws UndeterminedResultException {
        try {
            // Parsing is delegated to ObjectFactory; any exception it raises is logged and
            // rethrown as UndeterminedResultException.
            return ObjectFactory.getSparqlBooleanResult(method.getResponseBodyAsStream());
        } catch (Exception e) {
            String message = "Unable to parse response from service as boolean result";
            log.error(message, e);
            throw new UndeterminedResultException(message, e);
        }
    }
    
    /**
     * Copies status and all headers, and attaches the body as a stream rather than reading it, so
     * the exception's receiver can still read it.
     */
    private Response buildResponse(HttpMethod method) throws IOException {
        Response response = new Response(method.getStatusCode());
        for (Header header : method.getResponseHeaders()) {
            response.addHeader(header.getName(), header.getValue());
        }
        response.setEntityBody(method.getResponseBodyAsStream());
        if (log.isDebugEnabled()) {
            log.debug("Built response");
        }
        return response;
    }
    
}
