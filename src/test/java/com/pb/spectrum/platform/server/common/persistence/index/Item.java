/*
 * Annotated entity whose mapping IndexManagerImplTest checks and which IndexPersistentCacheTest
 * caches; the no-argument constructor leaves every field at its default.
 */
package com.pb.spectrum.platform.server.common.persistence.index;

import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.Field;
import com.pb.spectrum.api.persistence.index.Id;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The tests' entity: one field of each kind that the annotations map
 */
@Document(indexName = "items")
public class Item implements Serializable {
    @Id
    public String id;
    /**
     * No type is given, so it is taken from int; the tests read it back as long.
     */
    @Field
    public int count;
    @Field(type = "keyword")
    public String code;
    /**
     * object and nested both use Part as the element class, but only nested gets an explicit type
     * in the mapping.
     */
    @Field(type = "object", fieldClass = Part.class)
    public Part part;
    @Field(type = "nested", fieldClass = Part.class)
    public List<Part> parts;
    /**
     * Marked dynamic, so the node maps the map's keys as they arrive instead of from fixed
     * properties.
     */
    @Field(type = "dynamic")
    public Map<String, Object> extra;

    public Item() {
    }

    public Item(String id, int count) {
        this.id = id;
        this.count = count;
    }

    public static class Part implements Serializable {
        @Field(type = "keyword")
        public String name;
    }
}
