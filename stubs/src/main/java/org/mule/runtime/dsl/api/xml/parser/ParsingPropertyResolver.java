// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.dsl.api.xml.parser;

@FunctionalInterface
public interface ParsingPropertyResolver {

  String resolveProperty(String propertyKey);
}
