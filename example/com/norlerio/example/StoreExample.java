/*
 * Runs each client operation once against the store named by the first argument and prints every
 * result. It builds a Store, with credentials when a user and password follow, and takes its
 * Metabox and SparqlService from it. It then submits two descriptions as RDF/XML, reads alice back
 * as Turtle, checks which resources have descriptions, applies a changeset that renames bob and
 * runs a SELECT, an ASK and a CONSTRUCT query. The queries come after the changeset, so they see
 * whatever the changeset left.
 */
package com.norlerio.example;

import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.norlerio.platform.client.Metabox;
import com.norlerio.platform.client.SparqlService;
import com.norlerio.platform.client.Store;
import com.norlerio.platform.client.Version;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * Uses each job of the library against a store. Arguments: STORE_URI [USER PASSWORD].
 */
public class StoreExample {

    private static final String EX = "http://example.org/";

    public static void main(String[] args) throws Exception {
        System.out.println("Client: " + Version.identifier);
        // Credentials are used only with three or more arguments; with exactly two, the second
        // argument is ignored and the store is opened without credentials.
        Store store = args.length > 2
                ? new Store(args[0], new UsernamePasswordCredentials(args[1], args[2]))
                : new Store(args[0]);
        Metabox metabox = store.getMetabox();
        SparqlService sparql = store.getSparqlService();

        // Alice gets two statements, a name and a knows link to bob, while bob gets only a name,
        // so the Turtle description of alice holds those two statements.
        String rdfXml = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:ex='" + EX + "'>"
                + "<rdf:Description rdf:about='" + EX + "alice'><ex:name>Alice</ex:name><ex:knows rdf:resource='" + EX + "bob'/></rdf:Description>"
                + "<rdf:Description rdf:about='" + EX + "bob'><ex:name>Bob</ex:name></rdf:Description>"
                + "</rdf:RDF>";
        System.out.println("submitRdfXml: " + metabox.submitRdfXml(
                new ByteArrayInputStream(rdfXml.getBytes(StandardCharsets.UTF_8))).getStatus());

        System.out.println("describe alice as Turtle:");
        System.out.println(new String(metabox.describeAsStream(EX + "alice", "text/turtle").readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("hasDescription alice: " + metabox.hasDescription(EX + "alice"));
        // Carol is never submitted, so this checks the answer for a resource that has no
        // statements.
        System.out.println("hasDescription carol: " + metabox.hasDescription(EX + "carol"));

        // A changeset that renames Bob to Robert.
        Model changeset = ModelFactory.createDefaultModel();
        String cs = "http://purl.org/vocab/changeset/schema#";
        // The changeset is a blank node typed cs:ChangeSet, and each part hangs a reified
        // statement about bob's ex:name under cs:removal or cs:addition.
        Resource change = changeset.createResource().addProperty(RDF.type, changeset.createResource(cs + "ChangeSet"));
        String[][] parts = { { "removal", "Bob" }, { "addition", "Robert" } };
        for (String[] part : parts) {
            change.addProperty(changeset.createProperty(cs, part[0]), changeset.createResource()
                    .addProperty(RDF.type, RDF.Statement).addProperty(RDF.subject, changeset.createResource(EX + "bob"))
                    .addProperty(RDF.predicate, changeset.createResource(EX + "name")).addProperty(RDF.object, part[1]));
        }
        System.out.println("applyChangeset: " + metabox.applyChangeset(changeset).getStatus());

        System.out.println("SELECT names:");
        // ORDER BY ?name sorts the rows by name, so with the rename applied the rows come as
        // Alice, then Robert.
        ResultSetFormatter.out(System.out, sparql.select("SELECT ?s ?name WHERE { ?s <" + EX + "name> ?name } ORDER BY ?name"));
        System.out.println("ASK does alice know bob: "
                + sparql.ask("ASK { <" + EX + "alice> <" + EX + "knows> <" + EX + "bob> }"));
        System.out.println("CONSTRUCT who is known:");
        // The CONSTRUCT turns each knows link around, so alice knows bob comes out as bob knownBy
        // alice, written as N-Triples.
        sparql.graph("CONSTRUCT { ?o <" + EX + "knownBy> ?s } WHERE { ?s <" + EX + "knows> ?o }").write(System.out, "N-TRIPLE");
    }
}
