/*
 * Builds a TypeOverridesRepository from XML documents. loadFiles parses the root element of each
 * stream in turn. load then walks the enrichment elements under a types-namespace mule root and
 * pairs each enrichment's select attribute with the override declarations read from that
 * enrichment's child elements. Resolvers are appended in file order and then in document order.
 * Any exception thrown while parsing or loading is wrapped in a TypeOverrideLoadingException, so
 * the caller gets either a complete repository or none.
 */
package org.mule.framework.internal.tooling.type.override.enrichment.loader.xml;

import java.io.InputStream;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlMatcher;
import org.mule.framework.internal.tooling.type.catalog.util.xml.XmlUtils;
import org.mule.framework.internal.tooling.type.override.declarations.loader.TypeOverrideDeclarationLoaderContext;
import org.mule.framework.internal.tooling.type.override.declarations.loader.xml.ExtensionOperationTypeOverrideDeclarationXmlLoader;
import org.mule.framework.internal.tooling.type.override.declarations.loader.xml.MessageProcessorTypeOverrideDeclarationXmlLoader;
import org.mule.framework.internal.tooling.type.override.declarations.loader.xml.TypeOverrideDeclarationXmlLoader;
import org.mule.framework.internal.tooling.type.override.declarations.model.TypeOverrideDeclaration;
import org.mule.framework.internal.tooling.type.override.enrichment.loader.TypeOverrideLoadingException;
import org.mule.framework.internal.tooling.type.override.enrichment.loader.TypeOverridesRepositoryLoader;
import org.mule.framework.internal.tooling.type.override.enrichment.loader.TypeOverridesRepositoryLoaderContext;
import org.mule.framework.internal.tooling.type.override.enrichment.model.TypeOverrideResolver;
import org.mule.framework.internal.tooling.type.override.enrichment.model.TypeOverridesRepository;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class TypeOverridesRepositoryXmlLoader implements TypeOverridesRepositoryLoader {

  private static final String NS_TYPES = "http://www.mulesoft.org/schema/mule/types";

  private static final QName ELEM_MULE = new QName(NS_TYPES, "mule");
  private static final QName ELEM_ENRICHMENT = new QName(NS_TYPES, "enrichment");

  private static final String SELECTOR_ATTRIBUTE_NAME = "select";

  /**
   * Both declaration loaders are instance fields, so the same two objects are reused for every
   * child element of every file this loader reads.
   */
  private final TypeOverrideDeclarationXmlLoader operationTypeDeclarationXmlLoader =
      new ExtensionOperationTypeOverrideDeclarationXmlLoader();
  private final TypeOverrideDeclarationXmlLoader processorTypeDeclarationXmlLoader =
      new MessageProcessorTypeOverrideDeclarationXmlLoader();


  @Override
  public TypeOverridesRepository loadFiles(Iterable<InputStream> files,
                                           TypeOverridesRepositoryLoaderContext typeOverridesRepositoryLoaderContext)
      throws TypeOverrideLoadingException {
    // The try block spans parsing and loading of all streams, so a failure in a later file
    // discards the resolvers already collected from earlier files.
    try {
      TypeOverridesRepository repository = new TypeOverridesRepository();

      for (InputStream stream : files) {
        load(repository, XmlUtils.parseRootElement(new InputSource(stream)), typeOverridesRepositoryLoaderContext);
      }

      return repository;
    } catch (Exception e) {
      throw new TypeOverrideLoadingException("Error while loading type overrides", e);
    }

  }

  private void load(TypeOverridesRepository typeOverridesRepository, Element element,
                    TypeOverridesRepositoryLoaderContext typeOverridesRepositoryLoaderContext) {

    // A root element that does not match mule in the types namespace yields an empty Optional, so
    // that file adds nothing and raises no error.
    XmlMatcher.match(element, ELEM_MULE).ifPresent(xmlMatcher -> {
      xmlMatcher.matchMany(ELEM_ENRICHMENT).forEach(enrichment -> {
        String select = enrichment.requireAttribute(SELECTOR_ATTRIBUTE_NAME);
        enrichment.matchAll().forEach(
                                      value -> {
                                        // A fresh declaration context is built for each child
                                        // element, but every one of them carries the same types
                                        // catalog taken from the repository context.
                                        TypeOverrideDeclarationLoaderContext ctx = new TypeOverrideDeclarationLoaderContext(
                                                                                           typeOverridesRepositoryLoaderContext
                                                                                               .getTypesCatalog());
                                        // Both loaders run on every child element. The operation
                                        // result wins whenever it is present. For example, if both
                                        // return a declaration, the processor one is dropped; if
                                        // both are empty, the child is skipped and no resolver is
                                        // added.
                                        Optional<TypeOverrideDeclaration> operationOverride =
                                            operationTypeDeclarationXmlLoader.load(value.element(), ctx);
                                        Optional<TypeOverrideDeclaration> processorOverride =
                                            processorTypeDeclarationXmlLoader.load(value.element(), ctx);

                                        TypeOverrideDeclaration typeOverride =
                                            operationOverride.orElse(processorOverride.orElse(null));

                                        if (typeOverride != null) {
                                          // Several children of one enrichment each add a resolver
                                          // with the same selector. Repository lookups return the
                                          // first resolver that matches, so the earliest matching
                                          // entry in file and document order takes effect.
                                          typeOverridesRepository.add(new TypeOverrideResolver(select, typeOverride));
                                        }
                                      });
      });
    });
  }
}
