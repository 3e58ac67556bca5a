/*
 * Identifies one component by its doc id and its location so that selector strings from enrichment
 * files can be tested against it. matches dispatches on the selector's first character: "#"
 * compares the rest with the doc id and "@" compares it with the location.
 */
package org.mule.framework.internal.tooling.type.override.enrichment.model;

import com.mulesoft.mule.framework.api.tooling.type.override.TypeOverrideKey;

import org.mule.runtime.ast.api.ComponentAst;

/**
 * Default implementation of {@link TypeOverrideKey} which evaluates doc ids or component locations.
 */
public class DefaultTypeOverrideKey implements TypeOverrideKey {

  /**
   * Prefix to select a component by its doc id.
   */
  private static final String BY_DOC_ID_PREFIX = "#";

  /**
   * Prefix to select a component by its location.
   */
  private static final String BY_LOCATION_PREFIX = "@";

  /**
   * Either field may be null, and a null field makes every selector of its kind fail to match.
   */
  private final String docId;
  private final String componentLocation;

  public DefaultTypeOverrideKey(ComponentAst componentAst) {
    this.docId = componentAst.getMetadata().getDocAttributes().get("id");
    this.componentLocation = componentAst.getLocation().getLocation();
  }

  public DefaultTypeOverrideKey(String docId, String componentLocation) {
    this.docId = docId;
    this.componentLocation = componentLocation;
  }


  @Override
  public boolean matches(String selectorString) {
    // The comparison is exact and case-sensitive. For example, "#myFlow" matches only a doc id of
    // "myFlow", and "@flow/processors/0" is compared with the location "flow/processors/0". A
    // selector with neither prefix returns false.
    if (selectorString.startsWith(BY_DOC_ID_PREFIX)) {
      return matchesDocId(selectorString.substring(1));
    } else if (selectorString.startsWith(BY_LOCATION_PREFIX)) {
      return matchesLocation(selectorString.substring(1));
    }
    return false;
  }

  private boolean matchesDocId(String selectorString) {
    return docId != null && docId.equals(selectorString);
  }

  private boolean matchesLocation(String selectorString) {
    return componentLocation != null && componentLocation.equals(selectorString);
  }
}
