/*
 * Merges metadata types for type propagation and picks the final output types of a component. A
 * set of types becomes either its single member or a flattened, de-duplicated union in Java
 * format. For an operation, the descriptor's payload and attributes types are passed through void
 * filters chosen from the component identifier, and the supplied defaults are used when a type is
 * missing or rejected.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.UnionTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.utils.MetadataTypeUtils;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.ast.api.ComponentAst;

public final class TypingUtils {

  private TypingUtils() {}

  public static MetadataType toSingleMetadataType(Set<MetadataType> types) {
    if (types.size() == 1) {
      return types.iterator().next();
    } else {
      // Nested unions are flattened and repeated members dropped, so {String, String|Number}
      // becomes String|Number.
      UnionTypeBuilder builder = new BaseTypeBuilder(MetadataFormat.JAVA).unionType().flattens().removesRepetitions();
      types.forEach(builder::of);
      return builder.build();
    }
  }

  public static MetadataType toSingleMetadataType(MetadataType... types) {
    // Collecting into a set removes duplicates first, so passing the same type twice returns that
    // type itself rather than a union.
    return toSingleMetadataType(Arrays.stream(types).collect(Collectors.toSet()));
  }

  private static Predicate<MetadataType> getNonVoidFilter(ComponentIdentifier componentIdentifier) {
    // When the component needs a void override, every type is rejected, so the caller's default is
    // always used.
    return CoreUtils.requiresVoidOverride(componentIdentifier) ? type -> false : type -> !MetadataTypeUtils.isVoid(type);
  }

  private static Predicate<MetadataType> getNonVoidFilterForAttributes(ComponentIdentifier componentIdentifier,
                                                                       Optional<MetadataType> payloadType) {
    // An absent payload counts as void through orElse(true), so a void attributes type is rejected
    // when the payload is missing.
    return CoreUtils.requiresVoidOverride(componentIdentifier) ? type -> false
        : (type -> !MetadataTypeUtils.isVoid(type) || (!CoreUtils.belongsToMule(componentIdentifier)
            && !payloadType.map(MetadataTypeUtils::isVoid).orElse(true)));
  }

  public static Pair<MetadataType, MetadataType> getOutputFinalMetadataType(ComponentAst operationAst,
                                                                            ComponentMetadataTypesDescriptor descriptor,
                                                                            Supplier<MetadataType> defaultOutput,
                                                                            Supplier<MetadataType> defaultOutputAttributes) {
    // Void attributes are only kept for components that don't belong to Mule and whose payload is present and not void;
    // otherwise the default attributes are used

    Predicate<MetadataType> isNonVoid = getNonVoidFilter(operationAst.getIdentifier());
    Predicate<MetadataType> isNonVoidAttributes =
        getNonVoidFilterForAttributes(operationAst.getIdentifier(), descriptor.getOutputMetadata());

    // The default suppliers are called only when the descriptor value is empty or filtered out.
    MetadataType output =
        descriptor.getOutputMetadata()
            .filter(isNonVoid)
            .orElseGet(defaultOutput);

    MetadataType outputAttr =
        descriptor.getOutputAttributesMetadata()
            .filter(isNonVoidAttributes)
            .orElseGet(defaultOutputAttributes);

    // The payload type comes first in the pair and the attributes type second.
    return new Pair<>(output, outputAttr);
  }
}
