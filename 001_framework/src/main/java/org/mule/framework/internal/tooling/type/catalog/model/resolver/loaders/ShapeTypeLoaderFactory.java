/*
 * Marks type loader factories used for shape definitions, adding no members of its own.
 */
package org.mule.framework.internal.tooling.type.catalog.model.resolver.loaders;

public interface ShapeTypeLoaderFactory extends TypeLoaderFactory {

}
