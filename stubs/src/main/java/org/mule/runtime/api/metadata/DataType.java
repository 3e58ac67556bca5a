// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.api.metadata;

public record DataType(Class<?> type) {

  public static DataType fromType(Class<?> type) {
    return new DataType(type);
  }
}
