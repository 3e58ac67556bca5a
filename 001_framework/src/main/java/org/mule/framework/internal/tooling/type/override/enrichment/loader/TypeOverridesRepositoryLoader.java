package org.mule.framework.internal.tooling.type.override.enrichment.loader;

import java.io.InputStream;

import org.mule.framework.internal.tooling.type.override.enrichment.model.TypeOverridesRepository;

/**
 * Loads an {@link TypeOverridesRepository} from a list of input streams.
 */
public interface TypeOverridesRepositoryLoader {

  TypeOverridesRepository loadFiles(Iterable<InputStream> files, TypeOverridesRepositoryLoaderContext context)
      throws TypeOverrideLoadingException;

}
