/*
 * Links the name a field is indexed under to its reflective Field and its IndexFieldType. The name
 * can differ from the Java field name, and the type may be null when no mapping was resolved.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema;

import java.lang.reflect.Field;

public class IndexField {

  private Field field;
  private IndexFieldType indexFieldType;
  private String fieldName;

  public IndexField(String fieldName, Field field, IndexFieldType indexFieldType) {
    this.fieldName = fieldName;
    this.field = field;
    this.indexFieldType = indexFieldType;
  }

  public String getFieldName() {
    return this.fieldName;
  }

  /**
   * @return the field
   */
  public Field getField() {
    return field;
  }

  public IndexFieldType getIndexFieldType() {
    return this.indexFieldType;
  }

}
