/*
 * Exercises the index Client directly against the local node from LocalIndexServer's Spring
 * context. It covers creating, finding and deleting templates, rolling over a write alias, adding
 * a field to an existing mapping, and turning an error response into a ClientResponseException.
 * The client is loaded once per class and shared by every test. Each test uses its own index or
 * template name, since this class never deletes the indices it creates.
 */
package com.pb.spectrum.platform.server.common.persistence.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.Client;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.ClientResponseException;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.MappingSettings;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.RolloverSettings;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.TemplateSettings;
import com.pb.spectrum.platform.server.common.persistence.index.schema.PrimitiveIndexFieldType;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientTest {

    private static Client client;

    @BeforeAll
    static void loadContext() throws IOException {
        client = LocalIndexServer.context().getBean(Client.class);
    }

    @Test
    void createsFindsAndDeletesTemplates() {
        TemplateSettings template = new TemplateSettings(1, 0);
        template.setIndexPatterns("templated-*");

        // Existence is checked both after creation and after deletion, so a failed create and a
        // failed delete each break the test.
        client.createTemplate("templated", template);
        assertTrue(client.templateExists("templated"));
        client.deleteTemplate("templated");
        assertFalse(client.templateExists("templated"));
    }

    @Test
    void rollsOverTheWriteAliasOnceAConditionIsMet() {
        // A limit of one document: an empty index does not meet it, and a single persisted
        // document does.
        RolloverSettings oneDocument = new RolloverSettings().setMaxDocs(1L);
        // The third argument makes logs the write alias of this first index, so rollover has an
        // alias to act on; the -000001 suffix lets the server name the next index -000002, which
        // the last assertion checks.
        client.createIndex("logs-000001", "logs", true);

        assertFalse(client.rollover("logs", oneDocument));
        // Persisting through the alias writes into logs-000001, bringing it to the one-document
        // limit.
        client.persist("logs", "1", Map.of("message", "hello"), true);
        assertTrue(client.rollover("logs", oneDocument));
        assertTrue(client.indexExists("logs-000002"));
    }

    @Test
    void updateMappingAddsAField() throws IOException {
        client.createIndex("mapped", 1, 0);
        MappingSettings mappings = new MappingSettings();
        // The keyword passed to PrimitiveIndexFieldType is what the mapping read back below must
        // report as the field's type.
        mappings.addField("added", new PrimitiveIndexFieldType("keyword"));

        client.updateMapping("mapped", mappings);

        // The mapping is read straight from the node over REST rather than through Client, so the
        // check does not rest on the code under test.
        assertEquals("keyword", LocalIndexServer.get("/mapped/_mapping")
                .at("/mapped/mappings/properties/added/type").asText());
    }

    @Test
    void anErrorResponseBecomesAClientResponseExceptionWithTheError() {
        client.createIndex("twice", 1, 0);

        // A second create of the same index name is refused by the server with 400, and the parsed
        // error type of that body must be reachable through the exception's response.
        ClientResponseException e = assertThrows(ClientResponseException.class, () -> client.createIndex("twice", 1, 0));
        assertEquals(400, e.getResponse().getStatus());
        assertEquals("resource_already_exists_exception", e.getResponse().getError().getType());
    }
}
