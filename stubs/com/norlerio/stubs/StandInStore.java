/*
 * A stand-in for the hosted store service, for the example and the tests: one store held in one
 * in-memory Jena model, served on loopback with the JDK's HTTP server. Not the real service.
 */
package com.norlerio.stubs;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves {store}/meta, {store}/meta/changesets and {store}/services/sparql for the store at
 * http://localhost:PORT/store. Arguments: PORT [user:password].
 */
public class StandInStore {

    public static final String CHANGESET = "http://purl.org/vocab/changeset/schema#";

    private Model myModel = ModelFactory.createDefaultModel();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Stand-in store at http://localhost:" + server.getAddress().getPort() + "/store");
    }

    /**
     * Starts an empty store on the port (0 for any free one); with "user:password" every request
     * must carry those credentials by HTTP Basic authentication.
     */
    public static HttpServer start(int port, String userPassword) throws IOException {
        final StandInStore store = new StandInStore();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpContext context = server.createContext("/store/", exchange -> store.handle(exchange));
        if (userPassword != null) {
            context.setAuthenticator(new BasicAuthenticator("store") {
                public boolean checkCredentials(String user, String password) {
                    return userPassword.equals(user + ":" + password);
                }
            });
        }
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("content-type"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String answerType;
        try {
            if (path.equals("/store/services/sparql") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answerType = query(param(body, "query"), out);
            } else if (path.equals("/store/meta") && exchange.getRequestMethod().equals("GET")) {
                String accept = String.valueOf(exchange.getRequestHeaders().getFirst("accept"));
                answerType = accept.contains("text/turtle") ? "text/turtle" : "application/rdf+xml";
                Model description = ModelFactory.createDefaultModel();
                Resource about = myModel.createResource(param(exchange.getRequestURI().getRawQuery(), "about"));
                description.add(myModel.listStatements(about, null, (Resource) null));
                description.write(out, answerType.equals("text/turtle") ? "TURTLE" : "RDF/XML");
            } else if (path.matches("/store/meta(/changesets)?") && exchange.getRequestMethod().equals("POST")) {
                Model input = ModelFactory.createDefaultModel();
                input.read(exchange.getRequestBody(), "");
                if (type.startsWith("application/vnd.norlerio.changeset+xml")) {
                    myModel.remove(statements(input, "removal"));
                    myModel.add(statements(input, "addition"));
                } else if (type.startsWith("application/rdf+xml")) {
                    myModel.add(input);
                } else {
                    throw new IllegalArgumentException("Unsupported content type " + type);
                }
                answerType = "text/plain";
                out.write("Done\n".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, answerType, out.toByteArray());
    }

    /**
     * Runs a query on the store: results XML for SELECT and ASK, RDF/XML for a graph.
     * @return the content type written
     */
    private String query(String text, OutputStream out) {
        Query query = QueryFactory.create(text);
        QueryExecution execution = QueryExecutionFactory.create(query, myModel);
        try {
            if (query.isSelectType()) {
                ResultSetFormatter.outputAsXML(out, execution.execSelect());
            } else if (query.isAskType()) {
                ResultSetFormatter.outputAsXML(out, execution.execAsk());
            } else {
                Model graph = query.isConstructType() ? execution.execConstruct() : execution.execDescribe();
                graph.write(out, "RDF/XML");
                return "application/rdf+xml";
            }
            return "application/sparql-results+xml";
        } finally {
            execution.close();
        }
    }

    /**
     * The statements that the changesets in the input reify as cs:removal or cs:addition.
     */
    private List<Statement> statements(Model input, String kind) {
        List<Statement> found = new ArrayList<Statement>();
        for (Statement link : input.listStatements(null, input.createProperty(CHANGESET, kind), (Resource) null).toList()) {
            Resource reified = link.getResource();
            Property predicate = myModel.createProperty(reified.getProperty(RDF.predicate).getResource().getURI());
            found.add(myModel.createStatement(reified.getProperty(RDF.subject).getResource(), predicate,
                    reified.getProperty(RDF.object).getObject()));
        }
        return found;
    }

    /**
     * The decoded value of a name in a form-encoded string, or an error when it is missing.
     */
    private static String param(String form, String name) {
        for (String pair : String.valueOf(form).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("Missing parameter " + name);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("content-type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
