// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.deployment.meta;

public final class MuleServiceContractModel {

  private final String serviceProviderClassName;
  private final String contractClassName;

  public MuleServiceContractModel(String serviceProviderClassName, String contractClassName) {
    this.serviceProviderClassName = serviceProviderClassName;
    this.contractClassName = contractClassName;
  }

  public String getServiceProviderClassName() {
    return serviceProviderClassName;
  }

  public String getContractClassName() {
    return contractClassName;
  }
}
