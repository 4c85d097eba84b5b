// Stand-in for the host's script data model: a rule in the legacy workflow list, with the projects it is attached to; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowRule {
  @XmlAttribute
  private String name;
  @XmlElement(name = "project")
  private List<String> projects = new ArrayList<String>();

  protected WorkflowRule() {
  }

  public WorkflowRule(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public List<String> getProjects() {
    return projects;
  }

  public void setProjects(List<String> projects) {
    this.projects = projects;
  }
}
