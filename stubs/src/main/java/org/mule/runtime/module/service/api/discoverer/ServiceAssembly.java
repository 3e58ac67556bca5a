// Stand-in for the Mule runtime's type of this name: only what this project calls.
package org.mule.runtime.module.service.api.discoverer;

import java.util.function.Supplier;

public interface ServiceAssembly {

  static ServiceAssemblyBuilder lazyBuilder() {
    return new ServiceAssemblyBuilder();
  }

  ClassLoader getClassLoader();

  Object getServiceProvider();

  Class<?> getServiceContract();

  class ServiceAssemblyBuilder {

    private Supplier<ClassLoader> classLoader;
    private Supplier<?> serviceProvider;
    private String contractClassName;

    public ServiceAssemblyBuilder withName(String name) {
      // The name is dropped in this stub, unlike the Mule runtime's builder, which keeps it as the
      // assembly's name.
      return this;
    }

    public ServiceAssemblyBuilder withClassLoader(Supplier<ClassLoader> classLoader) {
      this.classLoader = classLoader;
      return this;
    }

    public ServiceAssemblyBuilder withServiceProvider(Supplier<?> serviceProvider) {
      this.serviceProvider = serviceProvider;
      return this;
    }

    public ServiceAssemblyBuilder forContract(String contractClassName) {
      this.contractClassName = contractClassName;
      return this;
    }

    public ServiceAssembly build() {
      Supplier<ClassLoader> classLoader = this.classLoader;
      Supplier<?> serviceProvider = this.serviceProvider;
      String contractClassName = this.contractClassName;
      return new ServiceAssembly() {

        @Override
        public ClassLoader getClassLoader() {
          return classLoader.get();
        }

        @Override
        public Object getServiceProvider() {
          return serviceProvider.get();
        }

        @Override
        public Class<?> getServiceContract() {
          try {
            return Class.forName(contractClassName, false, classLoader.get());
          } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Service contract " + contractClassName + " not found", e);
          }
        }
      };
    }
  }
}
