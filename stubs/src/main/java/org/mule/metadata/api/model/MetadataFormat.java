// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.api.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class MetadataFormat implements Serializable {

  public static final MetadataFormat JAVA = new MetadataFormat("Java", "java", "application/java");
  public static final MetadataFormat JSON = new MetadataFormat("Json", "json", "application/json");
  public static final MetadataFormat XML = new MetadataFormat("Xml", "xml", "application/xml", "text/xml");
  public static final MetadataFormat CSV = new MetadataFormat("Csv", "csv", "application/csv", "text/csv");

  private final String id;
  private final Set<String> validMimeTypes;

  /**
   * The label is dropped here and there is no getter for it, whereas the real class keeps the
   * label and returns it.
   */
  public MetadataFormat(String label, String id, String... validMimeTypes) {
    this.id = id;
    this.validMimeTypes = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(validMimeTypes)));
  }

  public String getId() {
    return id;
  }

  public Set<String> getValidMimeTypes() {
    return validMimeTypes;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof MetadataFormat && id.equals(((MetadataFormat) other).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
