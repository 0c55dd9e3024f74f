/*
 * Tests IndexManagerImpl against the local node with Item as the entity. Registering must build
 * the mapping from the annotations plus a dynamic template, and persist, find, search, count,
 * aggregate, remove and removeBulk are checked against what the node holds. Each test gets a fresh
 * items index, registered before it and unregistered after it, so documents never carry over
 * between tests. The last tests cover refusals: a null entity, classes without @Document or
 * without @Id, and a bulk item the server rejects.
 */
package com.pb.spectrum.platform.server.common.persistence.index;

import static com.pb.spectrum.platform.server.common.persistence.index.LocalIndexServer.matchAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.DynamicTemplate;
import com.pb.spectrum.api.persistence.index.Id;
import com.pb.spectrum.api.persistence.index.search.Aggregation;
import com.pb.spectrum.api.persistence.index.search.AggregationsSearch;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.Client;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.ClientException;
import com.pb.spectrum.platform.server.common.persistence.index.schema.SchemaException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IndexManagerImplTest {

    private static IndexManagerImpl indexManager;
    private static Client client;

    @BeforeAll
    static void loadContext() throws IOException {
        indexManager = LocalIndexServer.context().getBean(IndexManagerImpl.class);
        client = LocalIndexServer.context().getBean(Client.class);
    }

    @BeforeEach
    void registerIndex() {
        // Every test's index gets a template that maps any new string field to keyword; the
        // mapping test reads this template back.
        indexManager.registerIndex(Item.class, new DynamicTemplate("strings", null, "string", Map.of("type", "keyword")));
    }

    @AfterEach
    void unregisterIndex() {
        indexManager.unregisterIndex(Item.class);
    }

    @Test
    void registerIndexCreatesTheMappingOfTheAnnotations() throws IOException {
        // The mapping is read from the node's REST API, not through the manager.
        JsonNode mapping = LocalIndexServer.get("/items/_mapping").at("/items/mappings");

        // count is an int with no type given and is expected to map to long.
        assertEquals("long", mapping.at("/properties/count/type").asText());
        assertEquals("keyword", mapping.at("/properties/code/type").asText());
        // part is an object field, and the node leaves the type out of the mapping for objects, so
        // only its properties appear.
        assertTrue(mapping.at("/properties/part/type").isMissingNode());
        assertEquals("keyword", mapping.at("/properties/part/properties/name/type").asText());
        // nested is stated explicitly, so the type appears next to the element's properties.
        assertEquals("nested", mapping.at("/properties/parts/type").asText());
        assertEquals("keyword", mapping.at("/properties/parts/properties/name/type").asText());
        // extra, marked dynamic, carries dynamic true instead of fixed properties.
        assertEquals("true", mapping.at("/properties/extra/dynamic").asText());
        // The template is listed under its name with the body DynamicTemplate serializes, in which
        // the name itself is ignored by Jackson.
        assertEquals("keyword", mapping.at("/dynamic_templates/0/strings/mapping/type").asText());
        assertEquals("string", mapping.at("/dynamic_templates/0/strings/match_mapping_type").asText());
    }

    @Test
    void persistGeneratesAMissingIdAndFindReturnsWhatWasStored() {
        // A null id makes persist generate one and set it on item.
        Item item = new Item(null, 3);
        item.code = "c-3";
        item.parts = List.of(new Item.Part());
        item.parts.get(0).name = "bolt";

        indexManager.persist(item, true);

        assertNotNull(item.id);
        Item found = indexManager.find(Item.class, item.id);
        assertEquals(3, found.count);
        assertEquals("c-3", found.code);
        assertEquals("bolt", found.parts.get(0).name);
        // An id never stored gives null rather than an exception.
        assertNull(indexManager.find(Item.class, "unknown"));
    }

    @Test
    void persistListThenSearchPagesAndCountCounts() {
        indexManager.persistList(List.of(new Item("a", 1), new Item("b", 2), new Item("c", 3)), true);

        Search first = matchAll();
        // Size 1 returns one hit; from 1 with no size skips one of the three, leaving two.
        first.setSize(1L);
        assertEquals(1, indexManager.search(Item.class, first).size());
        Search rest = matchAll();
        rest.setFrom(1L);
        assertEquals(2, indexManager.search(Item.class, rest).size());
        // count accepts both a Search and a bare query, and each counts all three.
        assertEquals(3, indexManager.count(Item.class, matchAll()));
        assertEquals(3, indexManager.count(Item.class, QueryBuilder.builder().matchAll().build()));
    }

    @Test
    void removeIgnoresUnknownIdsAndRemoveBulkReturnsTheNumberDeleted() {
        indexManager.persistList(List.of(new Item("a", 1), new Item("b", 2), new Item("c", 3)), true);

        indexManager.remove(Item.class, "a", true);
        // Removing an unknown id does not throw; with a removed, removeBulk over all documents
        // finds b and c and returns 2.
        indexManager.remove(Item.class, "unknown", true);

        assertNull(indexManager.find(Item.class, "a"));
        assertEquals(2, indexManager.removeBulk(Item.class, matchAll(), true));
        assertEquals(0, indexManager.count(Item.class, matchAll()));
    }

    @Test
    void aggregateSetsTheResultOfEachAggregation() {
        // Counts 1, 5 and 3 give max 5 and min 1; each result is the node's aggregation object,
        // whose value field is read.
        indexManager.persistList(List.of(new Item("a", 1), new Item("b", 5), new Item("c", 3)), true);
        AggregationsSearch aggregations = new AggregationsSearch()
                .addAggregation("most", new Aggregation("max", "count"))
                .addAggregation("least", new Aggregation("min", "count"));

        indexManager.aggregate(Item.class, aggregations);

        assertEquals(5, aggregations.getAggs().get("most").getResult().get("value").asInt());
        assertEquals(1, aggregations.getAggs().get("least").getResult().get("value").asInt());
    }

    @Test
    void unregisterIndexDeletesTheIndex() {
        indexManager.unregisterIndex(Item.class);

        assertFalse(client.indexExists("items"));
    }

    @Test
    void refusesNullEntitiesAndTypesWithoutSchema() {
        // persist(null) is refused outright; find on a type never registered, registerIndex on a
        // class without @Document, and registerIndex on a @Document class lacking an @Id field
        // each give SchemaException.
        assertThrows(IllegalArgumentException.class, () -> indexManager.persist(null, true));
        assertThrows(SchemaException.class, () -> indexManager.find(String.class, "never-registered"));
        assertThrows(SchemaException.class, () -> indexManager.registerIndex(String.class));
        assertThrows(SchemaException.class, () -> indexManager.registerIndex(WithoutId.class));
    }

    @Test
    void aBulkItemThatTheServerRefusesThrowsClientExceptionNamingTheIndex() {
        // TextCount names the same index as Item, whose count field is long from the @BeforeEach
        // registration, so the server rejects the text value inside the bulk request.
        indexManager.registerIndex(TextCount.class);

        ClientException e = assertThrows(ClientException.class,
                () -> indexManager.persistList(List.of(new TextCount()), true));
        // The message must name the index in parentheses; the message itself is printed if the
        // assertion fails.
        assertTrue(e.getMessage().contains("(items)"), e.getMessage());
    }

    @Document(indexName = "without-id")
    static class WithoutId {
    }

    // Text into the long field "count" of the same index
    @Document(indexName = "items")
    public static class TextCount {
        @Id
        public String id = "t";
        public String count = "many";
    }
}
