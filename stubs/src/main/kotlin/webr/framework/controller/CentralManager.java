// Stand-in for the host's web framework: the application's name, version and build (bean
// "centralManager").
package webr.framework.controller;

public class CentralManager {
  private String applicationName = "Issue Tracker";
  private String version = "2026.1";
  private String build = "1000";

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getAppicationVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getAppicationBuild() {
    return build;
  }

  public void setBuild(String build) {
    this.build = build;
  }
}
