/*
 * Builds DataWeave binding maps from binding name to MetadataType. Module bindings come from the
 * functions of every extension except the one named "mule", keyed as capitalized XML DSL prefix,
 * "::", then function name. Global bindings combine the "mule" extension's functions under their
 * bare names with a fixed set of runtime bindings such as payload, vars and error. Both maps are
 * built lazily on first access and then reused, while the fixed runtime bindings are computed once
 * and shared by every instance.
 */
package org.mule.framework.internal.tooling.type.bindings;

import static org.apache.commons.lang3.StringUtils.capitalize;
import static org.mule.metadata.api.model.MetadataFormat.JAVA;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.mule.framework.internal.util.MuleFrameworkUtils;
import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.FunctionTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.metadata.message.api.MessageMetadataTypeBuilder;
import org.mule.runtime.api.el.BindingContextUtils;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.privileged.el.DataWeaveArtifactContext;
import org.mule.runtime.core.privileged.el.MuleInstanceContext;
import org.mule.runtime.core.privileged.el.ServerContext;
import org.mule.runtime.extension.api.declaration.type.ExtensionsTypeLoaderFactory;

/**
 * Creates accumulated libraries for DW compilation of the extensions based on the extensions metadata.
 * Binding name = Function name
 * Binding value = Function type
 *
 * Bindings are created for extensions and their XmlDsl Prefix name.
 */
public class BindingsResolver {

  /**
   * These constants are the keys of the fixed global bindings; a "mule" extension function with
   * one of these names is overwritten by the fixed entry.
   */
  private static final String GLOBAL_BINDING_MULE = "mule";
  private static final String GLOBAL_BINDING_SERVER = "server";
  private static final String GLOBAL_BINDING_APP = "app";
  private static final String GLOBAL_BINDING_FLOW = "flow";
  private static final String GLOBAL_BINDING_CORRELATION_ID = "correlationId";
  private static final String GLOBAL_BINDING_DATA_TYPE = "dataType";
  private static final String GLOBAL_BINDING_AUTHENTICATION = "authentication";
  private static final String GLOBAL_BINDING_ITEM_SEQUENCE_INFO = "itemSequenceInfo";
  private static final String GLOBAL_BINDING_ERROR = "error";
  private static final String GLOBAL_BINDING_PAYLOAD = "payload";
  private static final String GLOBAL_BINDING_ATTRIBUTES = "attributes";
  private static final String GLOBAL_BINDING_VARS = "vars";
  private static final String GLOBAL_BINDING_PARAMS = "params";
  private static final String GLOBAL_BINDING_MESSAGE = "message";

  private final LazyValue<Map<String, MetadataType>> moduleBindings;
  private final LazyValue<Map<String, MetadataType>> globalBindings;

  /**
   * Static, so the fixed bindings, including the params decision, are computed once on first use
   * and shared by all resolver instances.
   */
  private static final LazyValue<Map<String, MetadataType>> preCalculatedGlobalBindings =
      new LazyValue<>(BindingsResolver::preCalculateGlobalBindings);


  private static Map<String, MetadataType> preCalculateGlobalBindings() {
    Map<String, MetadataType> result = new HashMap<>();
    // Types are loaded with this class's class loader, so the runtime classes below must be
    // visible to it.
    ClassTypeLoader typeLoader = ExtensionsTypeLoaderFactory.getDefault().createTypeLoader(BindingsResolver.class.getClassLoader());

    result.put(GLOBAL_BINDING_MULE, typeLoader.load(MuleInstanceContext.class));
    result.put(GLOBAL_BINDING_SERVER, typeLoader.load(ServerContext.class));
    result.put(GLOBAL_BINDING_APP, typeLoader.load(DataWeaveArtifactContext.class));
    result.put(GLOBAL_BINDING_FLOW, typeLoader.load(BindingContextUtils.FlowVariablesAccessor.class));

    // Bindings typed as any accept any value, and the open object type leaves keys unrestricted,
    // which suits vars and params.
    MetadataType anyType = getTypeBuilder().anyType().build();
    MetadataType mapType = getTypeBuilder().objectType().open().build();

    result.put(GLOBAL_BINDING_CORRELATION_ID, getTypeBuilder().stringType().build());
    result.put(GLOBAL_BINDING_DATA_TYPE, typeLoader.load(DataType.class));
    result.put(GLOBAL_BINDING_AUTHENTICATION, typeLoader.load(Authentication.class));
    result.put(GLOBAL_BINDING_ITEM_SEQUENCE_INFO, typeLoader.load(ItemSequenceInfo.class));
    result.put(GLOBAL_BINDING_ERROR, typeLoader.load(org.mule.runtime.api.message.Error.class));

    // The message binding describes a message whose payload and attributes are both of any type.
    MessageMetadataTypeBuilder messageMetadataTypeBuilder = MessageMetadataType.builder();
    messageMetadataTypeBuilder.payload(anyType).build();
    messageMetadataTypeBuilder.attributes(anyType).build();

    result.put(GLOBAL_BINDING_MESSAGE, messageMetadataTypeBuilder.build());
    result.put(GLOBAL_BINDING_PAYLOAD, anyType);
    result.put(GLOBAL_BINDING_ATTRIBUTES, anyType);
    result.put(GLOBAL_BINDING_VARS, mapType);

    // The params binding is only available when the Mule SDK is enabled.
    if (MuleFrameworkUtils.isMuleSdkEnabled()) {
      // Because the result is cached statically, this flag is read only once, when the fixed
      // bindings are first computed.
      result.put(GLOBAL_BINDING_PARAMS, mapType);
    }
    return result;
  }

