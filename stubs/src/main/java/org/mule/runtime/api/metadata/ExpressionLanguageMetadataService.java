// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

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
import org.mule.runtime.api.service.Service;

public interface ExpressionLanguageMetadataService extends Service {

  String getName();

  void getInputType(String expression, MetadataType output, MuleEventMetadataTypeBuilder builder, MessageCallback callback);

  MetadataType getOutputType(TypeBindings typeBindings, String expression, MessageCallback callback);

  MetadataType getOutputType(TypeBindings typeBindings, String expression, String outputMimeType, MessageCallback callback);

  MetadataType getMetadataFromSample(InputStream sample, Map<String, Object> readerProperties, String mimeType);

  boolean isAssignable(MetadataType assignment, MetadataType expected, MessageCallback callback);

  Map<String, MetadataType> resolveAssignment(MetadataType assignment, MetadataType expected, MessageCallback callback);

  MetadataType substitute(MetadataType assignment, Map<String, MetadataType> substitution);

  MetadataType unify(List<MetadataType> metadataTypes);

  MetadataType intersect(List<MetadataType> metadataTypes);

  MetadataTypeSerializer getTypeSerializer();

  TypeLoader createTypeLoader(String content, MetadataFormat metadataFormat);

  TypeLoader createTypeLoader(String content, MetadataFormat metadataFormat, Collection<ModuleDefinition> modules);

  ModuleDefinition moduleDefinition(String nameIdentifier, Collection<ModuleDefinition> modules)
      throws ExpressionCompilationException;

  MetadataType evaluateTypeExpression(String typeExpression, Collection<ModuleDefinition> modules)
      throws ExpressionCompilationException;

  interface MessageCallback {

    void warning(String message, MessageLocation location);

    void error(String message, MessageLocation location);
  }

  record MessageLocation(int line, int column) {
  }

  interface MetadataTypeSerializer {
  }
}
