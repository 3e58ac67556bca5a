/*
 * Resolves expression output types through the expression language metadata service, reusing one
 * set of bindings and one error recorder for every call. Errors reported during any getOutputType
 * call accumulate in the recorder. getFailure, called after the resolutions, folds them all into a
 * single metadata failure, and it returns empty when none of the calls reported an error.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import static java.lang.String.join;
import static org.mule.runtime.api.metadata.resolving.MetadataFailure.Builder.newFailure;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.el.TypeBindings;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;

/**
 * This class is meant to be used to resolve the output types for a group of expressions within a same context, this is, all the
 * expressions in the provided group must be relative to the same {@link TypeBindings}
 */
public class ExpressionsTypeResolver {

  private final ExpressionLanguageMetadataService expressionLanguageMetadataService;
  private final TypeBindings typeBindings;
  /**
   * Shared by every getOutputType call on this instance and never cleared, so an error from one
   * expression still shows in getFailure for the rest of the resolver's life.
   */
  private final ErrorsRecorder errorsRecorder = new ErrorsRecorder();

  public ExpressionsTypeResolver(ExpressionLanguageMetadataService expressionLanguageMetadataService,
                                 TypeBindings typeBindings) {
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    this.typeBindings = typeBindings;
  }

  public MetadataType getOutputType(String expression) {
    return expressionLanguageMetadataService.getOutputType(typeBindings, expression, errorsRecorder);
  }

  public Optional<MetadataFailure> getFailure() {
    if (errorsRecorder.getErrors().isEmpty()) {
      return Optional.empty();
    }

    // Messages are joined in the order they were reported; for example, errors "a" and "b" give
    // the message "a; b". The failure is tagged NO_DYNAMIC_METADATA_AVAILABLE and attached to the
    // component.
    return Optional.of(newFailure()
        .withMessage(join("; ", errorsRecorder.getErrors()))
        .withFailureCode(FailureCode.NO_DYNAMIC_METADATA_AVAILABLE)
        .onComponent());
  }

  private static class ErrorsRecorder implements ExpressionLanguageMetadataService.MessageCallback {

    private final List<String> errors = new ArrayList<>();

    @Override
    public void warning(String s, ExpressionLanguageMetadataService.MessageLocation messageLocation) {}

    @Override
    public void error(String s, ExpressionLanguageMetadataService.MessageLocation messageLocation) {
      errors.add(s);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<String> getErrors() {
      return errors;
    }
  }
}
