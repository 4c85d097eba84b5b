/*
 * Signals that a rule property is missing or has the wrong type, keeping the property name, the
 * expected JavaScript and Java types, and the actual class. Its message is localized on request
 * and reports either the empty value or the expected type.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RulePropertyException extends RuntimeException {
  private String property;
  private String jsType;
  private Class[] javaTypes;
  private Class actualClass;
  /**
   * When non-null, this tells whether the property was null or undefined, and the message then
   * ignores jsType.
   */
  private EmptyValue empty;

  public RulePropertyException(String property, String jsType, Class[] javaTypes, Class actualClass, EmptyValue empty) {
    this.property = property;
    this.jsType = jsType;
    this.javaTypes = javaTypes;
    this.actualClass = actualClass;
    this.empty = empty;
  }

  @Override
  public String getLocalizedMessage() {
    // For example, property "title" with empty set to UNDEFINED gives the "is undefined" text,
    // while empty set to null gives the text naming jsType.
    if (empty != null) {
      return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("RulePropertyException.Rule_s_{0}_is_{1}", new Object[]{property, (empty == EmptyValue.NULL) ? "null" : "undefined"});
    } else {
      return ServiceLocator.<Localizer>getBean("localizer").localizedMsg("RulePropertyException.Rule_s_{0}_property_should_be_of_type{1}", new Object[]{property, jsType});
    }
  }

  public String getProperty() {
    return property;
  }

  public String getJsType() {
    return jsType;
  }

  public Class[] getJavaTypes() {
    return javaTypes;
  }

  public Class getActualClass() {
    return actualClass;
  }

  public EmptyValue getEmpty() {
    return empty;
  }

  public static enum EmptyValue {
    NULL, UNDEFINED;

  }
}
