// Stand-in for the host's script data model: a type that scripts see (primitive or entity class),
// written to XML by JAXB; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({YClazz.class, YPrimitiveType.class})
public abstract class YType {
  @XmlID
  @XmlAttribute
  private String name;

  protected YType() {
  }

  protected YType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && name.equals(((YType) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
