// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.ast.api.xml;

import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.CONFIG;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.CONNECTION;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ERROR_HANDLER;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.FLOW;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.OPERATION;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTE;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTER;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.SCOPE;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.SOURCE;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.UNKNOWN;
import static org.mule.runtime.api.meta.ExpressionSupport.SUPPORTED;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.UnionType;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.meta.NamedObject;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ComposableModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.nested.NestedRouteModel;
import org.mule.runtime.api.meta.model.parameter.ImmutableParameterizedModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ArtifactType;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.ast.internal.DefaultArtifactAst;
import org.mule.runtime.ast.internal.DefaultComponentAst;
import org.mule.runtime.ast.internal.DefaultComponentParameterAst;
import org.mule.runtime.dsl.api.ConfigResource;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation.DefaultLocationPart;
import org.mule.runtime.dsl.api.xml.parser.ParsingPropertyResolver;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterGroupModel;
import org.mule.runtime.extension.api.model.parameter.ImmutableParameterModel;
import org.mule.runtime.extension.api.dsl.syntax.resolver.DslSyntaxResolver;
import org.mule.runtime.extension.api.util.ExtensionModelUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AstXmlParser {

  private static final String DOC_NAMESPACE = "http://www.mulesoft.org/schema/mule/documentation";

  private final Set<ExtensionModel> extensionModels;
  private final ParsingPropertyResolver propertyResolver;
  private final ArtifactType artifactType;
  private final ArtifactAst parentArtifact;
  private final boolean schemaValidations;

  private AstXmlParser(Set<ExtensionModel> extensionModels, ParsingPropertyResolver propertyResolver,
                       ArtifactType artifactType, ArtifactAst parentArtifact, boolean schemaValidations) {
    this.extensionModels = extensionModels;
    this.propertyResolver = propertyResolver;
    this.artifactType = artifactType;
    this.parentArtifact = parentArtifact;
    this.schemaValidations = schemaValidations;
  }

  public static Builder builder() {
    return new Builder();
  }

  public ArtifactAst parse(String artifactName, ConfigResource... resources) {
    List<Pair<String, Document>> documents = new ArrayList<>();
    for (ConfigResource resource : resources) {
      try (InputStream input = resource.getInputStream()) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        documents.add(new Pair<>(resource.getResourceName(), factory.newDocumentBuilder().parse(input)));
      } catch (Exception e) {
        throw new IllegalArgumentException("Cannot parse config '" + resource.getResourceName() + "'", e);
      }
    }
    return parseDocument(artifactName, documents, schemaValidations);
  }

  public ArtifactAst parseDocument(String artifactName, List<Pair<String, Document>> documents) {
    return parseDocument(artifactName, documents, false);
  }

  /**
   * With validate set, this stub only rejects an element that no loaded extension declares. The
   * real parser validates each config against the XML schemas of the loaded extensions.
   */
  private ArtifactAst parseDocument(String artifactName, List<Pair<String, Document>> documents, boolean validate) {
    AtomicReference<UnaryOperator<String>> resolver =
        new AtomicReference<>(propertyResolver == null ? UnaryOperator.identity() : propertyResolver::resolveProperty);
    List<ComponentAst> topLevelComponents = new ArrayList<>();
    for (Pair<String, Document> document : documents) {
      // Each child of the root becomes a top-level component as it stands. Import elements get no
      // special handling here, whereas the real parser follows them into the files they name.
      for (Element element : childElements(document.getSecond().getDocumentElement())) {
        ComponentAst topLevel = component(element, null, null, true, resolver,
                                          typedIdentifier -> List.of(new DefaultLocationPart(element.hasAttribute("name")
                                              ? element.getAttribute("name")
                                              : typedIdentifier.getIdentifier().toString(), Optional.of(typedIdentifier))));
        Optional<ComponentAst> unknown = validate
            ? topLevel.recursiveStream().filter(component -> component.getModel(Object.class).isEmpty()).findFirst()
            : Optional.empty();
        if (unknown.isPresent()) {
          throw new IllegalArgumentException("Element '" + unknown.get().getIdentifier() + "' of config '"
              + document.getFirst() + "' is not declared by any loaded extension");
        }
        topLevelComponents.add(topLevel);
      }
    }
    return new DefaultArtifactAst(artifactName, artifactType, extensionModels, parentArtifact, topLevelComponents, resolver);
  }

  private ComponentAst component(Element element, Object parentModel, ObjectType objectType, boolean topLevel,
                                 AtomicReference<UnaryOperator<String>> resolver,
                                 Function<TypedComponentIdentifier, List<DefaultLocationPart>> locator) {
    ExtensionModel extensionModel = extensionOf(element);
    String prefix = extensionModel != null ? extensionModel.getXmlDslModel().getPrefix()
        : element.getPrefix() != null ? element.getPrefix() : "mule";
    ComponentIdentifier identifier = ComponentIdentifier.builder().namespace(prefix)
        .namespaceUri(element.getNamespaceURI()).name(localName(element)).build();
    Object model = objectType != null ? objectModel(objectType, localName(element))
        : modelOf(extensionModel, localName(element), parentModel);
    ComponentType type = typeOf(model, identifier, topLevel);
    List<DefaultLocationPart> parts = locator.apply(new TypedComponentIdentifier(identifier, type));

    List<ComponentParameterAst> parameters = new ArrayList<>();
    List<Element> parameterElements = new ArrayList<>();
    boolean textAvailable = childElements(element).isEmpty() && !element.getTextContent().isBlank();
    if (model instanceof ParameterizedModel) {
      for (ParameterGroupModel group : ((ParameterizedModel) model).getParameterGroupModels()) {
        Optional<Element> container = group.isShowInDsl() ? childElement(element, elementName(group)) : Optional.of(element);
        container.filter(wrapper -> wrapper != element).ifPresent(parameterElements::add);
        for (ParameterModel parameter : group.getParameterModels()) {
          Optional<Element> parameterElement = container.flatMap(parent -> childElements(parent).stream()
              .filter(child -> localName(child).equals(elementName(parameter))
                  || objectTypeNamed(parameter.getType(), localName(child)).isPresent())
              .findFirst());
          Object value = parameter.getDefaultValue();
          if (container.isPresent() && container.get().hasAttribute(parameter.getName())) {
            value = container.get().getAttribute(parameter.getName());
          } else if (parameterElement.isPresent()) {
            parameterElements.add(parameterElement.get());
            value = parameterValue(parameterElement.get(), parameter.getType(), parts, resolver);
          } else if (textAvailable) {
            textAvailable = false;
            value = element.getTextContent().trim();
          } else {
            parameters.add(new DefaultComponentParameterAst(group, parameter, value, true, resolver));
            continue;
          }
          parameters.add(new DefaultComponentParameterAst(group, parameter, value, false, resolver));
        }
      }
    }

    int[] counters = new int[3];
    List<ComponentAst> children = new ArrayList<>();
    for (Element child : childElements(element)) {
      if (parameterElements.contains(child) || DOC_NAMESPACE.equals(child.getNamespaceURI())) {
        continue;
      }
      children.add(component(child, model, null, false, resolver, typedIdentifier -> {
        List<DefaultLocationPart> childParts = new ArrayList<>(parts);
        ComponentType childType = typedIdentifier.getType();
        if (childType == SOURCE) {
          childParts.add(new DefaultLocationPart("source", Optional.of(typedIdentifier)));
        } else if (childType == CONNECTION) {
          childParts.add(new DefaultLocationPart("connection", Optional.of(typedIdentifier)));
        } else if (childType == ERROR_HANDLER) {
          childParts.add(new DefaultLocationPart("errorHandler", Optional.of(typedIdentifier)));
        } else if (type == ERROR_HANDLER) {
          childParts.add(new DefaultLocationPart(String.valueOf(counters[0]++), Optional.of(typedIdentifier)));
        } else if (childType == ROUTE) {
          childParts.add(new DefaultLocationPart("route", Optional.empty()));
          childParts.add(new DefaultLocationPart(String.valueOf(counters[1]++), Optional.of(typedIdentifier)));
        } else {
          childParts.add(new DefaultLocationPart("processors", Optional.empty()));
          childParts.add(new DefaultLocationPart(String.valueOf(counters[2]++), Optional.of(typedIdentifier)));
        }
        return childParts;
      }));
    }

    // Only doc attributes are kept as metadata. Unlike the real parser, this stub records no
    // source file name or line positions.
    Map<String, String> docAttributes = new HashMap<>();
    for (int i = 0; i < element.getAttributes().getLength(); i++) {
      Node attribute = element.getAttributes().item(i);
      if (DOC_NAMESPACE.equals(attribute.getNamespaceURI()) || attribute.getNodeName().startsWith("doc:")) {
        docAttributes.put(attribute.getNodeName().substring(attribute.getNodeName().indexOf(':') + 1),
                          attribute.getNodeValue());
      }
    }
    return new DefaultComponentAst(identifier, type, new DefaultComponentLocation(Optional.of(parts.get(0).getPartPath()), parts),
                                   componentId(element, model, topLevel), extensionModel, model, objectType,
                                   parameters, children, docAttributes);
  }

  private static String componentId(Element element, Object model, boolean topLevel) {
    Optional<String> idParameter = model instanceof ParameterizedModel
        ? ((ParameterizedModel) model).getAllParameterModels().stream().filter(ParameterModel::isComponentId)
            .map(ParameterModel::getName).filter(element::hasAttribute).findFirst()
        : Optional.empty();
    if (idParameter.isPresent()) {
      return element.getAttribute(idParameter.get());
    }
    return (topLevel || model == null) && element.hasAttribute("name") ? element.getAttribute("name") : null;
  }

  private Object parameterValue(Element parameterElement, MetadataType type, List<DefaultLocationPart> parts,
                                AtomicReference<UnaryOperator<String>> resolver) {
    List<DefaultLocationPart> parameterParts = new ArrayList<>(parts);
    parameterParts.add(new DefaultLocationPart(localName(parameterElement), Optional.empty()));
    Optional<ObjectType> objectType = objectTypeNamed(type, localName(parameterElement))
        .or(() -> Optional.ofNullable(type).filter(ObjectType.class::isInstance).map(ObjectType.class::cast));
    if (objectType.isPresent()) {
      return component(parameterElement, null, objectType.get(), false, resolver, typedIdentifier -> parameterParts);
    }
    List<Element> items = childElements(parameterElement);
    if (!items.isEmpty()) {
      MetadataType itemType = type instanceof ArrayType ? ((ArrayType) type).getType() : null;
      List<ComponentAst> values = new ArrayList<>();
      for (int i = 0; i < items.size(); i++) {
        String index = String.valueOf(i);
        Element item = items.get(i);
        values.add(component(item, null, objectTypeNamed(itemType, localName(item))
            .orElse(itemType instanceof ObjectType ? (ObjectType) itemType : null), false, resolver, typedIdentifier -> {
              List<DefaultLocationPart> itemParts = new ArrayList<>(parameterParts);
              itemParts.add(new DefaultLocationPart(index, Optional.of(typedIdentifier)));
              return itemParts;
            }));
      }
      return values;
    }
    if (parameterElement.getAttributes().getLength() > 0) {
      return component(parameterElement, null, null, false, resolver, typedIdentifier -> parameterParts);
    }
    return parameterElement.getTextContent().trim();
  }

  private static Optional<ObjectType> objectTypeNamed(MetadataType type, String elementName) {
    if (type instanceof UnionType) {
      return ((UnionType) type).getTypes().stream().map(member -> objectTypeNamed(member, elementName))
          .flatMap(Optional::stream).findFirst();
    }
    return Optional.ofNullable(type).filter(ObjectType.class::isInstance).map(ObjectType.class::cast)
        .filter(objectType -> typeName(objectType).map(name -> DslSyntaxResolver.hyphenated(name).equals(elementName)).orElse(false));
  }

  private static Optional<String> typeName(ObjectType type) {
    return type.getAnnotation(TypeIdAnnotation.class).map(id -> id.value().replaceAll(".*[.:$]", ""));
  }

  private static ParameterizedModel objectModel(ObjectType type, String elementName) {
    String name = typeName(type).orElse(elementName);
    List<ParameterModel> fields = new ArrayList<>();
    type.getFields().forEach(field -> fields.add(new ImmutableParameterModel(field.getKey().getName().getLocalPart(), "",
                                                                             field.getValue(), false, field.isRequired(),
                                                                             false, false, SUPPORTED, null, null, null, null,
                                                                             null, null, List.of(), Set.of(), null)));
    return new ImmutableParameterizedModel(name, "", List.of(new ImmutableParameterGroupModel(name, "", fields, List.of(), false,
                                                                                              null, null, Set.of())),
                                           Set.of());
  }

  private ExtensionModel extensionOf(Element element) {
    return extensionModels.stream()
        .filter(extension -> element.getNamespaceURI() != null
            ? extension.getXmlDslModel().getNamespace().equals(element.getNamespaceURI())
            : extension.getXmlDslModel().getPrefix().equals(element.getPrefix() != null ? element.getPrefix() : "mule"))
        .findFirst().orElse(null);
  }

  private Object modelOf(ExtensionModel extensionModel, String name, Object parentModel) {
    if (parentModel instanceof ComposableModel) {
      Optional<? extends NamedObject> nested = ((ComposableModel) parentModel).getNestedComponents().stream()
          .filter(NestedRouteModel.class::isInstance)
          .filter(nestedModel -> elementName(nestedModel).equals(name)).findFirst();
      if (nested.isPresent()) {
        return nested.get();
      }
    }
    if (extensionModel == null) {
      return null;
    }
    return ExtensionModelUtils.getElementModels(extensionModel).stream().filter(model -> elementName(model).equals(name)).findFirst().orElse(null);
  }

  private static ComponentType typeOf(Object model, ComponentIdentifier identifier, boolean topLevel) {
    if ("error-handler".equals(identifier.getName())) {
      return ERROR_HANDLER;
    } else if (model instanceof ConfigurationModel) {
      return CONFIG;
    } else if (model instanceof ConnectionProviderModel) {
      return CONNECTION;
    } else if (model instanceof SourceModel) {
      return SOURCE;
    } else if (model instanceof NestedRouteModel) {
      return ROUTE;
    } else if (!(model instanceof ComponentModel)) {
      return UNKNOWN;
    } else if (topLevel) {
      return ((ComponentModel) model).getNestedComponents().isEmpty() ? UNKNOWN : FLOW;
    } else if (ExtensionModelUtils.isRouter((ComponentModel) model)) {
      return ROUTER;
    } else if (ExtensionModelUtils.isScope((ComponentModel) model)) {
      return SCOPE;
    }
    return OPERATION;
  }

  private static String elementName(NamedObject model) {
    return DslSyntaxResolver.hyphenated(model.getName());
  }

  private static String localName(Element element) {
    return element.getLocalName() != null ? element.getLocalName()
        : element.getTagName().substring(element.getTagName().indexOf(':') + 1);
  }

  private static Optional<Element> childElement(Element element, String name) {
    return childElements(element).stream().filter(child -> localName(child).equals(name)).findFirst();
  }

  private static List<Element> childElements(Element element) {
    List<Element> elements = new ArrayList<>();
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element) {
        elements.add((Element) nodes.item(i));
      }
    }
    return elements;
  }

  public static final class Builder {

    private Set<ExtensionModel> extensionModels = Collections.emptySet();
    private ParsingPropertyResolver propertyResolver;
    private ArtifactType artifactType = ArtifactType.APPLICATION;
    private ArtifactAst parentArtifact;
    private boolean schemaValidations = true;

    public Builder withPropertyResolver(ParsingPropertyResolver propertyResolver) {
      this.propertyResolver = propertyResolver;
      return this;
    }

    public Builder withExtensionModels(Set<ExtensionModel> extensionModels) {
      this.extensionModels = extensionModels;
      return this;
    }

    public Builder withArtifactType(ArtifactType artifactType) {
      this.artifactType = artifactType;
      return this;
    }

    public Builder withParentArtifact(ArtifactAst parentArtifact) {
      this.parentArtifact = parentArtifact;
      return this;
    }

    public Builder withSchemaValidationsDisabled() {
      this.schemaValidations = false;
      return this;
    }

    public AstXmlParser build() {
      return new AstXmlParser(extensionModels, propertyResolver, artifactType, parentArtifact, schemaValidations);
    }
  }
}
