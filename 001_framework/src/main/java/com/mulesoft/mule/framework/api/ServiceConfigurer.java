package com.mulesoft.mule.framework.api;

import java.nio.file.Path;

import org.mule.runtime.api.el.DefaultExpressionLanguageFactoryService;
import org.mule.runtime.api.scheduler.SchedulerService;

/**
 * Customizes the services a {@link MuleFramework} is built with.
 */
public interface ServiceConfigurer {

  /**
   * Takes the services from the exploded services in the given folder.
   */
  ServiceConfigurer withExplodedServicesFrom(Path servicesDir);

  /**
   * Uses the given {@link SchedulerService}.
   */
  ServiceConfigurer withSchedulerService(SchedulerService service);

  /**
   * Uses the given expression language service.
   */
  ServiceConfigurer withExpressionLanguageFactoryService(DefaultExpressionLanguageFactoryService service);

  /**
   * Adds the services needed by the tooling operations.
   */
  ServiceConfigurer enableToolingServices();

  /**
   * Adds the OAuth service.
   */
  ServiceConfigurer enableOAuthService();
}
