/*
 * Supplies the XML schemas for the runtime's core namespaces and for extensions, each as a Schema
 * tied to its extension model. Core schema text is read once per class from the
 * META-INF/mule.schemas mappings on this class's classloader, keyed by file name, and shared by
 * all instances. Each instance wraps that text in Schema objects using its own framework's
 * extension models. An extension's schema set joins its own schema, the schemas of extensions
 * whose types it imports (recursively), and the "mule" core schemas. Domain schemas are left out
 * whenever the deployable artifact is an APP.
 */
package org.mule.framework.internal.dsl.xml;

import com.mulesoft.mule.framework.api.dsl.xml.Schema;
import com.mulesoft.mule.framework.api.dsl.xml.XmlDslInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.mule.framework.internal.AbstractMuleFramework;
import org.mule.framework.internal.util.MuleFrameworkUtils;
import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.dsl.DslResolvingContext;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.extension.api.dsl.syntax.resources.spi.ExtensionSchemaGenerator;
import org.mule.runtime.extension.api.util.ExtensionMetadataTypeUtils;
import org.mule.runtime.extension.privileged.spi.ExtensionsApiSpiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link XmlDslInfo}
 */
public class DefaultXmlDslInfo implements XmlDslInfo {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultXmlDslInfo.class);

  /**
   * Core schema file names that belong to the "mule" extension model.
   */
  private static final Set<String> MULE_SCHEMAS = new HashSet<>(Arrays.asList("mule-core.xsd", "mule-core-common.xsd",
                                                                              "mule-operation.xsd", "mule-schemadoc.xsd",
                                                                              "mule-domain.xsd"));


  /**
   * Schema file names that belong to the "ee" extension model.
   */
  private static final Set<String> MULE_EE_SCHEMAS = new HashSet<>(Arrays.asList("mule-ee.xsd", "mule-domain-ee.xsd"));
  /**
   * Removed by file name when the deployable artifact type is APP.
   */
  private static final Set<String> DOMAIN_SCHEMAS = new HashSet<>(Arrays.asList("mule-domain.xsd", "mule-domain-ee.xsd"));
  /**
   * Dropped from the core schema content when the Mule SDK is not enabled.
   */
  private static final Set<String> MULE_SDK_SCHEMAS = new HashSet<>(Arrays.asList("mule-operation.xsd", "mule-extension.xsd"));

  public static final String CUSTOM_SCHEMA_MAPPINGS_LOCATION = "META-INF/mule.schemas";
  public static final String CORE_XSD = "http://www.mulesoft.org/schema/mule/core/current/mule.xsd";
  public static final String CORE_CURRENT_XSD = "http://www.mulesoft.org/schema/mule/core/current/mule-core.xsd";
  /**
   * The first generator found through the service loader, looked up once at class initialization;
   * an empty result only fails later, when a schema actually has to be generated.
   */
  private static final Optional<ExtensionSchemaGenerator> SCHEMA_GENERATOR =
      ExtensionsApiSpiUtils.loadExtensionSchemaGenerators().findFirst();
  private static final LazyValue<Map<String, String>> MULE_SCHEMAS_MAPPINGS = new LazyValue<>
      (() -> getSchemaMappings(DefaultXmlDslInfo.class.getClassLoader()));

  private static final LazyValue<Map<String, String>> coreSchemasContent =
      new LazyValue<>(DefaultXmlDslInfo::calculateCoreSchemas);

  /**
   * Keys each schema by the file name of its resolved resource rather than by the mapping key. If
   * two mappings resolve to the same file name, only one of them survives in the map.
   */
  private static Map<String, String> calculateCoreSchemas() {
    Map<String, String> result = new HashMap<>();
    MULE_SCHEMAS_MAPPINGS.get().forEach((id, path) -> {
      String schemaName = FilenameUtils.getName(DefaultXmlDslInfo.class.getClassLoader().getResource(path).getPath());
      result.put(schemaName, loadSchema(path, DefaultXmlDslInfo.class.getClassLoader()));
    });

    // Computed once per class, so the Mule SDK setting at first use decides this for every later
    // instance.
    if (!MuleFrameworkUtils.isMuleSdkEnabled()) {
      MULE_SDK_SCHEMAS.forEach(result::remove);
    }

    return Collections.unmodifiableMap(result);
  }

  private final AbstractMuleFramework muleFramework;
  private final DslResolvingContext dslResolvingContext;
  /**
   * Kept per instance because the extension model lookup depends on this instance's framework. It
   * throws when a core file name matches no extension model.
   */
  private final LazyValue<Map<String, Schema>> coreSchemas =
      new LazyValue<>(() -> coreSchemasContent.get().entrySet()
          .stream()
          .collect(Collectors.toMap(Map.Entry::getKey,
                                    entry -> new DefaultSchema(entry.getKey(), entry.getValue(),
                                                               getSchemaExtension(entry.getKey())))));
  /**
   * Several files can share one model: mule-core.xsd and mule-core-common.xsd both land under the
   * "mule" model's set.
   */
  private final LazyValue<Map<ExtensionModel, Set<Schema>>> coreSchemasByExtensionModel =
      new LazyValue<>(() -> coreSchemas.get().values().stream()
          .collect(Collectors.groupingBy(Schema::getExtensionModel,
                                         Collectors.toSet())));

  public DefaultXmlDslInfo(AbstractMuleFramework muleFramework, DslResolvingContext dslResolvingContext) {
    this.muleFramework = muleFramework;
    this.dslResolvingContext = dslResolvingContext;
  }

  public Set<Schema> getCoreSchemas() {
    // Works on a copy so that removing the domain schemas never alters the cached map.
    Map<String, Schema> result = new HashMap<>(coreSchemas.get());
    if (muleFramework.getFrameworkDeployableArtifact().getArtifactType().equals(ArtifactType.APP)) {
      DOMAIN_SCHEMAS.forEach(result::remove);
    }
    return new HashSet<>(result.values());
  }

  @Override
  public Set<Schema> getExtensionSchema(ExtensionModel extensionModel) {
    Set<Schema> result = new HashSet<>();
    // An extension that owns core schemas reuses them; any other extension gets one schema named
    // by its XSD file name, loaded or generated.
    if (coreSchemasByExtensionModel.get().containsKey(extensionModel)) {
      result.addAll(coreSchemasByExtensionModel.get().get(extensionModel));
    } else {
      result.add(new DefaultSchema(extensionModel.getXmlDslModel().getXsdFileName(),
                                   loadExtensionSchema(extensionModel),
                                   extensionModel));
    }
    // Recurses into each imported extension, which adds that extension's own imports and core
    // schemas as well.
    result.addAll(getReferencedSchemas(extensionModel));
    result.addAll(coreSchemasByExtensionModel.get().get(MuleFrameworkUtils.getExtensionModel(muleFramework, "mule")));
    return Collections.unmodifiableSet(result
        .stream()
        .filter(schema -> {
          // The filter compares file names, so a domain schema is removed whichever source added
          // it.
          if (muleFramework.getFrameworkDeployableArtifact().getArtifactType().equals(ArtifactType.APP)) {
            return DOMAIN_SCHEMAS.stream().noneMatch(schema.getFileName()::equals);
          } else {
            return true;
          }
        })
        .collect(Collectors.toSet()));
  }

  private Set<Schema> getReferencedSchemas(ExtensionModel extensionModel) {
    // Imported types whose owning extension is unknown to the resolving context are skipped.
    return extensionModel.getImportedTypes().stream()
        .map(type -> ExtensionMetadataTypeUtils.getId(type.getImportedType()).get())
        .map(typeId -> dslResolvingContext.getExtensionForType(typeId))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .flatMap(em -> getExtensionSchema(em).stream())
        .collect(Collectors.toSet());
  }

  /**
   * Lookup order: the "mule" file names, then the "ee" file names, then any framework extension
   * model whose XSD file name matches.
   */
  private ExtensionModel getSchemaExtension(String schemaName) {
    if (MULE_SCHEMAS.stream().anyMatch(schemaName::equals)) {
      return MuleFrameworkUtils.getExtensionModel(muleFramework, "mule");
    }
    if (MULE_EE_SCHEMAS.stream().anyMatch(schemaName::equals)) {
      return MuleFrameworkUtils.getExtensionModel(muleFramework, "ee");
    }
    return muleFramework.getExtensionModels().stream()
        .filter(em -> em.getXmlDslModel().getXsdFileName().equals(schemaName)).findFirst()
        .orElseThrow(() -> new RuntimeException("No extension corresponding to schema '" + schemaName + "' found"));
  }

  private String loadExtensionSchema(ExtensionModel extensionModel) {
    // The location is normalized first, then looked up in the mappings visible to the extension's
    // own classloader. The schema is generated only when no mapping exists.
    String schemaLocation = resolveSchemaLocation(extensionModel.getXmlDslModel().getSchemaLocation());
    ClassLoader classLoader = MuleFrameworkUtils.getClassLoader(extensionModel);
    String path = getSchemaMappings(classLoader).get(schemaLocation);
    if (path != null) {
      return loadSchema(path, classLoader);
    } else {
      return SCHEMA_GENERATOR
          .map(sg -> sg.generate(extensionModel, dslResolvingContext))
          .orElseThrow(() -> new RuntimeException("No schema generator found"));
    }
  }

  /**
   * Reads the whole resource as UTF-8 text; an IOException is rethrown unchecked.
   */
  private static String loadSchema(String path, ClassLoader classLoader) {
    try (InputStream schema = classLoader.getResourceAsStream(path)) {
      return IOUtils.toString(schema, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only the exact CORE_XSD location is rewritten; every other location is returned as is.
   */
  public static String resolveSchemaLocation(String location) {
    if (location.equals(CORE_XSD)) {
      return CORE_CURRENT_XSD;
    }
    return location;
  }

  /**
   * Builds a new mutable map on each call, with no caching. When several resources define the same
   * key, the one loaded last wins.
   */
  public static Map<String, String> getSchemaMappings(ClassLoader classLoader) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Loading schema mappings from [" + CUSTOM_SCHEMA_MAPPINGS_LOCATION + "]");
    }

    try {
      Properties appPluginsMappings = loadAllProperties(CUSTOM_SCHEMA_MAPPINGS_LOCATION, classLoader);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Loaded schema mappings: {}", appPluginsMappings);
      }

      Map<String, String> schemaMappings = new HashMap<>();
      appPluginsMappings.forEach((key, value) -> schemaMappings.put((String) key, (String) value));

      return schemaMappings;
    } catch (IOException ex) {
      throw new IllegalStateException("Unable to load schema mappings from location [" + CUSTOM_SCHEMA_MAPPINGS_LOCATION + "]",
                                      ex);
    }
  }

  private static Properties loadAllProperties(String resourceName, ClassLoader classLoader) throws IOException {
    // Reads every resource with this name visible to the classloader, or to the system classloader
    // when none is given.
    Enumeration<URL> urls = classLoader != null ? classLoader.getResources(resourceName)
        : ClassLoader.getSystemResources(resourceName);
    Properties props = new Properties();
    while (urls.hasMoreElements()) {
      URL url = urls.nextElement();
      URLConnection con = url.openConnection();
      useCachesIfNecessary(con);
      try (InputStream is = con.getInputStream()) {
        // Names ending in .xml are parsed as XML properties; others, such as
        // META-INF/mule.schemas, use the plain properties format.
        if (resourceName != null && resourceName.endsWith(".xml")) {
          props.loadFromXML(is);
        } else {
          props.load(is);
        }
      }
    }
    return props;
  }

  public static void useCachesIfNecessary(URLConnection con) {
    // Caches stay on only for connection classes whose simple name starts with "JNLP"; every other
    // connection has caching turned off.
    con.setUseCaches(con.getClass().getSimpleName().startsWith("JNLP"));
  }

}
