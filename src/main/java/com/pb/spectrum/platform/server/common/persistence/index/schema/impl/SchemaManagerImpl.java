/*
 * Turns @Document classes into IndexType entries by reflection and creates the matching index with
 * a field mapping when it does not yet exist. setClient and start must run before registerType:
 * the client checks and creates indexes, and start fills the Java-class-to-index-type table that
 * findFields and getFieldType consult. registerType builds the IndexType through createType,
 * findIdField and findFields, caches it by class, and then builds MappingSettings from its fields.
 * Registered types are held only in an in-memory map.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema.impl;

import com.pb.spectrum.api.persistence.index.Document;
import com.pb.spectrum.api.persistence.index.DynamicTemplate;
import com.pb.spectrum.api.persistence.index.Id;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.Client;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index.MappingSettings;
import com.pb.spectrum.platform.server.common.persistence.index.schema.CompositeIndexFieldType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.DynamicIndexFieldType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.IndexField;
import com.pb.spectrum.platform.server.common.persistence.index.schema.IndexFieldType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.IndexType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.PrimitiveIndexFieldType;
import com.pb.spectrum.platform.server.common.persistence.index.schema.SchemaException;
import com.pb.spectrum.platform.server.common.persistence.index.schema.SchemaManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaManagerImpl implements SchemaManager {

  private static final Logger logger = LoggerFactory.getLogger(SchemaManagerImpl.class);

  private Client client;

  private Map<Class<?>, IndexType> indexTypes = new HashMap<Class<?>, IndexType>();

  /**
   * Lookups use the exact declared class: a field declared as Set gets "text", but one declared as
   * HashSet finds no entry and gets a null type.
   */
  private Map<Class<?>, PrimitiveIndexFieldType> typeNames = new HashMap<Class<?>, PrimitiveIndexFieldType>();

  public SchemaManagerImpl() {}

  public void setClient(Client client) {
    this.client = client;
  }

  /**
   * Without this call typeNames is empty, so every field whose annotation gives no type resolves
   * to null and is left out of the mapping.
   */
  public void start() {
    typeNames.put(String.class, new PrimitiveIndexFieldType("text"));
    // Both int and Integer map to long, and both float and Float map to double.
    typeNames.put(int.class, new PrimitiveIndexFieldType("long"));
    typeNames.put(Integer.class, new PrimitiveIndexFieldType("long"));
    typeNames.put(long.class, new PrimitiveIndexFieldType("long"));
    typeNames.put(Long.class, new PrimitiveIndexFieldType("long"));
    typeNames.put(float.class, new PrimitiveIndexFieldType("double"));
    typeNames.put(Float.class, new PrimitiveIndexFieldType("double"));
    typeNames.put(double.class, new PrimitiveIndexFieldType("double"));
    typeNames.put(Double.class, new PrimitiveIndexFieldType("double"));
    typeNames.put(boolean.class, new PrimitiveIndexFieldType("boolean"));
    typeNames.put(Boolean.class, new PrimitiveIndexFieldType("boolean"));
    typeNames.put(Date.class, new PrimitiveIndexFieldType("date"));
    typeNames.put(Set.class, new PrimitiveIndexFieldType("text"));
    typeNames.put(Object.class, new PrimitiveIndexFieldType("object"));
  }

  /**
   * Returns null for an unregistered class, whereas getIndexType throws.
   */
  public IndexType getType(Class<?> typeClass) {
    return indexTypes.get(typeClass);
  }

  @Override
  public IndexType getIndexType(Class<?> typeClass) {

    IndexType indexType = indexTypes.get(typeClass);
    if (indexType == null) {
      throw new SchemaException("indexType for class [" + typeClass + "] not found");
    }

    return indexType;
  }

  @Override
  public void registerType(Class<?> typeClass) {
    registerType(typeClass, new ArrayList<DynamicTemplate>());
  }

  @Override
  public void registerType(Class<?> typeClass, DynamicTemplate dynamicTemplate) {
    List<DynamicTemplate> templates = new ArrayList<DynamicTemplate>();
    templates.add(dynamicTemplate);
    registerType(typeClass, templates);
  }

  @Override
  public void registerType(Class<?> typeClass, List<DynamicTemplate> dynamicTemplates) {

    Document document = typeClass.getAnnotation(Document.class);
    if (document != null) {

      String indexName = document.indexName();

      int shards = document.shards();
      int replicas = document.replicas();

      IndexType indexType = createType(indexName, typeClass);
      // The class is cached before the index check, so it stays registered even if createIndex
      // then throws.
      this.indexTypes.put(typeClass, indexType);

      // The mapping is built only for a new index; if the index already exists, changes to the
      // annotated fields are not sent to it.
      if (!this.client.indexExists(indexName)) {

        logger.info("Creating index: " + indexName);
        MappingSettings mappings = new MappingSettings();

        mappings.setDynamic(document.dynamicMapping());
        dynamicTemplates.forEach(template -> mappings.addDynamicTemplate(template.getName(), template));

        // Fields whose type still resolves to null after getFieldType are left out of the mapping.
        indexType.getFields().forEach((name, field) -> {
          IndexFieldType fieldType = getFieldType(field);
          if (fieldType != null) {
            mappings.addField(name, fieldType);
          }
        });

        this.client.createIndex(indexName, shards, replicas, mappings);
      }
    } else {
      // Nothing is cached for a class without @Document.
      throw new SchemaException("Persistent type must be annotated with @Document: " + typeClass);
    }
  }

  @Override
  public void unregisterType(Class<?> typeClass) {

    // This deletes the whole index from the cluster, not just the class entry; unregistering an
    // unknown class only clears the maps.
    IndexType indexType = this.indexTypes.get(typeClass);
    if (indexType != null) {
      this.client.deleteIndex(indexType.getIndexName());
    }
    this.typeNames.remove(typeClass);
    this.indexTypes.remove(typeClass);
  }

  private IndexType createType(String indexName, Class<?> typeClass) {

    // The id is looked up first, so a class without @Id fails before any field is scanned.
    Field idField = findIdField(typeClass);
    if (idField == null) {
      throw new SchemaException("Registered types must have a single field annotated with @Id: " + typeClass);
    }

    Map<String, IndexField> fields = findFields(typeClass);

    return new IndexType(indexName, typeClass, idField, fields);
  }

  private Field findIdField(Class<?> typeClass) {
    if (typeClass.equals(Object.class)) {
      return null;
    }

    for (Field field : typeClass.getDeclaredFields()) {
      Id id = field.getAnnotation(Id.class);
      if (id != null) {
        return field;
      }
    }

    return findIdField(typeClass.getSuperclass());
  }

  private Map<String, IndexField> findFields(Class<?> typeClass) {

    // The null check stops the walk for types with no superclass, such as interfaces and
    // primitives.
    if (typeClass == null || typeClass.equals(Object.class)) {
      return new HashMap<String, IndexField>();
    }

    // superclass fields first, so subclass declarations override them by name
    Map<String, IndexField> fields = findFields(typeClass.getSuperclass());

    for (Field field : typeClass.getDeclaredFields()) {
      com.pb.spectrum.api.persistence.index.Field fieldAnnotation =
          field.getAnnotation(com.pb.spectrum.api.persistence.index.Field.class);
      if (fieldAnnotation != null) {

        // An empty name in the annotation falls back to the Java field name.
        String fieldName = !fieldAnnotation.name().isEmpty() ? fieldAnnotation.name() : field.getName();
        IndexFieldType indexFieldType = null;
        // A dynamic field ignores fieldClass and gets no children.
        boolean isDynamic = "dynamic".equals(fieldAnnotation.type());
        if (isDynamic) {
          indexFieldType = new DynamicIndexFieldType();
        } else {
          boolean isNested = "nested".equals(fieldAnnotation.type());
          boolean isObject = "object".equals(fieldAnnotation.type());
          boolean parseChildren = isNested || isObject;
          // A fieldClass of void means unset, so the declared Java type is used.
          Class<?> fieldClass =
              fieldAnnotation.fieldClass() != void.class ? fieldAnnotation.fieldClass() : field.getType();
          // Only nested and object recurse into the field's class. For example, type "object" on a
          // class with one @Field member gives a CompositeIndexFieldType with one child and nested
          // false. If that class has no @Field members, the empty result falls through to
          // PrimitiveIndexFieldType("object").
          Map<String, IndexField> childFields = parseChildren ? findFields(fieldClass) : Collections.emptyMap();
          if (childFields.isEmpty()) {
            if (fieldAnnotation.type() == null || fieldAnnotation.type().isEmpty()) {
              // This may be null when fieldClass has no entry; getFieldType retries later with the
              // declared type.
              indexFieldType = this.typeNames.get(fieldClass);
            } else {
              // Any other type string is used as given; for example, "keyword" becomes
              // PrimitiveIndexFieldType("keyword").
              indexFieldType = fieldAnnotation.type().isEmpty() ? null : new PrimitiveIndexFieldType(fieldAnnotation.type());
            }
          } else {
            // Children are copied from the map values, so their order follows HashMap iteration,
            // not declaration order.
            indexFieldType = new CompositeIndexFieldType(new ArrayList<>(childFields.values()), isNested);
          }
        }

        // A later put with the same name replaces the earlier one. So subclass fields override
        // superclass fields, and within one class the last duplicate in getDeclaredFields order
        // wins.
        fields.put(fieldName, new IndexField(fieldName, field, indexFieldType));
      }
    }
    return fields;
  }

  /**
   * Falls back to the declared Java type when no type was stored. For example, a Long field
   * annotated with an unmapped fieldClass stores null, then resolves here to "long". Returns null
   * if neither lookup matches.
   */
  private IndexFieldType getFieldType(IndexField indexField) {
    IndexFieldType type = indexField.getIndexFieldType();

    if (type == null) {
      type = this.typeNames.get(indexField.getField().getType());
    }

    return type;
  }

}
