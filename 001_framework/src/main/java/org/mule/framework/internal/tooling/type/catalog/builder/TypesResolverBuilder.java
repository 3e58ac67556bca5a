/*
 * Collects one catalog entry's settings through chained setters and turns them into a
 * TypeResolver. build uses the shape when a shape format is set, else the example. It gets a
 * TypeLoader from the registry factory keyed by the type format and that shape or example format,
 * then wraps it so only the entry's own name resolves. The base URI and registry are fixed at
 * construction; all other settings may be set in any order before build.
 */
package org.mule.framework.internal.tooling.type.catalog.builder;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Optional;

import org.mule.framework.internal.tooling.type.catalog.model.resolver.ExampleTypeResolver;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.TypeResolver;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.TypeResolverException;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.TypeLoaderFactory;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders.TypeLoaderRegistry;
import org.mule.metadata.api.TypeLoader;

/**
 * Builds the {@link TypeResolver} of one type of a types catalog, from either its shape or its example.
 */
public class TypesResolverBuilder {

  private final URI baseUri;
  private final TypeLoaderRegistry typeLoaderRegistry;

  private String name;
  private String format;
  private String shapeFormat;
  private String shapeLocation;
  private String shapeElement;
  private String shapeContent;
  private String exampleFormat;
  private String exampleLocation;
  private String exampleElement;
  private String exampleContent;

  public TypesResolverBuilder(URI baseUri, TypeLoaderRegistry typeLoaderRegistry) {
    this.baseUri = baseUri;
    this.typeLoaderRegistry = typeLoaderRegistry;
  }

  public TypesResolverBuilder name(String name) {
    this.name = name;
    return this;
  }

  public TypesResolverBuilder format(String format) {
    this.format = format;
    return this;
  }

  public TypesResolverBuilder shapeFormat(String shapeFormat) {
    this.shapeFormat = shapeFormat;
    return this;
  }

  public TypesResolverBuilder shapeLocation(String shapeLocation) {
    this.shapeLocation = shapeLocation;
    return this;
  }

  public TypesResolverBuilder shapeElement(String shapeElement) {
    this.shapeElement = shapeElement;
    return this;
  }

  public TypesResolverBuilder shapeContent(String shapeContent) {
    this.shapeContent = shapeContent;
    return this;
  }

  public TypesResolverBuilder exampleFormat(String exampleFormat) {
    this.exampleFormat = exampleFormat;
    return this;
  }

  public TypesResolverBuilder exampleLocation(String exampleLocation) {
    this.exampleLocation = exampleLocation;
    return this;
  }

  public TypesResolverBuilder exampleElement(String exampleElement) {
    this.exampleElement = exampleElement;
    return this;
  }

  public TypesResolverBuilder exampleContent(String exampleContent) {
    this.exampleContent = exampleContent;
    return this;
  }

  /**
   * @return a resolver that answers only the name of this type, with the type its shape or example describes
   * @throws TypeResolverException if the type has no name, no shape nor example, or no loader for its formats
   */
  public TypeResolver build() throws TypeResolverException {
    // Checking format here also guarantees createTypeLoader a non-null type format for its
    // registry lookup.
    if (name == null || format == null) {
      throw new TypeResolverException("A type needs a 'name' and a 'format'");
    }
    final TypeResolver resolver;
    // A shape takes precedence: when both shape and example formats are set, every example setting
    // is ignored.
    if (shapeFormat != null) {
      TypeLoader typeLoader = createTypeLoader(shapeFormat, shapeLocation, shapeContent);
      // The shape element is passed as the identifier and the requested identifier as the alias of
      // TypeLoader.load.
      resolver = typeIdentifier -> typeLoader.load(shapeElement, typeIdentifier);
    } else if (exampleFormat != null) {
      resolver = new ExampleTypeResolver(exampleElement, createTypeLoader(exampleFormat, exampleLocation, exampleContent));
    } else {
      throw new TypeResolverException(String.format("Type '%s' has neither a shape nor an example", name));
    }
    // Guards the inner resolver: for name Order, resolveType("Order") delegates, while any other
    // identifier, including null, gives an empty result without touching the loader.
    return typeIdentifier -> name.equals(typeIdentifier) ? resolver.resolveType(typeIdentifier) : Optional.empty();
  }

  private TypeLoader createTypeLoader(String loaderFormat, String location, String content) throws TypeResolverException {
    TypeLoaderFactory factory = typeLoaderRegistry.getFactory(format, loaderFormat)
        .orElseThrow(() -> new TypeResolverException(String
            .format("No type loader for type '%s' of format '%s' described as '%s'", name, format, loaderFormat)));
    // A location wins over content when both are given; with neither, the entry fails below.
    if (location != null) {
      // Relative locations resolve against the base URI: base file:/catalog/ and location
      // shapes/order.csv read /catalog/shapes/order.csv, while an absolute location is used as it
      // is; without a base URI, java.io.File reads a relative path from the working directory.
      File file = baseUri == null ? new File(location) : Paths.get(baseUri).resolve(location).toFile();
      return factory.createTypeLoader(file);
    }
    if (content != null) {
      return factory.createTypeLoader(content);
    }
    throw new TypeResolverException(String.format("Type '%s' has neither a location nor a content", name));
  }
}
