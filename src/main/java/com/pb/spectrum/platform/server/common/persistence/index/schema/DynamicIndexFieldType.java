/*
 * Marks a field whose mapping is dynamic; the flag is true unless the boolean constructor sets it.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema;

public class DynamicIndexFieldType extends IndexFieldType {
  private boolean dynamic = true;


  public DynamicIndexFieldType() {}

  public DynamicIndexFieldType(boolean dynamic) {
    this.dynamic = dynamic;
  }

  /**
   * @return the dynamic
   */
  public boolean getDynamic() {
    return dynamic;
  }

}
