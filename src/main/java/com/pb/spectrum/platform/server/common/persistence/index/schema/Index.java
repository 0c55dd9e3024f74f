/*
 * Holds an index name and its index types; it has no accessors.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema;

import java.util.List;

public class Index {
  private String name;
  private List<IndexType> indexTypes;
}
