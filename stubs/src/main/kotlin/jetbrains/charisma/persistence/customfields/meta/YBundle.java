// Stand-in for the host's script data model: a set of field values (a bundle) by name; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class YBundle {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String type;
  @XmlElement(name = "value")
  private List<String> values = new ArrayList<String>();

  protected YBundle() {
  }

  public YBundle(String name, String type, List<String> values) {
    this.name = name;
    this.type = type;
    this.values = values;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public List<String> getValues() {
    return values;
  }
}
