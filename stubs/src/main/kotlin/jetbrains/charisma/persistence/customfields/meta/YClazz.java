// Stand-in for the host's script data model: an entity type as scripts see it, with its fields; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class YClazz extends YType {
  @XmlElement(name = "field")
  private List<YField> fields = new ArrayList<YField>();

  protected YClazz() {
  }

  public YClazz(String name) {
    super(name);
  }

  public List<YField> getFields() {
    return fields;
  }

  /** The field scripts know under the name, or null (subclasses may look fields up elsewhere). */
  public YField findField(String name) {
    for (YField f : fields) {
      if (f.getName().equals(name)) {
        return f;
      }
    }
    return null;
  }
}
