package org.mule.framework.internal.tooling.type.override.declarations.loader.xml;

import java.util.function.BiConsumer;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.mule.framework.internal.tooling.type.catalog.model.TypesCatalog;
import org.mule.framework.internal.tooling.type.catalog.model.resolver.TypeResolverException;
import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlMatcher;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

/**
 * Implementation of {@link TypeOverrideDeclarationXmlLoader} containing common behaviour.
 */
public abstract class AbstractTypeOverrideDeclarationXmlLoader implements TypeOverrideDeclarationXmlLoader {

  private static final String ATTR_NAME = "name";
  private static final String ATTR_TYPE = "type";

  /**
   * Resolves an expression in a types catalog.
   *
   * @param typeExpression example 'String' or 'Object[]'
   * @param typesCatalog   the type catalog where to resolve the type expression from.
   * @return the resolved type, wrapped in an array type if the expression ends with '[]'.
   * @throws TypeResolverException if the type cannot be resolved in the catalog.
   */
  protected MetadataType resolveType(String typeExpression, TypesCatalog typesCatalog) throws TypeResolverException {
    MetadataType result = null;

    String currentTypeExpression = typeExpression;

    boolean useArray = false;
    // Only one trailing "[]" is removed, so "Object[][]" looks up "Object[]" in the catalog and
    // then wraps the result in a single array level.
    if (currentTypeExpression.endsWith("[]")) {
      useArray = true;
      currentTypeExpression = StringUtils.removeEnd(currentTypeExpression, "[]");
    }
    // This is an effectively final copy, because the lambda below cannot capture
    // currentTypeExpression after it has been reassigned.
    String typeIdentifier = currentTypeExpression;
    result = typesCatalog.resolveType(typeIdentifier)
        .orElseThrow(() -> new TypeResolverException(String.format("Failed to resolve type '%s' in expression '%s'.", typeIdentifier, typeExpression)));

    if (useArray) {
      // The array wrapper is always built in JAVA format, whatever format the resolved element
      // type has.
      result = new BaseTypeBuilder(MetadataFormat.JAVA).arrayType().of(result).build();
    }

    return result;
  }

  /**
   * Delivers each name/type pair under mapName to the callback, in document order. If mapName is
   * absent, the callback is never called. Each entry must carry both name and type attributes.
   */
  protected void iterateDictionaryOfTypes(XmlMatcher enclosingMatcher, QName mapName, QName elemName, TypesCatalog typesCatalog, BiConsumer<String, MetadataType> callback) {
    enclosingMatcher.match(mapName).ifPresent(mapElement -> {
      mapElement.matchMany(elemName).forEach(eachElement -> {
        String name = eachElement.requireAttribute(ATTR_NAME);
        String typeExpression = eachElement.requireAttribute(ATTR_TYPE);

        try {
          callback.accept(name, resolveType(typeExpression, typesCatalog));
        } catch (TypeResolverException e) {
          // Wrapped as unchecked because the forEach lambda cannot throw the checked exception.
          // The first unresolved type aborts the iteration, and entries already delivered stay in
          // the callback's target.
          throw new RuntimeException(e);
        }
      });
    });
  }

}
