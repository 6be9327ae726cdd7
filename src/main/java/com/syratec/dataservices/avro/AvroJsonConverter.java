/*
 * Abstract base whose nested enum chooses full or short type names.
 */
package com.syratec.dataservices.avro;

public abstract class AvroJsonConverter {

  public enum NamespaceInclusion { FULL, SHORT }
}
