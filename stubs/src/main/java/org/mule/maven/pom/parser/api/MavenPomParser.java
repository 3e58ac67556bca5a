// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.maven.pom.parser.api;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.maven.pom.parser.api.model.BundleScope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MavenPomParser {

  private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

  private final Element project;
  private final Map<String, String> properties = new HashMap<>();

  public MavenPomParser(File pomFile) {
    try {
      project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pomFile).getDocumentElement();
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot read pom " + pomFile, e);
    }
    Element parent = child(project, "parent");
    Element propertiesElement = child(project, "properties");
    if (propertiesElement != null) {
      for (Element property : children(propertiesElement)) {
        properties.put(property.getTagName(), property.getTextContent().trim());
      }
    }
    String groupId = text(project, "groupId");
    String version = text(project, "version");
    // Placeholders resolve only from this pom's own properties and coordinates, and the parent
    // gives only a fallback groupId and version; Maven also reads the parent pom's properties.
    properties.put("project.groupId", groupId != null || parent == null ? groupId : text(parent, "groupId"));
    properties.put("project.version", version != null || parent == null ? version : text(parent, "version"));
    properties.put("project.artifactId", text(project, "artifactId"));
  }

  public BundleDescriptor getBundleDescriptor() {
    String packaging = text(project, "packaging");
    return new BundleDescriptor.Builder()
        .setGroupId(properties.get("project.groupId"))
        .setArtifactId(properties.get("project.artifactId"))
        .setVersion(properties.get("project.version"))
        .setType("jar")
        .setClassifier(packaging != null && packaging.startsWith("mule-") ? packaging : null)
        .build();
  }

  public List<BundleDependency> getDependencies() {
    List<BundleDependency> dependencies = new ArrayList<>();
    Element dependenciesElement = child(project, "dependencies");
    if (dependenciesElement == null) {
      return dependencies;
    }
    for (Element dependency : children(dependenciesElement)) {
      String type = text(dependency, "type");
      String scope = text(dependency, "scope");
      // A dependency with no version makes build throw here, whereas Maven takes the version from
      // dependencyManagement.
      dependencies.add(new BundleDependency.Builder()
          .setDescriptor(new BundleDescriptor.Builder()
              .setGroupId(text(dependency, "groupId"))
              .setArtifactId(text(dependency, "artifactId"))
              .setVersion(text(dependency, "version"))
              .setClassifier(text(dependency, "classifier"))
              .setType(type != null ? type : "jar")
              .build())
          .setScope(scope != null ? BundleScope.valueOf(scope.toUpperCase()) : BundleScope.COMPILE)
          .build());
    }
    return dependencies;
  }

  private String text(Element parent, String name) {
    Element element = child(parent, name);
    if (element == null) {
      return null;
    }
    Matcher matcher = PROPERTY.matcher(element.getTextContent().trim());
    StringBuilder value = new StringBuilder();
    while (matcher.find()) {
      String propertyValue = properties.get(matcher.group(1));
      matcher.appendReplacement(value, Matcher.quoteReplacement(propertyValue != null ? propertyValue : matcher.group()));
    }
    return matcher.appendTail(value).toString();
  }

  private static Element child(Element parent, String name) {
    for (Element element : children(parent)) {
      if (element.getTagName().equals(name)) {
        return element;
      }
    }
    return null;
  }

  private static List<Element> children(Element parent) {
    List<Element> elements = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
        elements.add((Element) nodes.item(i));
      }
    }
    return elements;
  }
}
