// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.activation.api.extension.discovery;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.core.api.extension.provider.MuleExtensionModelProvider;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

class DefaultExtensionModelDiscoverer implements ExtensionModelDiscoverer {

  private static final String MULE_ARTIFACT_JSON = "META-INF/mule-artifact/mule-artifact.json";

  @Override
  public Set<ExtensionModel> discoverRuntimeExtensionModels() {
    return MuleExtensionModelProvider.getRuntimeExtensionModels();
  }

  /**
   * parentArtifactExtensions is ignored in this stub, unlike the runtime, where those models are
   * available when each plugin's extension model is loaded.
   */
  @Override
  public Set<ExtensionModel> discoverPluginsExtensionModels(List<ArtifactClassLoader> pluginClassLoaders,
                                                            Set<ExtensionModel> parentArtifactExtensions) {
    Set<ExtensionModel> extensionModels = new LinkedHashSet<>();
    for (ArtifactClassLoader pluginClassLoader : pluginClassLoaders) {
      ClassLoader classLoader = pluginClassLoader.getClassLoader();
      URL muleArtifactJson = classLoader instanceof URLClassLoader
          ? ((URLClassLoader) classLoader).findResource(MULE_ARTIFACT_JSON)
          : classLoader.getResource(MULE_ARTIFACT_JSON);
      if (muleArtifactJson == null) {
        continue;
      }
      try (Reader reader = new InputStreamReader(muleArtifactJson.openStream(), StandardCharsets.UTF_8)) {
        JsonObject muleArtifact = JsonParser.parseReader(reader).getAsJsonObject();
        if (!muleArtifact.has("extensionModelLoaderDescriptor")) {
          continue;
        }
        String loaderClassName = muleArtifact.getAsJsonObject("extensionModelLoaderDescriptor").getAsJsonObject("attributes")
            .get("type").getAsString();
        BiFunction<ArtifactCoordinates, ClassLoader, ExtensionModel> loader =
            (BiFunction<ArtifactCoordinates, ClassLoader, ExtensionModel>) classLoader.loadClass(loaderClassName)
                .getConstructor().newInstance();
        extensionModels.add(loader.apply(pluginClassLoader.getArtifactDescriptor().getBundleDescriptor(), classLoader));
      } catch (Exception e) {
        throw new IllegalStateException("Cannot load the extension model of " + pluginClassLoader.getArtifactDescriptor(), e);
      }
    }
    return extensionModels;
  }
}
