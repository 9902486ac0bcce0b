/*
 * Tests each Store operation against a fresh StandInStore, which is started on a free loopback
 * port before every test and stopped after it, so no test sees statements from another. The
 * helpers submit alice's description, read a subject's ex:name back through describeAsModel and
 * build changesets as models or as RDF/XML streams. Query tests check the answers of select, ask
 * and graph. Further tests check that malformed queries fail with the server already stopped, and
 * that refused requests raise ClientException with the 400 or 401 reply attached.
 */
package com.norlerio.platform.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.norlerio.stubs.StandInStore;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the client, through Store, against the stand-in store.
 */
public class StoreTest {

    private static final String EX = "http://example.org/";
    /**
     * Alice has exactly two statements, a name and a knows link to bob, and bob gets no statements
     * of his own, which the size checks and the hasDescription test rely on.
     */
    private static final String ALICE = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:ex='"
            + EX + "'><rdf:Description rdf:about='" + EX + "alice'><ex:name>Alice</ex:name>"
            + "<ex:knows rdf:resource='" + EX + "bob'/></rdf:Description></rdf:RDF>";

    private HttpServer myServer;
    private Store myStore;

    @Before
    public void startStore() throws Exception {
        // Port 0 takes any free port and null turns authentication off, so the store URI is built
        // from the port the server actually bound.
        myServer = StandInStore.start(0, null);
        myStore = new Store("http://localhost:" + myServer.getAddress().getPort() + "/store");
    }

