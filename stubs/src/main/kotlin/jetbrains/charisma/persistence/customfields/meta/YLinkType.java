// Stand-in for the host's script data model: an issue link type as scripts see it; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class YLinkType {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String outward;
  @XmlAttribute
  private String inward;
  @XmlAttribute
  private boolean directed;

  protected YLinkType() {
  }

  public YLinkType(String name, String outward, String inward, boolean directed) {
    this.name = name;
    this.outward = outward;
    this.inward = inward;
    this.directed = directed;
  }

  public String getName() {
    return name;
  }

  public String getOutward() {
    return outward;
  }

  public String getInward() {
    return inward;
  }

  public boolean isDirected() {
    return directed;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof YLinkType && Objects.equals(name, ((YLinkType) o).name) && Objects.equals(outward, ((YLinkType) o).outward)
        && Objects.equals(inward, ((YLinkType) o).inward) && directed == ((YLinkType) o).directed;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, outward, inward);
  }
}
