/*
 * Reads a bundle's archive as a zip and collects each SVG entry under META-INF/mule-artifact into
 * an IconResultBuilder. The entry whose base name is exactly "icon" becomes the main icon, and
 * every other entry becomes an additional icon keyed by its base name. Any read failure, whether
 * opening the archive or copying an entry, is rethrown as a MuleRuntimeException.
 */
package org.mule.framework.internal.tooling.icon;

import com.mulesoft.mule.framework.api.tooling.icon.IconService;
import com.mulesoft.mule.framework.api.tooling.icon.IconsResult;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class DietIconServiceImpl implements IconService {

  private static final String SVG = ".svg";

  @Override
  public IconsResult getIconsFor(BundleDependency bundleDependency) {
    URI bundleUri = bundleDependency.getBundleUri();
    IconResultBuilder iconResultBuilder = new IconResultBuilder();
    // The zip must stay open for the whole stream pass, because each entry's bytes are read inside
    // forEach. The builder is built before try-with-resources closes the file.
    try (ZipFile file = new ZipFile(new File(bundleUri))) {
      file.stream()
          .filter(entry -> entry.getName().startsWith("META-INF/mule-artifact")
              && entry.getName().toLowerCase().endsWith(SVG))
          .forEach(icon -> {
            try {
              // Only the last path segment is kept, so META-INF/mule-artifact/logo.SVG becomes
              // logo.SVG and then logo. Stripping by length also handles upper-case suffixes,
              // which pass the lower-cased filter.
              String fileName = Paths.get(icon.getName()).getFileName().toString();
              // strip the ".svg" extension to get the icon name
              String iconName = fileName.substring(0, fileName.length() - SVG.length());
              // Case-sensitive match, so Icon.svg is stored as an additional icon named Icon.
              if (iconName.equals("icon")) {
                iconResultBuilder.withIcon(IOUtils.toByteArray(file.getInputStream(icon)));
              } else {
                iconResultBuilder.withAdditionalIcon(iconName, IOUtils.toByteArray(file.getInputStream(icon)));
              }
            } catch (IOException e) {
              // A checked exception cannot leave the lambda, so it is wrapped here, which also
              // ends the stream pass.
              throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Unable to retrieve icons."), e);
            }
          });
      return iconResultBuilder.build();
    } catch (IOException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Unable to retrieve icons."), e);
    }
  }

}
