/*
 * Stand-alone field for stateful events. Its alias text comes from the localizer, and it shares
 * its tree keys with StatefulEventFieldValue.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class StatefulEventAloneCustomField extends EventAloneCustomField {
  public StatefulEventAloneCustomField() {
  }

  @Override
  protected String getAliasPresentation() {
    // This runs from the base class field initializer, so it uses only the localizer bean and no
    // field of this class.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatefulEventAloneCustomField.Event", new Object[0]);
  }

  public Iterable<String> getTreeKeys() {
    return StatefulEventFieldValue.EVENT_TREES;
  }
}
