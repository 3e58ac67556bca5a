// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.metadata.flatfile;

import org.mule.metadata.api.model.MetadataFormat;

public final class FlatfileTypeLoader {

  public static final MetadataFormat COPYBOOK = new MetadataFormat("Copybook", "copybook", "text/plain");

  private FlatfileTypeLoader() {
  }
}
