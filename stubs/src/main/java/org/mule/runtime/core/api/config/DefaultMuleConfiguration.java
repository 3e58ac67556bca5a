// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.core.api.config;

public class DefaultMuleConfiguration implements MuleConfiguration {

  private final DynamicConfigExpiration dynamicConfigExpiration = new DynamicConfigExpiration();
  private String workingDirectory;

  public DefaultMuleConfiguration(boolean containerMode) {}

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  @Override
  public String getWorkingDirectory() {
    return workingDirectory;
  }

  @Override
  public DynamicConfigExpiration getDynamicConfigExpiration() {
    return dynamicConfigExpiration;
  }
}
