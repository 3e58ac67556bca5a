/*
 * Fills the expression-language metadata service slot while tooling services are off. getName
 * returns a fixed name, and every other method throws UnsupportedOperationException with a message
 * pointing to ServiceConfigurer.enableToolingServices(). No state is kept, and no callback passed
 * in is ever invoked.
 */
package org.mule.framework.internal.service.noop;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MuleEventMetadataTypeBuilder;
import org.mule.metadata.message.api.el.ModuleDefinition;
import org.mule.metadata.message.api.el.TypeBindings;
import org.mule.runtime.api.el.ExpressionCompilationException;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

public class NoOpExpressionLanguageMetadataService implements ExpressionLanguageMetadataService {

  /**
   * This is the only method that returns normally, so code that just reads the service's name
   * works even with tooling off.
   */
  @Override
  public String getName() {
    return "NoOpExpressionLanguageMetadataService";
  }

  @Override
  public void getInputType(String expression, MetadataType output, MuleEventMetadataTypeBuilder builder, MessageCallback callback) {
    // Throws before the builder or the callback is touched, so neither receives anything.
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  @Override
  public MetadataType getOutputType(TypeBindings typeBindings, String expression, MessageCallback callback) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  /**
   * Both getOutputType overloads throw the same exception, whether or not an output MIME type is
   * given.
   */
  @Override
  public MetadataType getOutputType(TypeBindings typeBindings, String expression, String outputMimeType, MessageCallback callback) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  /**
   * The sample stream is neither read nor closed here, so closing it stays with the caller.
   */
  @Override
  public MetadataType getMetadataFromSample(InputStream sample, Map<String, Object> readerProperties, String mimeType) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  /**
   * UnsupportedOperationException is unchecked, so callers that handle only callback messages or
   * declared exceptions will have it propagate up the stack.
   */
  @Override
  public boolean isAssignable(MetadataType assignment, MetadataType expected, MessageCallback callback) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  @Override
  public Map<String, MetadataType> resolveAssignment(MetadataType assignment, MetadataType expected, MessageCallback callback) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  /**
   * substitute, unify and intersect throw even for an empty map or list, since the arguments are
   * never examined.
   */
  @Override
  public MetadataType substitute(MetadataType assignment, Map<String, MetadataType> substitution) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  @Override
  public MetadataType unify(List<MetadataType> metadataTypes) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  @Override
  public MetadataType intersect(List<MetadataType> metadataTypes) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  @Override
  public MetadataTypeSerializer getTypeSerializer() {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  /**
   * Both createTypeLoader overloads throw whatever the content or format, so no TypeLoader is ever
   * produced.
   */
  @Override
  public TypeLoader createTypeLoader(String content, MetadataFormat metadataFormat) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  @Override
  public TypeLoader createTypeLoader(String content, MetadataFormat metadataFormat, Collection<ModuleDefinition> modules) {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  /**
   * ExpressionCompilationException is declared in the throws clause but never thrown; nothing is
   * compiled, and the unchecked exception is raised instead.
   */
  @Override
  public ModuleDefinition moduleDefinition(String nameIdentifier, Collection<ModuleDefinition> modules)
      throws ExpressionCompilationException {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

  /**
   * As with moduleDefinition, the type expression is never parsed, so even a malformed one yields
   * UnsupportedOperationException rather than ExpressionCompilationException.
   */
  @Override
  public MetadataType evaluateTypeExpression(String typeExpression, Collection<ModuleDefinition> modules)
      throws ExpressionCompilationException {
    throw new UnsupportedOperationException("Tooling services disabled. Enable with `ServiceConfigurer.enableToolingServices()` ");
  }

}
