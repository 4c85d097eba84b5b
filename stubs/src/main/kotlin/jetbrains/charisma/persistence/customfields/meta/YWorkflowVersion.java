// Stand-in for the host's script data model: the application name, version and build for workflow tools; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "version")
@XmlAccessorType(XmlAccessType.FIELD)
public class YWorkflowVersion {
  @XmlAttribute
  private String appName;
  @XmlAttribute
  private String version;
  @XmlAttribute
  private String build;

  protected YWorkflowVersion() {
  }

  public YWorkflowVersion(String appName, String version, String build) {
    this.appName = appName;
    this.version = version;
    this.build = build;
  }

  public String getAppName() {
    return appName;
  }

  public String getVersion() {
    return version;
  }

  public String getBuild() {
    return build;
  }
}
