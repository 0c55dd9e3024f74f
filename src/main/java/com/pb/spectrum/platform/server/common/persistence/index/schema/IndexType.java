/*
 * Describes how one class is stored: its index name, the class itself, its id field, and its
 * indexed fields keyed by indexed name.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema;

import java.lang.reflect.Field;
import java.util.Map;

public class IndexType {

  private String indexName;

  private Class<?> typeClass;
  private Field idField;
  private Map<String, IndexField> fields;

  public IndexType(String indexName, Class<?> typeClass, Field idField, Map<String, IndexField> fields) {
    this.indexName = indexName;
    this.typeClass = typeClass;
    this.idField = idField;
    // idField must be non-null. It and every field's Field are made accessible here, so private
    // values can be read or written by reflection later without setup on each call.
    if (!idField.isAccessible()) {
      idField.setAccessible(true);
    }
    this.fields = fields;
    this.fields.values().stream().filter(f -> !f.getField().isAccessible())
               .forEach(field -> field.getField().setAccessible(true));
  }

  public String getIndexName() {
    return this.indexName;
  }

  public Class<?> getTypeClass() {
    return typeClass;
  }

  public Field getIdField() {
    return idField;
  }

  public Map<String, IndexField> getFields() {
    return fields;
  }
}
