/*
 * Sends RDF data and changesets to a remote HTTP endpoint with POST and fetches resource
 * descriptions with GET, returning each reply as a Response. The public methods pick the target
 * URI (the base URI, or the base plus "/changesets" for versioned changesets) and the content
 * type, then share the same private steps. getClient builds a new HttpClient for every call with
 * the stored credentials, the request runs, and buildResponseOrThrow copies status, headers and
 * body stream into a Response, throwing ClientException for 4xx and ServiceException for 5xx. The
 * Model-based methods pass a DelayedStreamable that writes the model, wrapped in a
 * DelayedInputStream, as the request body.
 */
package com.norlerio.platform.client;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.norlerio.http.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class Metabox {
    
    private static final Logger log = Logger.getLogger(Metabox.class);
    
    private String myUri;
    /**
     * Stays null when the one-argument constructor is used; getClient passes it on as it stands.
     */
    private Credentials myCredentials;
    
    public Metabox(String uri) {
        myUri = uri;
    }
    
    public Metabox(String uri, Credentials credentials) {
        myUri = uri;
        myCredentials = credentials;
    }

    public String getUri() {
        return myUri;
    }

    public Credentials getCredentials() {
        return myCredentials;
    }
    
    public Response applyChangesetRdfXml(InputStream changeset) 
    throws HttpException, IOException, ClientException, ServiceException {
        return applyChangesetRdfXml(myUri, changeset);
    }
    
    public Response applyVersionedChangesetRdfXml(InputStream changeset) 
    throws HttpException, IOException, ClientException, ServiceException {
        // Same POST as applyChangesetRdfXml, aimed at a sub-path: with a base of store/meta the
        // target is store/meta/changesets.
        return applyChangesetRdfXml(myUri + "/changesets", changeset);
    }
    
    /**
     * Shared by both raw changeset methods; the caller's stream becomes the request body and is
     * not closed here.
     */
    private Response applyChangesetRdfXml(String uri, InputStream changeset) 
    throws HttpException, IOException, ClientException, ServiceException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTing changeset rdf/xml to %s", uri));
        }
        HttpClient client = getClient();
        PostMethod post = new PostMethod(uri);
        post.setRequestEntity(new InputStreamRequestEntity(changeset));
        post.addRequestHeader("content-type", "application/vnd.norlerio.changeset+xml");
        post.addRequestHeader("accept", "*/*");
        // The status returned here is not used; buildResponseOrThrow reads it back from the
        // executed method.
        client.executeMethod(post);
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTed changeset rdf/xml to %s, building response", uri));
        }
        return buildResponseOrThrow(post);
    }
    
    public Response applyChangeset(final Model model) 
    throws HttpException, IOException, ClientException, ServiceException {
    	return applyChangeset(myUri, model);
    }
    
    public Response applyVersionedChangeset(final Model model) 
    throws HttpException, IOException, ClientException, ServiceException {
    	return applyChangeset(myUri + "/changesets", model);
    }
    
    private Response applyChangeset(String uri, final Model model) 
    throws HttpException, IOException, ClientException, ServiceException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTing changeset rdf/xml to %s", uri));
        }
        HttpClient client = getClient();
        // The anonymous DelayedStreamable captures the final model so DelayedInputStream can get
        // its bytes through write; Jena's Model.write(OutputStream) serialises as RDF/XML by
        // default.
        InputStream in = new DelayedInputStream(new DelayedStreamable() {
            public void write(OutputStream out) {
                model.write(out);
            }
        });
        PostMethod post = new PostMethod(uri);
        post.setRequestEntity(new InputStreamRequestEntity(in));
        // Same changeset media type as the raw stream variant, so a Model sent here must describe
        // a changeset to be accepted.
        post.addRequestHeader("content-type", "application/vnd.norlerio.changeset+xml");
        post.addRequestHeader("accept", "*/*");
        client.executeMethod(post);
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTed changeset rdf/xml to %s, building response", uri));
        }
        return buildResponseOrThrow(post);
    }
    
    public Response submitRdfXml(InputStream rdfXml) 
    throws HttpException, IOException, ClientException, ServiceException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTing rdf/xml to %s", myUri));
        }
        HttpClient client = getClient();
        PostMethod post = new PostMethod(myUri);
        post.setRequestEntity(new InputStreamRequestEntity(rdfXml));
        // Plain RDF/XML is posted to the base URI itself, unlike the changeset methods, which use
        // the changeset media type.
        post.addRequestHeader("content-type", "application/rdf+xml");
        post.addRequestHeader("accept", "*/*");
        client.executeMethod(post);
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTed rdf/xml to %s", myUri));
        }
        return buildResponseOrThrow(post);
    }
    
    public Response submitModel(final Model model) 
    throws HttpException, IOException, ClientException, ServiceException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTing rdf/xml to %s", myUri));
        }
        HttpClient client = getClient();
        InputStream in = new DelayedInputStream(new DelayedStreamable() {
            public void write(OutputStream out) {
                model.write(out);
            }
        });
        PostMethod post = new PostMethod(myUri);
        post.setRequestEntity(new InputStreamRequestEntity(in));
        post.addRequestHeader("content-type", "application/rdf+xml");
        post.addRequestHeader("accept", "*/*");
        client.executeMethod(post);
        if (log.isDebugEnabled()) {
            log.debug(String.format("POSTed rdf/xml to %s", myUri));
        }
        return buildResponseOrThrow(post);
    }

    /**
     * Delegates with a null media type, so the accept header falls back to application/rdf+xml;
     * the inner call logs the same GET message again.
     */
    public Response describe(String subject) 
    throws HttpException, IOException, ClientException, ServiceException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("GETting description of resource %s from %s", subject, myUri));
        }
        Response response = describe(subject, null);
        if (log.isDebugEnabled()) {
            log.debug("Done GETting resource description");
        }
        return response;
    }

    public Response describe(String subject, String mediaType) 
    throws HttpException, IOException, ClientException, ServiceException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("GETting description of resource %s from %s", subject, myUri));
        }
        try {
            // UTF-8 is always supported by the Java platform, so the catch below should not fire;
            // if it did, the raw subject would be used unencoded.
            subject = URLEncoder.encode(subject, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.warn("Could not urlencode subject uri", e);
        }
        // The subject travels as a query parameter; for example "a b#c" becomes "a+b%23c", giving
        // base?about=a+b%23c.
        String uri = myUri + "?about=" + subject;
        HttpClient client = getClient();
        GetMethod get = new GetMethod(uri);
        get.addRequestHeader("content-type", "application/x-www-form-urlencoded");
        // A null media type means RDF/XML is requested; any other value is sent as the accept
        // header unchanged.
        if (mediaType == null) {
            get.addRequestHeader("accept", "application/rdf+xml");
        } else {
            get.addRequestHeader("accept", mediaType);
        }
        client.executeMethod(get);
        if (log.isDebugEnabled()) {
            log.debug("Done GETting resource description");
        }
        return buildResponseOrThrow(get);
    }
    
    public InputStream describeAsStream(String subject, String mediaType) 
    throws HttpException, IOException, ClientException, ServiceException {
        Response response = describe(subject, mediaType);
        // Error statuses have already been thrown by describe, so this stream is the body of a
        // non-error reply.
        return response.getEntityBody();
    }

    public Model describeAsModel(String subject) 
    throws HttpException, IOException, ClientException, ServiceException {
        Response response = describe(subject);
        Model model = ModelFactory.createDefaultModel();
        // Parsed with an empty base URI and Jena's default language, RDF/XML, whatever media type
        // the server actually returned.
        model.read(response.getEntityBody(), "");
        return model;
    }

    /**
     * Returns true only for a 200 reply whose body parses to a non-empty model; a reply such as
     * 204 or a 3xx status, which describe passes through, ends in UndeterminedResultException.
     */
    public boolean hasDescription(String subject) 
    throws HttpException, IOException, UndeterminedResultException, ServiceException, ClientException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Checking for description of resource %s from %s", subject, myUri));
        }
        Response response = describe(subject);
        if (response.getStatus() == HttpStatus.SC_OK) {
            Model description = ModelFactory.createDefaultModel();
            description.read(response.getEntityBody(), "");
            return !description.isEmpty();
        } else if ((response.getStatus() >= 400) && (response.getStatus() <= 499)) {
            throw new ClientException("The service returned a client side error response", response);
        } else if ((response.getStatus() >= 500) && (response.getStatus() <= 599)) {
            throw new ServiceException("The service returned a service side error response", response);
        } else {
            throw new UndeterminedResultException(String.format("Unable to determine answer from HTTP Response.",
                    response.getStatus(), new String(response.getEntityBodyAsByteArray())));
        }
    }
    
    /**
     * Status and every header are copied, and the body is handed over as a stream rather than
     * read, so the caller consumes it.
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
    
    /**
     * Builds a response from the HttpMethod, throwing appropriate exceptions for 
     * server error responses.
     * @param method
     * @return response derived from the HttpMethod
     * @throws IOException
     * @throws ClientException
     * @throws ServiceException
     */
    private Response buildResponseOrThrow(HttpMethod method) throws IOException, ClientException, ServiceException {
        // The Response is built first so that either exception carries status, headers and body;
        // for example 404 gives ClientException, 503 gives ServiceException, and 204 or 302 is
        // returned as an ordinary response.
        Response response = buildResponse(method); 
        if ((method.getStatusCode() >= 400) && (method.getStatusCode() <= 499)) {
            throw new ClientException("The service returned a client side error response", response);
        } else if ((method.getStatusCode() >= 500) && (method.getStatusCode() <= 599)) {
            throw new ServiceException("The service returned a service side error response", response);
        } else {
            return response;
        }
    }

    private HttpClient getClient() {
        HttpClient client = new HttpClient();
        // AuthScope.ANY offers these credentials to any host, port and realm that challenges the
        // request.
        client.getState().setCredentials(AuthScope.ANY, myCredentials);
        return client;
    }
}
