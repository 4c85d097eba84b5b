// Stand-in for the host's script data model: a project with the custom fields and link types its scripts see; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class YProject {
  @XmlAttribute
  private String name;
  @XmlElement(name = "field")
  private List<YCustomField> fields = new ArrayList<YCustomField>();
  @XmlElement(name = "link")
  private List<YLinkType> links = new ArrayList<YLinkType>();

  protected YProject() {
  }

  public YProject(String name, List<YCustomField> fields, List<YLinkType> links) {
    this.name = name;
    this.fields = fields;
    this.links = links;
  }

  public String getName() {
    return name;
  }

  public List<YCustomField> getFields() {
    return fields;
  }

  public List<YLinkType> getLinks() {
    return links;
  }
}
