/*
 * Gathers in one place the metadata formats the catalog works with: five reuse library constants,
 * while Excel and Weave are built here from a name, an id and a media type.
 */
package org.mule.framework.internal.tooling.type.catalog.model;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.flatfile.FlatfileTypeLoader;

/**
 * Place holder of constants of metadata format such as {@link MetadataFormat#JSON}.
 */
public final class MetadataFormats {

  public static final MetadataFormat COPYBOOK = FlatfileTypeLoader.COPYBOOK;
  public static final MetadataFormat CSV = MetadataFormat.CSV;
  public static final MetadataFormat EXCEL = new MetadataFormat("Excel", "excel", "application/xlsx");
  public static final MetadataFormat JAVA = MetadataFormat.JAVA;
  public static final MetadataFormat JSON = MetadataFormat.JSON;
  public static final MetadataFormat WEAVE = new MetadataFormat("Weave", "weave", "application/weave");
  public static final MetadataFormat XML = MetadataFormat.XML;

  /**
   * Private constructor keeps this constants holder from being instantiated.
   */
  private MetadataFormats() {}
}
