/*
 * Index field type given by one type name string, such as "keyword", held as given.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema;

public class PrimitiveIndexFieldType extends IndexFieldType {

  private String typeName;

  public PrimitiveIndexFieldType(String typeName) {
    this.typeName = typeName;
  }

  /**
   * @return the index type, e.g. "keyword"
   */
  public String getTypeName() {
    return typeName;
  }

}
