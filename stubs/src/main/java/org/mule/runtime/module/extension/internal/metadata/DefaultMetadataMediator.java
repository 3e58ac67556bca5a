// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.extension.internal.metadata;

import static java.util.stream.Collectors.toList;
import static org.mule.runtime.api.metadata.resolving.MetadataFailure.Builder.newFailure;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.UnionTypeBuilder;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.HasOutputModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeysContainer;
import org.mule.runtime.api.metadata.ScopeOutputMetadataContext;
import org.mule.runtime.api.metadata.descriptor.InputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.OutputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ParameterMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.RouterInputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.ScopeInputMetadataDescriptor;
import org.mule.runtime.api.metadata.descriptor.TypeMetadataDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.module.extension.api.loader.ImplementingTypeModelProperty;
import org.mule.runtime.module.extension.api.metadata.PropagatedParameterTypeResolver;
import org.mule.runtime.module.extension.api.runtime.ExtensionComponent;
import org.mule.runtime.module.extension.api.runtime.resolver.ParameterValueResolver;
import org.mule.runtime.module.extension.api.tooling.metadata.MetadataMediator;
import org.mule.runtime.module.extension.internal.ComponentInstances;

public class DefaultMetadataMediator implements MetadataMediator {

  private final ComponentModel componentModel;

  public DefaultMetadataMediator(ComponentModel componentModel) {
    this.componentModel = componentModel;
  }

  @Override
  public MetadataResult<MetadataKeysContainer> getMetadataKeys(MetadataContext context,
                                                               ParameterValueResolver parameterValueResolver) {
    return resolve(context, true, () -> {
      Set<MetadataKey> keys = component(parameterValueResolver.getParameters()).getMetadataKeys(context);
      // Keys are filed under the component's own name in this stub, whereas the Mule runtime files
      // them under the category name of the component's key resolver.
      return new MetadataKeysContainer(keys == null ? Collections.emptyMap()
          : Collections.singletonMap(componentModel.getName(), keys));
    });
  }

  @Override
  public MetadataResult<InputMetadataDescriptor> getInputMetadata(MetadataContext context, MetadataKey key) {
    return resolve(context, false,
                   () -> new InputMetadataDescriptor(parameters(context, key, PropagatedParameterTypeResolver.NO_OP)));
  }

  @Override
  public MetadataResult<OutputMetadataDescriptor> getOutputMetadata(MetadataContext context, MetadataKey key) {
    HasOutputModel outputModel = (HasOutputModel) componentModel;
    return resolve(context, false, () -> {
      MetadataType dynamicType = component(Collections.emptyMap()).getOutputType(context, key);
      MetadataType attributesType = outputModel.getOutputAttributes().getType();
      if (context.getRouterOutputMetadataContext().isPresent()) {
        List<MessageMetadataType> routes = context.getRouterOutputMetadataContext().get().getRouteOutputMessageTypes().values()
            .stream().map(Supplier::get).filter(Objects::nonNull).collect(toList());
        dynamicType = union(routes, MessageMetadataType::getPayloadType, null);
        attributesType = union(routes, MessageMetadataType::getAttributesType, attributesType);
      }
      if (dynamicType == null && context.getScopeOutputMetadataContext().isPresent()) {
        ScopeOutputMetadataContext scope = context.getScopeOutputMetadataContext().get();
        MessageMetadataType message =
            (isForeach() ? scope.getScopeInputMessageType() : scope.getInnerChainOutputMessageType()).get();
        dynamicType = message.getPayloadType().orElse(null);
        attributesType = message.getAttributesType().orElse(attributesType);
      }
      return OutputMetadataDescriptor.builder()
          .withReturnType(dynamicType == null ? new TypeMetadataDescriptor(outputModel.getOutput().getType(), false)
              : new TypeMetadataDescriptor(dynamicType, true))
          .withAttributesType(attributesType)
          .build();
    });
  }

  @Override
  public MetadataResult<ScopeInputMetadataDescriptor> getScopeInputMetadata(MetadataContext context, MetadataKey key,
                                                                            Supplier<MessageMetadataType> scopeInputMessageType,
                                                                            PropagatedParameterTypeResolver propagatedParameterTypeResolver) {
    return resolve(context, false, () -> {
      Map<String, ParameterMetadataDescriptor> parameters = parameters(context, key, propagatedParameterTypeResolver);
      MessageMetadataType input = scopeInputMessageType.get();
      if (isForeach()) {
        MetadataType collection = parameters.get("collection").getType();
        input = MessageMetadataType.builder()
            .payload(collection instanceof ArrayType ? ((ArrayType) collection).getType() : collection)
            .attributes(input.getAttributesType().orElse(null)).build();
      }
      return new ScopeInputMetadataDescriptor(parameters, input);
    });
  }

  @Override
  public MetadataResult<RouterInputMetadataDescriptor> getRouterInputMetadata(MetadataContext context, MetadataKey key,
                                                                              Supplier<MessageMetadataType> routerInputMessageType,
                                                                              PropagatedParameterTypeResolver propagatedParameterTypeResolver) {
    return resolve(context, false, () -> {
      Map<String, MessageMetadataType> routes = new LinkedHashMap<>();
      componentModel.getNestedComponents().forEach(route -> routes.put(route.getName(), routerInputMessageType.get()));
      return new RouterInputMetadataDescriptor(parameters(context, key, propagatedParameterTypeResolver), routes);
    });
  }

  private static MetadataType union(List<MessageMetadataType> routes, Function<MessageMetadataType, Optional<MetadataType>> part,
                                    MetadataType none) {
    UnionTypeBuilder union = new BaseTypeBuilder(MetadataFormat.JAVA).unionType().flattens().removesRepetitions();
    routes.forEach(route -> part.apply(route).ifPresent(union::of));
    List<MetadataType> members = union.build().getTypes();
    return members.isEmpty() ? none : members.size() == 1 ? members.get(0) : union.build();
  }

  private boolean isForeach() {
    return componentModel.getName().equals("foreach");
  }

  private static <T> MetadataResult<T> resolve(MetadataContext context, boolean keys, Callable<T> resolution) {
    try {
      return MetadataResult.success(resolution.call());
    } catch (Exception e) {
      return MetadataResult.failure(keys ? newFailure(e).onKeys() : newFailure(e).onComponent());
    } finally {
      if (context instanceof DefaultMetadataContext) {
        ((DefaultMetadataContext) context).release();
      }
    }
  }

  private Map<String, ParameterMetadataDescriptor> parameters(MetadataContext context, MetadataKey key,
                                                              PropagatedParameterTypeResolver propagatedParameterTypeResolver)
      throws Exception {
    ExtensionComponent component = component(Collections.emptyMap());
    Map<String, ParameterMetadataDescriptor> parameters = new LinkedHashMap<>();
    for (ParameterModel parameter : componentModel.getAllParameterModels()) {
      MetadataType dynamicType = component.getInputType(context, key, parameter.getName());
      if (dynamicType == null) {
        dynamicType = propagatedParameterTypeResolver.getResolvedType(parameter.getName()).orElse(null);
      }
      parameters.put(parameter.getName(), new ParameterMetadataDescriptor(parameter.getName(),
                                                                          dynamicType == null ? parameter.getType() : dynamicType,
                                                                          dynamicType != null));
    }
    return parameters;
  }

  private ExtensionComponent component(Map<String, Object> parameters) {
    return componentModel.getModelProperty(ImplementingTypeModelProperty.class).isPresent()
        ? ComponentInstances.instantiate(componentModel, parameters)
        : new ExtensionComponent() {};
  }
}
