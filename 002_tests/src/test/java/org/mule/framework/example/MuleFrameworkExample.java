package org.mule.framework.example;

import static com.mulesoft.mule.framework.api.MuleFramework.UsageMode.TOOLING;

import com.mulesoft.mule.framework.api.MuleFramework;
import com.mulesoft.mule.framework.api.MuleFramework.UsageMode;
import com.mulesoft.mule.framework.api.builder.FrameworkDeployableArtifactConfigurer;
import com.mulesoft.mule.framework.api.dsl.xml.Schema;
import com.mulesoft.mule.framework.api.dsl.xml.XmlDslInfo;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.ast.api.ComponentAst;

/**
 * Builds a {@link MuleFramework} from a Mule project folder in the given usage mode and prints what it knows of it: its
 * extension models, its configurations and its XML DSL schemas; in {@code TOOLING} mode it also tests the connectivity of each
 * configuration.
 * <p>
 * Arguments: the project folder and the usage mode ({@code ARTIFACT_AST} by default).
 */
public class MuleFrameworkExample {

  /**
   * args[0] is required, and a missing one throws ArrayIndexOutOfBoundsException. args[1] must
   * match a UsageMode name exactly, or valueOf throws IllegalArgumentException.
   */
  public static void main(String[] args) throws Exception {
    UsageMode usageMode = args.length > 1 ? UsageMode.valueOf(args[1]) : UsageMode.ARTIFACT_AST;
    try (MuleFramework muleFramework = MuleFramework.builder()
        .usageMode(usageMode)
        .fromApplicationProject(Paths.get(args[0]).toAbsolutePath(), FrameworkDeployableArtifactConfigurer::withConfigurations)
        .build()) {
      for (ExtensionModel extensionModel : muleFramework.getExtensionModels()) {
        System.out.println("extension model: " + extensionModel.getName());
      }
      List<String> configNames = muleFramework.getConfigsAst()
          .map(config -> config.getComponentId().orElse(config.getIdentifier().toString()))
          .collect(Collectors.toList());
      configNames.forEach(name -> System.out.println("configuration: " + name));
      XmlDslInfo xmlDslInfo = muleFramework.getXmlDslInfo();
      for (Schema schema : xmlDslInfo.getCoreSchemas()) {
        System.out.println("core schema: " + schema.getFileName());
      }
      for (ExtensionModel extensionModel : muleFramework.getExtensionModels()) {
        // getExtensionSchema also returns the core schemas. The identity filter keeps only the
        // extension's own schemas so each is printed once.
        xmlDslInfo.getExtensionSchema(extensionModel).stream().filter(schema -> schema.getExtensionModel() == extensionModel)
            .forEach(schema -> System.out.println("schema: " + extensionModel.getXmlDslModel().getNamespace() + " "
                + schema.getFileName()));
      }
      if (usageMode == TOOLING) {
        for (String configName : configNames) {
          // A failure is caught per config so the remaining configs are still tested.
          try {
            ConnectionValidationResult result = muleFramework.getToolingFramework().testConnectivity(configName);
            System.out.println("connectivity of " + configName + ": "
                + (result.isValid() ? "valid" : "invalid, " + result.getMessage()));
          } catch (RuntimeException e) {
            System.out.println("connectivity of " + configName + ": " + e.getMessage());
          }
        }
      }
    }
  }
}
