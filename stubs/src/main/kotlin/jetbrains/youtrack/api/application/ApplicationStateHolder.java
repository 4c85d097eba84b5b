// Stand-in for the host's application lifecycle: the current state and its listeners; see README, "Stand-ins".
package jetbrains.youtrack.api.application;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Bean "applicationStateHolder". The state only moves forward; every state passed on the way is
 * reached in turn, and the listeners (ApplicationStateListener beans of the context, then those
 * added here) are called for each.
 */
public class ApplicationStateHolder implements ApplicationContextAware {
  private volatile ApplicationState state = ApplicationState.STARTING;
  private final List<ApplicationStateListener> listeners = new CopyOnWriteArrayList<ApplicationStateListener>();
  private ApplicationContext applicationContext;

  public ApplicationState get() {
    return state;
  }

  /**
   * Moves to the given state, calling the listeners for it and for each state in between. A state
   * not later than the current one changes nothing.
   */
  public synchronized void set(ApplicationState target) {
    while (state.isEarlierThan(target)) {
      ApplicationState next = ApplicationState.values()[state.ordinal() + 1];
      state = next;
      for (ApplicationStateListener listener : getListeners()) {
        listener.stateReached(next);
      }
    }
  }

  public void addListener(ApplicationStateListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ApplicationStateListener listener) {
    listeners.remove(listener);
  }

  private List<ApplicationStateListener> getListeners() {
    Set<ApplicationStateListener> result = new LinkedHashSet<ApplicationStateListener>();
    ApplicationContext context = applicationContext != null ? applicationContext : ServiceLocator.getApplicationContext();
    if (context != null) {
      result.addAll(context.getBeansOfType(ApplicationStateListener.class).values());
    }
    result.addAll(listeners);
    return new ArrayList<ApplicationStateListener>(result);
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }
}
