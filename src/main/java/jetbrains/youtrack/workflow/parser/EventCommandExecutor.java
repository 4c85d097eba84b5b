/*
 * Base command executor for events. It keeps the field and event it was built for, and execute
 * hands each entity straight to the subclass hook handleEvent. It renders a localized sentence
 * naming the event as its presentation, uses the raw event name as its debug description, and
 * reports itself as a tail command.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.workflow.model.Event;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class EventCommandExecutor implements ICommandExecutor {
  private IField field;
  /**
   * Protected so that subclasses can read the event inside handleEvent.
   */
  protected Event event;

  public EventCommandExecutor(IField field, Event event) {
    this.field = field;
    this.event = event;
  }

  public IField getField() {
    return field;
  }

  /**
   * No checks run here; each call goes directly to handleEvent, so any filtering or permission
   * logic belongs to the subclass or the caller.
   */
  public void execute(Entity entity) {
    handleEvent(entity);
  }

  protected abstract void handleEvent(Entity entity);

  public String getPresentation() {
    // The closure is passed as argument {0}, so the escaped event name sits in a bold span inside
    // the translated sentence. For example, an event named A<B is rendered as A&lt;B.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builder) {
        _FunctionTypes._void_P1_E0<? super TBuilderContext> applyClosure = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builder) {
            builder.append("<span class=\"bold\">");
            // The name is HTML-escaped before it is appended, because the builder receives raw
            // markup around it.
            builder.append(HtmlStringUtil.html(event.getName()));
            builder.append("</span>");
          }
        };
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EventCommandExecutor.Send_action_{0}", builder, new Object[]{applyClosure});
      }
    }, false);
  }

  /**
   * Unlike getPresentation, this returns the bare name without localization or markup.
   */
  public String getDebugDescription() {
    return event.getName();
  }

  public boolean isTailCommand() {
    return true;
  }
}
