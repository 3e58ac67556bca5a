package org.mule.framework.integration.tests.utils;

/**
 * Versions of the connectors that the tests load from the stand-in repository.
 */
public class TestConnectorsVersions {

  /**
   * Must stay equal to the version in ToolingTestCase's PLUGIN path.
   */
  public String getHttpConnectorVersion() {
    return "1.9.0";
  }
}
