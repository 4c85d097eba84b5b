// Stand-in for the host's bean lookup: answers from the Spring context that the start builds.
package jetbrains.springframework.configuration.runtime;

import org.springframework.context.ApplicationContext;

public class ServiceLocator {
  private static volatile ApplicationContext context;

  public static void setApplicationContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  public static ApplicationContext getApplicationContext() {
    return context;
  }

  @SuppressWarnings("unchecked")
  public static <T> T getBean(String name) {
    return (T) context.getBean(name);
  }

  public static <T> T getBean(Class<T> type) {
    return context.getBean(type);
  }

  public static <T> T tryGetBean(String name) {
    return context != null && context.containsBean(name) ? ServiceLocator.<T>getBean(name) : null;
  }
}