    @After
    public void stopStore() {
        myServer.stop(0);
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private void submitAlice() throws Exception {
        assertEquals(200, myStore.getMetabox().submitRdfXml(stream(ALICE)).getStatus());
    }

    /**
     * getRequiredProperty throws when the description has no ex:name, so a missing name fails the
     * test instead of yielding null.
     */
    private String name(String subject) throws Exception {
        Model description = myStore.getMetabox().describeAsModel(EX + subject);
        return description.getRequiredProperty(description.createResource(EX + subject),
                description.createProperty(EX, "name")).getString();
    }

    @Test
    public void submitRdfXmlAddsItsStatements() throws Exception {
        submitAlice();
        assertEquals("Alice", name("alice"));
    }

    @Test
    public void submitModelAddsItsStatements() throws Exception {
        Model model = ModelFactory.createDefaultModel();
        model.createResource(EX + "bob").addProperty(model.createProperty(EX, "name"), "Bob");
        assertEquals(200, myStore.getMetabox().submitModel(model).getStatus());
        assertEquals("Bob", name("bob"));
    }

    /** A changeset that replaces alice's name. */
    private static Model rename(String from, String to) {
        Model changeset = ModelFactory.createDefaultModel();
        String cs = StandInStore.CHANGESET;
        Resource change = changeset.createResource().addProperty(RDF.type, changeset.createResource(cs + "ChangeSet"));
        String[][] parts = { { "removal", from }, { "addition", to } };
        for (String[] part : parts) {
            change.addProperty(changeset.createProperty(cs, part[0]), changeset.createResource()
                    .addProperty(RDF.subject, changeset.createResource(EX + "alice"))
                    .addProperty(RDF.predicate, changeset.createResource(EX + "name"))
                    .addProperty(RDF.object, part[1]));
        }
        return changeset;
    }

    /**
     * Model.write with no language given writes RDF/XML, which is the form the RdfXml variants of
     * applying a changeset take.
     */
    private static InputStream asStream(Model model) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void changesetsApplyPlainAndVersionedFromStreamAndModel() throws Exception {
        submitAlice();
        Metabox metabox = myStore.getMetabox();
        // Each step renames from the name the previous step left (Alice to Ann to Anna to Annie
        // and back to Alice), so any step that did not apply leaves the old name and the next
        // assertion fails.
        metabox.applyChangesetRdfXml(asStream(rename("Alice", "Ann")));
        assertEquals("Ann", name("alice"));
        metabox.applyVersionedChangesetRdfXml(asStream(rename("Ann", "Anna")));
        assertEquals("Anna", name("alice"));
        metabox.applyChangeset(rename("Anna", "Annie"));
        assertEquals("Annie", name("alice"));
        metabox.applyVersionedChangeset(rename("Annie", "Alice"));
        assertEquals("Alice", name("alice"));
        // Two statements means each removal really took the old name out instead of leaving it
        // beside the new one.
        assertEquals(2, metabox.describeAsModel(EX + "alice").size());
    }

    @Test
    public void describeAnswersRdfXmlByDefaultAndTurtleOnRequest() throws Exception {
        submitAlice();
        Model rdfXml = ModelFactory.createDefaultModel();
        // describe with no content type is read as RDF/XML here, while the second request asks for
        // Turtle explicitly.
        rdfXml.read(myStore.getMetabox().describe(EX + "alice").getEntityBody(), "", "RDF/XML");
        Model turtle = ModelFactory.createDefaultModel();
        turtle.read(myStore.getMetabox().describeAsStream(EX + "alice", "text/turtle"), "", "TURTLE");
        assertEquals(2, rdfXml.size());
        // isIsomorphicWith compares whole graphs, so both formats must carry the same two
        // statements.
        assertTrue(rdfXml.isIsomorphicWith(turtle));
    }

    @Test
    public void hasDescriptionOnlyForAKnownResource() throws Exception {
        submitAlice();
        assertTrue(myStore.getMetabox().hasDescription(EX + "alice"));
        // Bob occurs only as the object of alice's knows link, and the test expects that to count
        // as no description.
        assertFalse(myStore.getMetabox().hasDescription(EX + "bob"));
    }

    @Test
    public void selectAskAndGraphAnswerFromTheStore() throws Exception {
        submitAlice();
        SparqlService sparql = myStore.getSparqlService();
        // Only alice has a name, so exactly one row is expected.
        ResultSet names = sparql.select("SELECT ?name WHERE { ?s <" + EX + "name> ?name }");
        assertEquals("Alice", names.next().getLiteral("name").getString());
        assertFalse(names.hasNext());
        assertTrue(sparql.ask("ASK { <" + EX + "alice> <" + EX + "knows> <" + EX + "bob> }"));
        // The knows link is directed, so the reversed ASK must be false.
        assertFalse(sparql.ask("ASK { <" + EX + "bob> <" + EX + "knows> <" + EX + "alice> }"));
        Model known = sparql.graph("CONSTRUCT { ?o <" + EX + "knownBy> ?s } WHERE { ?s <" + EX + "knows> ?o }");
        assertTrue(known.contains(known.createResource(EX + "bob"), known.createProperty(EX, "knownBy"),
                known.createResource(EX + "alice")));
        // There is one knows statement, so the CONSTRUCT yields exactly one triple.
        assertEquals(1, known.size());
    }

    @Test
    public void badQueriesFailBeforeAnyRequest() throws Exception {
        // The server is stopped first, so a query that reached the network would fail some other
        // way; each call must fail from parsing or from the query-form check alone.
        myServer.stop(0);
        SparqlService sparql = myStore.getSparqlService();
        try { sparql.select("SELECT WHERE {"); fail(); } catch (ParseException e) { }
        // A syntax error must raise ParseException, while a well-formed query of the wrong form
        // (ASK given to select) must raise InvalidQueryFormException; fail() throws an
        // AssertionError, which these catch blocks do not catch.
        try { sparql.select("ASK {}"); fail(); } catch (InvalidQueryFormException e) { }
        try { sparql.ask("ASK {"); fail(); } catch (ParseException e) { }
        try { sparql.ask("SELECT * {}"); fail(); } catch (InvalidQueryFormException e) { }
        try { sparql.graph("CONSTRUCT {"); fail(); } catch (ParseException e) { }
        try { sparql.graph("SELECT * {}"); fail(); } catch (InvalidQueryFormException e) { }
    }

    @Test
    public void aClientErrorCarriesTheReply() throws Exception {
        try {
            myStore.getMetabox().submitRdfXml(stream("<rdf:RDF"));
            fail("malformed RDF/XML accepted");
        } catch (ClientException e) {
            assertEquals(400, e.getResponse().getStatus());
            assertTrue(new String(e.getResponse().getEntityBodyAsByteArray(), StandardCharsets.UTF_8).length() > 0);
        }
    }

    @Test
    public void sparqlQueriesCarryTheStoresCredentials() throws Exception {
        // With "user:secret", every request to this second server must carry those credentials by
        // Basic authentication.
        HttpServer secured = StandInStore.start(0, "user:secret");
        String uri = "http://localhost:" + secured.getAddress().getPort() + "/store";
        try {
            String query = "ASK { ?s ?p ?o }";
            // The store is empty, so ASK over any triple is false, and getting false at all shows
            // the credentials were accepted.
            assertFalse(new Store(uri, new UsernamePasswordCredentials("user", "secret")).getSparqlService().ask(query));
            try {
                new Store(uri, new UsernamePasswordCredentials("user", "wrong")).getSparqlService().ask(query);
                fail("wrong credentials accepted");
            } catch (ClientException e) {
                // The wrong password is refused with 401, which must arrive as a ClientException
                // carrying that reply.
                assertEquals(401, e.getResponse().getStatus());
            }
        } finally {
            // The finally block stops this second server even when an assertion fails, since the
            // @After method stops only myServer.
            secured.stop(0);
        }
    }
}
