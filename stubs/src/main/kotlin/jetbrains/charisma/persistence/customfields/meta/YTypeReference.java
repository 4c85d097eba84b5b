// Stand-in for the host's script data model: a type with a cardinality (the type is written by name); see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;

@XmlAccessorType(XmlAccessType.FIELD)
public class YTypeReference {
  @XmlIDREF
  @XmlAttribute
  private YType type;
  @XmlAttribute
  private YCardinality cardinality;

  protected YTypeReference() {
  }

  public YTypeReference(YType type, YCardinality cardinality) {
    this.type = type;
    this.cardinality = cardinality;
  }

  public YType getType() {
    return type;
  }

  public YCardinality getCardinality() {
    return cardinality;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof YTypeReference && type.equals(((YTypeReference) o).type) && cardinality == ((YTypeReference) o).cardinality;
  }

  @Override
  public int hashCode() {
    return type.hashCode() * 31 + cardinality.hashCode();
  }
}
