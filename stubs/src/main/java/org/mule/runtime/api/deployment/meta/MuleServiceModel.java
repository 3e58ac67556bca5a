// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.deployment.meta;

import java.util.List;

public final class MuleServiceModel {

  private final String name;
  private final List<MuleServiceContractModel> contracts;

  public MuleServiceModel(String name, List<MuleServiceContractModel> contracts) {
    this.name = name;
    this.contracts = contracts;
  }

  public String getName() {
    return name;
  }

  public List<MuleServiceContractModel> getContracts() {
    return contracts;
  }
}
