/*
 * Stand-alone field for stateless events, labelled with a localized action word and sharing
 * StatelessEventFieldValue's tree keys.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class StatelessEventAloneCustomField extends EventAloneCustomField {
  public StatelessEventAloneCustomField() {
  }

  @Override
  protected String getAliasPresentation() {
    // This runs from the base class field initializer, so it relies only on the localizer bean.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatelessEventAloneCustomField.Action", new Object[0]);
  }

  public Iterable<String> getTreeKeys() {
    return StatelessEventFieldValue.ACTION_TREES;
  }
}
