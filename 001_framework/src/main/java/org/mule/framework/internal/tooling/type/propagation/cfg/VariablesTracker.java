/*
 * Tracks the metadata types of flow variables as a stack of maps whose top is the current scope.
 * Callers push a level before a nested chain and pop it afterwards, while additions and removals
 * replace the top map with an edited copy. combineVariables merges the maps produced by several
 * chains into one new level. Where a variable was reset by chains that may be skipped, it also
 * unions in the pre-chain type, and a null type if some chain leaves it unset.
 */
package org.mule.framework.internal.tooling.type.propagation.cfg;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.UnionTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.UnionType;
import org.mule.runtime.api.meta.model.nested.ChainExecutionOccurrence;
import org.mule.runtime.api.util.Pair;

public class VariablesTracker {

  /**
   * Unioned into a variable's type when not every chain is sure to set it.
   */
  private static final MetadataType NULL_TYPE = new BaseTypeBuilder(MetadataFormat.JAVA).nullType().build();

  /**
   * The constructor seeds one empty map, so peek and pop have a base level.
   */
  private final Deque<Map<String, MetadataType>> lastVariables;

  public VariablesTracker() {
    lastVariables = new ArrayDeque<>();
    lastVariables.push(new HashMap<>());
  }

  public void addVariablesPreComposable(Map<String, MetadataType> addedVars) {
    // Copies the popped map instead of editing it, because the same map object may also sit lower
    // on the stack.
    Map<String, MetadataType> vars = new HashMap<>(this.lastVariables.pop());
    vars.putAll(addedVars);
    this.lastVariables.push(vars);
  }

  public void combineVariables(List<Pair<Map<String, MetadataType>, ChainExecutionOccurrence>> chainsVariables) {
    combineVariables(chainsVariables, VariablesTracker::unionOf);
  }

  public void combineVariables(List<Pair<Map<String, MetadataType>, ChainExecutionOccurrence>> chainsVariables,
                               BiFunction<MetadataType, MetadataType, MetadataType> combinationFunction) {
    // peek returns null on an empty stack, so the pre-chain view falls back to an empty map.
    Map<String, MetadataType> preChainsVariables =
        Optional.ofNullable(this.lastVariables.peek()).orElse(Collections.emptyMap());
    Map<String, MetadataType> addedVars = new HashMap<>();
    Set<String> alwaysHaveValueSet = new HashSet<>();
    Map<String, Integer> presencePotentiallyExecuted = new HashMap<>();

    // Gather variables
    chainsVariables.forEach(chainVars -> chainVars.getFirst().forEach((variableName, type) -> {
      // Check if a variable is potentially executed to create the union. When at least one chain always exists we don't
      // have to consider the previous values
      if (chainMayNotBeExecuted(chainVars.getSecond())) {
        presencePotentiallyExecuted.put(variableName, presencePotentiallyExecuted.getOrDefault(variableName, 0) + 1);
      } else {
        alwaysHaveValueSet.add(variableName);
      }

      // Ignore variables whose type is unchanged from before the chains
      if (preChainsVariables.containsKey(variableName) && preChainsVariables.get(variableName).equals(type)) {
        // Presence was already counted above, so an unchanged variable still decides whether null
        // and the pre-chain type get added.
        return;
      }

      if (!addedVars.containsKey(variableName)) {
        addedVars.put(variableName, type);
      } else {
        // A null result from the combination function keeps the type gathered so far.
        MetadataType combinedType = combinationFunction.apply(addedVars.get(variableName), type);
        if (combinedType != null) {
          addedVars.put(variableName, combinedType);
        }
      }
    }));

    // Apply combination of pre and post branch if they exist and add null union in case the variable is not always invoked
    for (String name : addedVars.keySet()) {
      // Only variables that no always-executed chain sets are widened.
      if (!alwaysHaveValueSet.contains(name)) {
        MetadataType preChainType = preChainsVariables.get(name);
        if (preChainType != null) {
          addedVars.put(name, unionOf(addedVars.get(name), preChainType));
        }

        // If not all the chains set the variable, null must be in the union
        if (presencePotentiallyExecuted.get(name) != chainsVariables.size()) {
          // Example: three ONCE_OR_NONE chains, two of which set x to String, give a count of 2,
          // not 3, so x becomes String or Null.
          addedVars.put(name, unionOf(addedVars.get(name), NULL_TYPE));
        }
      }
    }

    // Combine
    Map<String, MetadataType> vars = new HashMap<>(preChainsVariables);
    vars.putAll(addedVars);
    // The merged map is pushed above the pre-chain map, which stays beneath it.
    this.lastVariables.push(vars);
  }

  private boolean chainMayNotBeExecuted(ChainExecutionOccurrence occurrence) {
    // UNKNOWN is treated like an optional chain.
    return occurrence.equals(ChainExecutionOccurrence.ONCE_OR_NONE)
        || occurrence.equals(ChainExecutionOccurrence.MULTIPLE_OR_NONE)
        || occurrence.equals(ChainExecutionOccurrence.UNKNOWN);
  }

  public void saveCurrentVariables() {
    // Pushes the same map object again; methods here change the top only by replacing it, so the
    // lower level keeps its contents.
    this.lastVariables.push(this.lastVariables.peek());
  }

  public void enterChain() {
    saveCurrentVariables();
  }

  public void exitChain() {
    goBackToPreviousVariables();
  }

  public Map<String, MetadataType> getCurrentVariables() {
    // Returns the stored map itself, or null if the stack is empty.
    return this.lastVariables.peek();
  }

  public void setCurrentVariables(Map<String, MetadataType> newVars) {
    this.lastVariables.pop();
    this.lastVariables.push(newVars);
  }

  public void addVariable(String name, MetadataType type) {
    Map<String, MetadataType> newVars = new HashMap<>(getCurrentVariables());
    newVars.put(name, type);
    setCurrentVariables(newVars);
  }

  public void goBackToPreviousVariables() {
    this.lastVariables.pop();
  }

  public void removeVariable(String name) {
    Map<String, MetadataType> vars = new HashMap<>(getCurrentVariables());
    vars.remove(name);
    setCurrentVariables(vars);
  }

  private static MetadataType unionOf(MetadataType a, MetadataType b) {
    return unionOf(Arrays.asList(a, b));
  }

  private static MetadataType unionOf(Iterable<MetadataType> types) {
    // Nested unions are flattened and repeats dropped, so unionOf(String, String) ends with a
    // single member.
    UnionTypeBuilder builder = new BaseTypeBuilder(MetadataFormat.JAVA).unionType().flattens().removesRepetitions();
    for (MetadataType type : types) {
      builder.of(type);
    }
    UnionType result = builder.build();
    if (result.getTypes().size() > 1) {
      return result;
    } else {
      // A one-member union is unwrapped to that member.
      return result.getTypes().get(0);
    }
  }
}
