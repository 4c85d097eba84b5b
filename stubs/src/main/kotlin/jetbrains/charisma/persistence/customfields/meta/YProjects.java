// Stand-in for the host's script data model: everything a workflow editor needs to know of the
// instance (bundles, types, projects, defaults, groups); see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "instance")
@XmlAccessorType(XmlAccessType.FIELD)
public class YProjects {
  @XmlElementWrapper(name = "bundles")
  @XmlElement(name = "bundle")
  private List<YBundle> bundles = new ArrayList<YBundle>();
  @XmlElementWrapper(name = "types")
  @XmlElement(name = "type")
  private List<YType> types = new ArrayList<YType>();
  @XmlElementWrapper(name = "projects")
  @XmlElement(name = "project")
  private List<YProject> projects = new ArrayList<YProject>();
  @XmlElement
  private YProject projectDefaults;
  @XmlElementWrapper(name = "groups")
  @XmlElement(name = "group")
  private List<String> groups = new ArrayList<String>();

  protected YProjects() {
  }

  public YProjects(List<YBundle> bundles, List<YType> types, List<YProject> projects, YProject projectDefaults, List<String> groups) {
    this.bundles = bundles;
    this.types = types;
    this.projects = projects;
    this.projectDefaults = projectDefaults;
    this.groups = groups;
  }

  public List<YBundle> getBundles() {
    return bundles;
  }

  public List<YType> getTypes() {
    return types;
  }

  public List<YProject> getProjects() {
    return projects;
  }

  public YProject getProjectDefaults() {
    return projectDefaults;
  }

  public List<String> getGroups() {
    return groups;
  }
}
