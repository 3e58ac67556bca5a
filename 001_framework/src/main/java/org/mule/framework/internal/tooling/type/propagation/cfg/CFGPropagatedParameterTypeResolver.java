/*
 * Resolves the metadata type of a named parameter of one component by taking the parameter's
 * expression and passing it to an ExpressionsTypeResolver built from the expression language
 * metadata service and the given type bindings. A failure recorded by that resolver is turned into
 * a MetadataResolvingException carrying the failure's code; otherwise the resolved type is
 * returned.
 */
package org.mule.framework.internal.tooling.type.propagation.cfg;

import static java.lang.String.format;

import java.util.Optional;
import java.util.stream.Stream;

import org.mule.framework.internal.tooling.type.propagation.utils.ExpressionsTypeResolver;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.el.TypeBindings;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.module.extension.api.metadata.PropagatedParameterTypeResolver;

/**
 * This class implements {@link PropagatedParameterTypeResolver} and is used to resolve the type of component parameters
 * from their expressions
 */
public class CFGPropagatedParameterTypeResolver implements PropagatedParameterTypeResolver {

  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;
  private final TypeBindings typeBindings;
  private final ComponentAst componentAst;

  public CFGPropagatedParameterTypeResolver(ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                            TypeBindings typeBindings,
                                            ComponentAst componentAst) {
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    this.typeBindings = typeBindings;
    this.componentAst = componentAst;
  }

  @Override
  public Optional<MetadataType> getResolvedType(String parameterName) throws MetadataResolvingException {

    // Takes the first parameter with the requested model name whose value has an expression side;
    // a fixed value or no matching parameter leaves the expression empty, and the result is then
    // empty as well.
    Optional<String> expression = componentAst.getParameters().stream()
        .filter(parameterAst -> parameterAst.getModel().getName().equals(parameterName))
        .flatMap(this::getExpression)
        .findFirst();

    // A new resolver per call keeps the failure read below tied to this call's expression alone.
    ExpressionsTypeResolver expressionsTypeResolver =
        new ExpressionsTypeResolver(expressionLanguageMetadataService, typeBindings);
    Optional<MetadataType> resolvedType = expression.map(expressionsTypeResolver::getOutputType);
    Optional<MetadataFailure> failure = expressionsTypeResolver.getFailure();
    if (failure.isPresent()) {
      throw new MetadataResolvingException(format("Error resolving metadata from expression %s: %s", expression,
                                                  failure.get()),
                                           failure.get().getFailureCode());
    }
    return resolvedType;
  }

  /**
   * The left side of the parameter value holds the expression; null turns into an empty stream so
   * flatMap skips the parameter.
   */
  private Stream<String> getExpression(ComponentParameterAst parameterAst) {
    return streamOfNullable(parameterAst.getValue().getLeft());
  }

  private <T> Stream<T> streamOfNullable(T value) {
    return value == null ? Stream.empty() : Stream.of(value);
  }

}
