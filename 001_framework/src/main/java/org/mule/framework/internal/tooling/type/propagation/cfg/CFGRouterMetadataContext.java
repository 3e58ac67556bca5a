/*
 * Computes, for a router, the message type each route produces by applying that route's propagator
 * function to the route's input type. A route's input comes from the innerChainInputs map, keyed
 * by route name, when that map holds the name. Otherwise it is a message built from the router's
 * payload and attributes types. For per-route inputs to take effect, setInnerChainInputs must be
 * called before getRouteOutputMessageTypes, which keys its results by route id in propagator list
 * order.
 */
package org.mule.framework.internal.tooling.type.propagation.cfg;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.metadata.RouterOutputMetadataContext;
import org.mule.runtime.api.util.LazyValue;

/**
 * Implementation of {@link RouterOutputMetadataContext} for the CFG
 */
public class CFGRouterMetadataContext implements RouterOutputMetadataContext {

  /**
   * Pairs a route's id, which keys the output map, and its name, which keys innerChainInputs, with
   * the function that maps the route's input message type to its output type.
   */
  public static class RoutePropagator {

    private final String routeId;
    private final String routeName;
    private final Function<MessageMetadataType, MessageMetadataType> propagator;

    public RoutePropagator(String routeId, String routeName, Function<MessageMetadataType, MessageMetadataType> propagator) {
      this.routeId = routeId;
      this.routeName = routeName;
      this.propagator = propagator;
    }

    public String getRouteId() {
      return routeId;
    }

    public String getRouteName() {
      return routeName;
    }

    public Function<MessageMetadataType, MessageMetadataType> getPropagator() {
      return propagator;
    }
  }

  private final List<RoutePropagator> propagators;
  private final MetadataType input;
  private final MetadataType inputAttributes;
  /**
   * Null until setInnerChainInputs is called, and while it is null every route gets the router
   * input.
   */
  private Map<String, MessageMetadataType> innerChainInputs;

  public CFGRouterMetadataContext(List<RoutePropagator> propagators, MetadataType input,
                                  MetadataType inputAttributes) {
    this.propagators = propagators;
    this.input = input;
    this.inputAttributes = inputAttributes;
  }

  @Override
  public Map<String, Supplier<MessageMetadataType>> getRouteOutputMessageTypes() {
    Map<String, Supplier<MessageMetadataType>> routeOutputMessageTypes = new LinkedHashMap<>();
    for (RoutePropagator routePropagator : propagators) {
      final MessageMetadataType messageMetadataType = getRouteChainOutputMessageType(routePropagator);
      if (messageMetadataType != null) {
        routeOutputMessageTypes.put(routePropagator.getRouteId(), new LazyValue<>(() -> messageMetadataType));
      }
    }
    return routeOutputMessageTypes;
  }

  @Override
  public Supplier<MessageMetadataType> getRouterInputMessageType() {
    // Builds a new MessageMetadataType on every get call.
    return () -> MessageMetadataType.builder().payload(input).attributes(inputAttributes).build();
  }

  public void setInnerChainInputs(Map<String, MessageMetadataType> innerChainInputs) {
    this.innerChainInputs = innerChainInputs;
  }

  public Map<String, MessageMetadataType> getInnerChainInputs() {
    return innerChainInputs;
  }

  private MessageMetadataType getRouteChainOutputMessageType(RoutePropagator routePropagator) {
    return routePropagator.getPropagator().apply(getRouteChainInputOrPassThrough(routePropagator.getRouteName()));
  }

  private MessageMetadataType getRouteChainInputOrPassThrough(String routeName) {
    // The containsKey check means a name mapped to null passes null to the propagator instead of
    // the router input.
    if (innerChainInputs != null && innerChainInputs.containsKey(routeName)) {
      return innerChainInputs.get(routeName);
    }
    return getRouterInputMessageType().get();
  }

}
