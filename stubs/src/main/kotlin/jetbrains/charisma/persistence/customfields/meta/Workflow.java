// Stand-in for the host's script data model: a workflow in the legacy workflow list; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Workflow {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private Boolean readOnly;
  @XmlAttribute
  private Long updated;
  @XmlAttribute
  private String updatedBy;
  @XmlElement(name = "rule")
  private List<WorkflowRule> rules = new ArrayList<WorkflowRule>();

  protected Workflow() {
  }

  /** updated is the stored time in milliseconds (or null). */
  public Workflow(String name, Boolean readOnly, Object updated, String updatedBy) {
    this.name = name;
    this.readOnly = readOnly;
    this.updated = updated == null ? null : ((Number) updated).longValue();
    this.updatedBy = updatedBy;
  }

  public String getName() {
    return name;
  }

  public Boolean getReadOnly() {
    return readOnly;
  }

  public Long getUpdated() {
    return updated;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public List<WorkflowRule> getRules() {
    return rules;
  }

  public void setRules(List<WorkflowRule> rules) {
    this.rules = rules;
  }
}
