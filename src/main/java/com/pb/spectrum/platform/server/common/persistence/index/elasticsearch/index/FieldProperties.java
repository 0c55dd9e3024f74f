/*
 * Empty package-private base type shared by every field mapping variant.
 */
package com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.index;

class FieldProperties {

}
