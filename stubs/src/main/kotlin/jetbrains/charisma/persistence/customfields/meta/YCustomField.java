// Stand-in for the host's script data model: a custom field as scripts see it (id = the prototype's entity id); see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;

@XmlAccessorType(XmlAccessType.FIELD)
public class YCustomField {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String localizedName;
  @XmlAttribute
  private AccessControlDomain domain;
  @XmlAttribute
  private String id;
  @XmlElement
  private YTypeReference typeRef;

  protected YCustomField() {
  }

  public YCustomField(String name, String localizedName, AccessControlDomain domain, String id) {
    this.name = name;
    this.localizedName = localizedName;
    this.domain = domain;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getLocalizedName() {
    return localizedName;
  }

  public AccessControlDomain getDomain() {
    return domain;
  }

  public String getId() {
    return id;
  }

  public YTypeReference getTypeRef() {
    return typeRef;
  }

  public void setTypeRef(YTypeReference typeRef) {
    this.typeRef = typeRef;
  }

  public YType getType() {
    return typeRef == null ? null : typeRef.getType();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof YCustomField)) {
      return false;
    }
    YCustomField that = (YCustomField) o;
    return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(localizedName, that.localizedName) && Objects.equals(typeRef, that.typeRef);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name);
  }
}
