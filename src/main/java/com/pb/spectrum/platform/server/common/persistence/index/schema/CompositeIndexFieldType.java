/*
 * Field type for an object or nested field that holds its child IndexFields. getFields returns the
 * list given to the constructor rather than the inherited one, and nested defaults to false.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema;

import java.util.ArrayList;
import java.util.List;

public class CompositeIndexFieldType extends IndexFieldType {

  private List<IndexField> fields = new ArrayList<>();
  private boolean nested;

  public CompositeIndexFieldType(List<IndexField> fields) {
    this.fields = fields;
  }

  public CompositeIndexFieldType(List<IndexField> fields, boolean isNested) {
    this.fields = fields;
    this.nested = isNested;
  }

  @Override
  public List<IndexField> getFields() {
    return fields;
  }

  public boolean isNested() {
    return nested;
  }

}
