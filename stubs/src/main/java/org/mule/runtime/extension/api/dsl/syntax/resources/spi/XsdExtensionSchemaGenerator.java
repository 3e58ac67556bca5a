// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.extension.api.dsl.syntax.resources.spi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.dsl.DslResolvingContext;
import org.mule.runtime.api.meta.model.ComposableModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.nested.NestedRouteModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.extension.api.dsl.syntax.resolver.DslSyntaxResolver;
import org.mule.runtime.extension.api.util.ExtensionModelUtils;

public class XsdExtensionSchemaGenerator implements ExtensionSchemaGenerator {

  @Override
  public String generate(ExtensionModel extensionModel, DslResolvingContext context) {
    DslSyntaxResolver dsl = DslSyntaxResolver.getDefault(extensionModel, context);
    List<ParameterizedModel> models = new ArrayList<>(ExtensionModelUtils.getElementModels(extensionModel));
    new ArrayList<>(models).stream().filter(ComposableModel.class::isInstance)
        .flatMap(model -> ((ComposableModel) model).getNestedComponents().stream())
        .filter(NestedRouteModel.class::isInstance).forEach(models::add);
    Map<String, ParameterizedModel> elements = new LinkedHashMap<>();
    models.forEach(model -> elements.putIfAbsent(dsl.getElementName(model), model));

    StringBuilder schema = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        .append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"").append(dsl.getNamespace())
        .append("\" elementFormDefault=\"qualified\" attributeFormDefault=\"unqualified\">\n");
    // Every element accepts any child elements and extra attributes, and each parameter becomes an
    // xs:string attribute, whereas the runtime's generator emits typed attributes and the declared
    // child structure.
    elements.forEach((name, model) -> {
      schema.append("  <xs:element name=\"").append(name).append("\">\n    <xs:complexType>\n")
          .append("      <xs:sequence><xs:any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"lax\"/></xs:sequence>\n");
      Map<String, Boolean> attributes = new LinkedHashMap<>();
      for (ParameterModel parameter : model.getAllParameterModels()) {
        attributes.merge(parameter.getName(), parameter.isRequired(), Boolean::logicalAnd);
      }
      attributes.forEach((attribute, required) -> schema.append("      <xs:attribute name=\"").append(attribute)
          .append("\" type=\"xs:string\" use=\"").append(required ? "required" : "optional").append("\"/>\n"));
      schema.append("      <xs:anyAttribute processContents=\"lax\"/>\n    </xs:complexType>\n  </xs:element>\n");
    });
    return schema.append("</xs:schema>\n").toString();
  }
}
