// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.privileged.spi;

import java.util.stream.Stream;

import org.mule.runtime.extension.api.dsl.syntax.resources.spi.ExtensionSchemaGenerator;
import org.mule.runtime.extension.api.dsl.syntax.resources.spi.XsdExtensionSchemaGenerator;

public final class ExtensionsApiSpiUtils {

  public static Stream<ExtensionSchemaGenerator> loadExtensionSchemaGenerators() {
    return Stream.of(new XsdExtensionSchemaGenerator());
  }
}
