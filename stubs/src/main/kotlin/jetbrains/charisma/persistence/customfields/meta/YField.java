// Stand-in for the host's script data model: a field of an entity type, with the name it is stored under; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class YField {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String dbName;
  @XmlElement
  private YTypeReference typeRef;

  protected YField() {
  }

  public YField(String name, String dbName, YTypeReference typeRef) {
    this.name = name;
    this.dbName = dbName;
    this.typeRef = typeRef;
  }

  public String getName() {
    return name;
  }

  public String getDbName() {
    return dbName;
  }

  public YTypeReference getTypeRef() {
    return typeRef;
  }
}
