// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.artifact.api.descriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class ApplicationDescriptor extends DeployableArtifactDescriptor {

  private Map<String, String> appProperties = new HashMap<>();
  private String domainName;
  private String encoding;
  private Optional<BundleDescriptor> domainDescriptor = Optional.empty();

  public ApplicationDescriptor(String name, Optional<Properties> deploymentProperties) {
    super(name, deploymentProperties);
  }

  public Map<String, String> getAppProperties() {
    return appProperties;
  }

  public void setAppProperties(Map<String, String> appProperties) {
    this.appProperties = appProperties;
  }

  public String getDomainName() {
    return domainName;
  }

  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public Optional<BundleDescriptor> getDomainDescriptor() {
    return domainDescriptor;
  }

  public void setDomainDescriptor(BundleDescriptor domainDescriptor) {
    this.domainDescriptor = Optional.ofNullable(domainDescriptor);
  }
}
