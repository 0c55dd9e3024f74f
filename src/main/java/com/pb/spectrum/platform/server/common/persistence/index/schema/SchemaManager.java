/*
 * Registers persistent classes with the index, optionally with dynamic templates, looks up each
 * class's IndexType, and unregisters classes.
 */
package com.pb.spectrum.platform.server.common.persistence.index.schema;

import com.pb.spectrum.api.persistence.index.DynamicTemplate;

import java.util.List;

public interface SchemaManager {

  IndexType getIndexType(Class<?> type);

  void registerType(Class<?> type);

  void registerType(Class<?> type, DynamicTemplate dynamicTemplate);

  void registerType(Class<?> type, List<DynamicTemplate> dynamicTemplates);

  void unregisterType(Class<?> type);
}
