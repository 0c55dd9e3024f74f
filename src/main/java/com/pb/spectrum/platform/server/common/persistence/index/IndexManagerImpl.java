/*
 * Maps each entity class to an index name through the schema manager and hands the actual read,
 * write, delete, count or aggregation to the client under that name. Both collaborators arrive
 * through setters and must be set before any other call; otherwise the first dereference throws
 * NullPointerException. Before storing, persist and persistList fill a null String id with a
 * random UUID and write it back into the entity, so the caller's object carries the id it was
 * stored under. Registration calls go only to the schema manager and never touch the client.
 */
package com.pb.spectrum.platform.server.common.persistence.index;

import com.pb.spectrum.api.persistence.index.DynamicTemplate;
import com.pb.spectrum.api.persistence.index.IndexException;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.AggregationsSearch;
import com.pb.spectrum.api.persistence.index.search.Query;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.Client;
import com.pb.spectrum.platform.server.common.persistence.index.schema.IndexType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.SchemaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexManagerImpl implements IndexManager {

    private static final Logger logger = LoggerFactory.getLogger(IndexManagerImpl.class);

    /**
     * Resolves a class to its IndexType, which supplies both the index name and the reflective id
     * field.
     */
    private SchemaManager schemaManager;
    private Client client;

    public void setSchemaManager(SchemaManager schemaManager) {
        this.schemaManager = schemaManager;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    public <T> void persist(T entity, boolean synchronous) {

        // Checked first because entity.getClass() below would otherwise fail with a bare
        // NullPointerException.
        if(entity == null) {
            throw new IllegalArgumentException("entity cannot be null");
        }

        logger.debug("Persisting entity: {} - {}", entity, synchronous);

        try {
            IndexType indexType = schemaManager.getIndexType(entity.getClass());
            String indexName = indexType.getIndexName();

            // String ids are generated when missing
            Object id = indexType.getIdField().get(entity);
            // A null id of any type other than String is left null and passed to the client as is.
            if(id == null) {
                // Exact type match, so a null id field declared as Object or CharSequence is not
                // filled.
                if(indexType.getIdField().getType() == String.class) {
                    id = UUID.randomUUID().toString();
                    // Written back before the client call, so the stored document and the caller's
                    // object share the generated id. A get or set that is not allowed throws
                    // IllegalAccessException, which is wrapped as IndexException below.
                    indexType.getIdField().set(entity, id);
                }
            }

            client.persist(indexName, id, entity, synchronous);
        }
        catch (IllegalAccessException e) {
            throw new IndexException(e);
        }
    }

    /**
     * Builds three parallel lists in which position i of indexNames and ids belongs to entity i,
     * so one client call can hold mixed entity classes. A null list fails in the ArrayList copy
     * and a null element fails at getClass. An empty list still reaches the client, with three
     * empty lists.
     */
    public <T> void persistList(List<T> entities, boolean synchronous) {
        // The copy gives the client a List<Object> holding the same entity references, so
        // generated ids are visible in the caller's objects.
        List<Object> localEntities = new ArrayList<>(entities);
        List<String> indexNames = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        try {
            for (Object entity : localEntities) {
                IndexType indexType = schemaManager.getIndexType(entity.getClass());
                String indexName = indexType.getIndexName();
                indexNames.add(indexName);
                Object id = indexType.getIdField().get(entity);
                if (id == null) {
                    if (indexType.getIdField().getType() == String.class) {
                        id = UUID.randomUUID().toString();
                        indexType.getIdField().set(entity, id);
                    }
                }
                ids.add(id);
            }
            // Sent only after every entity has been resolved, so an IllegalAccessException on any
            // element means none is sent.
            client.persist(indexNames, ids, localEntities, synchronous);
        }
        catch  (IllegalAccessException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public <T> void remove(Class<T> entityClass, Object key, boolean synchronous) {
        logger.debug("Removing entity: {} - {} - {}", entityClass, key, synchronous);
        IndexType indexType = schemaManager.getIndexType(entityClass);
        String indexName = indexType.getIndexName();

        // The key goes to the client unchecked. A null key or a mismatched key type is for the
        // client to handle.
        client.delete(indexName, key, synchronous);
    }

    @Override
    public <T> int removeBulk(Class<T> entityClass, Search search, boolean refreshIndex) {
        logger.debug("Bulk removing entity: {} - {} - {}",
                entityClass, search, refreshIndex);
        IndexType indexType = schemaManager.getIndexType(entityClass);
        String indexName = indexType.getIndexName();

        // Returns whatever count the client reports for the deleted documents matching the search.
        return client.delete(indexName, search, refreshIndex);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object key) {
        logger.debug("Finding entity: {} - {}", entityClass, key);
        IndexType indexType = schemaManager.getIndexType(entityClass);
        String indexName = indexType.getIndexName();
        // The result is whatever the client returns for that key in the class's index.
        return client.find(indexName, key, entityClass);
    }

    public <T> List<T> search(Class<T> entityClass, Search search) {
        logger.debug("Searching for entities: {} - {}", entityClass, search);
        IndexType indexType = schemaManager.getIndexType(entityClass);
        String indexName = indexType.getIndexName();
        return client.search(indexName, search, entityClass);
    }

    /**
     * Two count overloads: this one takes a full Search, the next a bare Query, and both resolve
     * the index the same way.
     */
    public long count(Class<?> entityClass, Search search) {
        logger.debug("Searching for entities: {} - {}", entityClass, search);
        IndexType indexType = schemaManager.getIndexType(entityClass);
        String indexName = indexType.getIndexName();
        return client.count(indexName, search);
    }

    public long count(Class<?> entityClass, Query query) {
        logger.debug("Count entities: {} - {}", entityClass, query);
        IndexType indexType = schemaManager.getIndexType(entityClass);
        String indexName = indexType.getIndexName();
        return client.count(indexName, query);
    }

    @Override
    public void registerIndex(Class<?> indexType) {
        logger.debug("Registering index type: {}", indexType);
        schemaManager.registerType(indexType);
    }

    /**
     * Overloads pass one or several dynamic templates through to the schema manager with the
     * class.
     */
    public void registerIndex(Class<?> indexType, DynamicTemplate dynamicTemplate) {
        logger.debug("Registering index type: {}", indexType);
        schemaManager.registerType(indexType, dynamicTemplate);
    }

    public void registerIndex(Class<?> indexType, List<DynamicTemplate> dynamicTemplates) {
        logger.debug("Registering index type: {}", indexType);
        schemaManager.registerType(indexType, dynamicTemplates);
    }

    public void unregisterIndex(Class<?> indexType) {
        logger.debug("Unregistering index type: {}", indexType);
        schemaManager.unregisterType(indexType);
    }

    /**
     * Unlike the other operations, this returns nothing and logs nothing. Any outcome lies in what
     * the client does with the aggregations object.
     */
    public void aggregate(Class<?> entityClass, AggregationsSearch aggregations) {
        IndexType indexType = schemaManager.getIndexType(entityClass);
        String indexName = indexType.getIndexName();
        client.aggregate(indexName, aggregations);
    }
}