  public BindingsResolver(Set<ExtensionModel> extensionModels) {
    // Nothing is computed until the first getter call, so constructing a resolver costs nothing
    // even for large extension sets.
    this.moduleBindings = new LazyValue<>(() -> createModuleBindings(extensionModels));
    this.globalBindings = new LazyValue<>(() -> createGlobalBindings(extensionModels));
  }

  public Map<String, MetadataType> getModuleBindings() {
    // Returns the same HashMap on every call after the first.
    return moduleBindings.get();
  }

  public Map<String, MetadataType> getGlobalBindings() {
    // The returned map is unmodifiable.
    return globalBindings.get();
  }

  private static Map<String, MetadataType> createModuleBindings(Set<ExtensionModel> extensionModels) {
    // The "mule" extension is excluded here because its functions are exposed as unprefixed global
    // bindings instead.
    Set<ExtensionModel> filteredExtensionModels = extensionModels.stream()
        .filter((extensionModel -> !extensionModel.getName().equals("mule")))
        .collect(Collectors.toSet());
    return createBindingsFromExtensionModels(filteredExtensionModels);
  }

  private static Map<String, MetadataType> createBindingsFromExtensionModels(Set<ExtensionModel> extensionModels) {
    // For example, a prefix of "http" and a function "encode" give the key "Http::encode".
    return createBindingsFromExtensionModels(extensionModels,
                                             (moduleIdentifier, identifier) -> moduleIdentifier + "::" + identifier);
  }

  /**
   * Each function becomes a function type whose parameters follow the model's order, with required
   * ones added as mandatory and the rest as optional, and whose return type is the function's
   * output type. If two functions map to the same name, the later one in set iteration order
   * replaces the earlier.
   */
  private static Map<String, MetadataType> createBindingsFromExtensionModels(Set<ExtensionModel> extensionModels,
                                                                             BiFunction<String, String, String> createName) {
    Map<String, MetadataType> result = new HashMap<>();

    extensionModels.forEach(extensionModel -> {
      String moduleIdentifier = createModuleIdentifier(extensionModel);

      extensionModel.getFunctionModels().forEach(functionModel -> {
        FunctionTypeBuilder functionTypeBuilder = getFunctionTypeBuilder();

        for (ParameterModel parameterModel : functionModel.getAllParameterModels()) {
          if (parameterModel.isRequired()) {
            functionTypeBuilder.addParameterOf(parameterModel.getName(), parameterModel.getType());
          } else {
            functionTypeBuilder.addOptionalParameterOf(parameterModel.getName(), parameterModel.getType());
          }
        }

        functionTypeBuilder.returnType(functionModel.getOutput().getType());

        result.put(createName.apply(moduleIdentifier, functionModel.getName()), functionTypeBuilder.build());
      });
    });

    return result;
  }

  private static Map<String, MetadataType> createGlobalBindings(Set<ExtensionModel> extensionModels) {
    Map<String, MetadataType> globalBindings = new HashMap<>();

    Set<ExtensionModel> filteredExtensionModels = extensionModels.stream()
        .filter((extensionModel -> extensionModel.getName().equals("mule")))
        .collect(Collectors.toSet());

    // The identity name function keeps "mule" extension functions under their plain names.
    globalBindings.putAll(createBindingsFromExtensionModels(filteredExtensionModels, (moduleIdentifier, identifier) -> identifier));
    // Added after the extension functions, so the fixed runtime bindings take precedence on a name
    // clash.
    globalBindings.putAll(preCalculatedGlobalBindings.get());

    return Collections.unmodifiableMap(globalBindings);
  }

  private static FunctionTypeBuilder getFunctionTypeBuilder() {
    return getTypeBuilder().functionType();
  }

  private static BaseTypeBuilder getTypeBuilder() {
    return new BaseTypeBuilder(JAVA);
  }

  private static String createModuleIdentifier(ExtensionModel extensionModel) {
    // Only the first character is upper-cased, so "db" becomes "Db"; the rest of the prefix is
    // kept unchanged.
    return capitalize(extensionModel.getXmlDslModel().getPrefix());
  }
}
