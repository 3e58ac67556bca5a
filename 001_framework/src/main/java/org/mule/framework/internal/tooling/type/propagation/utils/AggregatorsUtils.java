/*
 * Recognises the three aggregator components (group-, size- and time-based) in the aggregators
 * namespace by comparing a component identifier against prebuilt constant identifiers.
 */
package org.mule.framework.internal.tooling.type.propagation.utils;

import java.util.Objects;

import org.mule.runtime.api.component.ComponentIdentifier;

public class AggregatorsUtils {

  private static final String AGGREGATORS_NAMESPACE = "aggregators";

  /**
   * Each identifier is built once at class load and reused for every comparison.
   */
  private static final ComponentIdentifier AGGREGATORS_GROUP_BASED =
      ComponentIdentifier.builder().name("group-based-aggregator").namespace(AGGREGATORS_NAMESPACE).build();
  private static final ComponentIdentifier AGGREGATORS_SIZE_BASED =
      ComponentIdentifier.builder().name("size-based-aggregator").namespace(AGGREGATORS_NAMESPACE).build();
  private static final ComponentIdentifier AGGREGATORS_TIME_BASED =
      ComponentIdentifier.builder().name("time-based-aggregator").namespace(AGGREGATORS_NAMESPACE).build();

  private AggregatorsUtils() {}

  public static boolean requiresVoidOverride(ComponentIdentifier componentIdentifier) {
    // A null identifier yields false rather than throwing, because Objects.equals handles null on
    // either side.
    return Objects.equals(AGGREGATORS_GROUP_BASED, componentIdentifier) ||
        Objects.equals(AGGREGATORS_SIZE_BASED, componentIdentifier) ||
        Objects.equals(AGGREGATORS_TIME_BASED, componentIdentifier);
  }

}
