// Stand-in for the host's script data model: the legacy workflow list; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "workflows")
@XmlAccessorType(XmlAccessType.FIELD)
public class Workflows {
  @XmlElement(name = "workflow")
  private List<Workflow> workflows = new ArrayList<Workflow>();

  protected Workflows() {
  }

  public Workflows(List<Workflow> workflows) {
    this.workflows = workflows;
  }

  public List<Workflow> getWorkflows() {
    return workflows;
  }
}
