// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.service.api.discoverer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.mule.runtime.api.deployment.meta.MuleServiceContractModel;
import org.mule.runtime.api.deployment.meta.MuleServiceModel;

public final class MuleServiceModelLoader {

  private static final String MULE_ARTIFACT_JSON = "META-INF/mule-artifact/mule-artifact.json";

  public static MuleServiceModel loadServiceModel(ClassLoader serviceClassLoader) throws Exception {
    URL muleArtifactJson = serviceClassLoader instanceof URLClassLoader
        ? ((URLClassLoader) serviceClassLoader).findResource(MULE_ARTIFACT_JSON)
        : serviceClassLoader.getResource(MULE_ARTIFACT_JSON);
    if (muleArtifactJson == null) {
      throw new IllegalArgumentException(MULE_ARTIFACT_JSON + " not found in the service");
    }
    try (Reader reader = new InputStreamReader(muleArtifactJson.openStream(), StandardCharsets.UTF_8)) {
      JsonObject model = JsonParser.parseReader(reader).getAsJsonObject();
      List<MuleServiceContractModel> contracts = new ArrayList<>();
      for (JsonElement contract : model.getAsJsonArray("contracts")) {
        contracts.add(new MuleServiceContractModel(contract.getAsJsonObject().get("serviceProviderClassName").getAsString(),
                                                   contract.getAsJsonObject().get("contractClassName").getAsString()));
      }
      // Only name and contracts are read from mule-artifact.json. Mule's service model also
      // carries fields such as minMuleVersion and requiredProduct, which this loader ignores.
      return new MuleServiceModel(model.get("name").getAsString(), contracts);
    }
  }

  public static Object instantiateServiceProvider(MuleServiceContractModel contractModel) throws ServiceResolutionError {
    try {
      return Thread.currentThread().getContextClassLoader().loadClass(contractModel.getServiceProviderClassName())
          .getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new ServiceResolutionError("Cannot instantiate service provider " + contractModel.getServiceProviderClassName(), e);
    }
  }
}
