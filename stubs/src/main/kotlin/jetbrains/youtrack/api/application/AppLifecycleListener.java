// Stand-in for the host's application lifecycle: beans started and stopped with the application; see README, "Stand-ins".
package jetbrains.youtrack.api.application;

/**
 * The start calls start() of every bean of this type once the data is ready, and stop() on shutdown.
 */
public interface AppLifecycleListener {
  void start();

  void stop();
}
