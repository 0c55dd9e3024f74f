/*
 * Base class for field types; subclasses inherit a mutable child-field list, empty by default and
 * grown with addField.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema;

import java.util.ArrayList;
import java.util.List;

public abstract class IndexFieldType {

  private List<IndexField> fields = new ArrayList<>();

  public List<IndexField> getFields() {
    return fields;
  }

  public void addField(IndexField field) {
    fields.add(field);
  }

}
