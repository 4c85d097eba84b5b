/*
 * Static checks called from workflow rules; each throws an exception when a field is empty or a
 * condition fails. The overloads without a context parameter take the context from the
 * scriptingContextHolder bean and cast it to EventContext. The exceptions carry the issue and the
 * rule name from that context.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.charisma.workflow.exceptions.AssertException;
import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.model.AbstractScriptingContext;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Assertion {
  public Assertion() {
  }

  public static void require(EventContext ctx, @NotNull PersistentEntityWrapper entity, @NotNull String fieldName, @Nullable String message) {
    Object value = entity.get(fieldName);
    // An empty collection counts as missing, so a multi-value field with no values fails just like
    // a null field.
    if (value instanceof Iterable) {
      Iterable<Object> iterable = (Iterable) value;
      if (Sequence.fromIterable(iterable).isEmpty()) {
        value = null;
      }
    }
    if (value == null) {
      // Without a message, the exception is built from the field name alone.
      if (message == null) {
        throw new FieldRequiredException(ctx.getIssue().getIssue(), ctx.getRuleFqName(), fieldName);
      }
      throw new FieldRequiredException(ctx.getIssue().getIssue(), ctx.getRuleFqName(), fieldName, message);
    }
  }

  public static void checkCondition(@NotNull final Boolean check, final String errorMessage) {
    check((EventContext) ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get(), check, errorMessage);
  }

  public static void require(@NotNull PersistentEntityWrapper entity, @NotNull String fieldName, @Nullable String message) {
    require((EventContext) ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get(), entity, fieldName, message);
  }

  public static void check(AbstractScriptingContext ctx, Boolean checkTrue, String errorMessage) {
    if (ctx instanceof EventContext) {
      EventContext eventCtx = (EventContext) ctx;
      // Inside an event, a null check value is reported with its own localized message instead of
      // errorMessage.
      if (checkTrue == null) {
        throw new AssertException(eventCtx.getIssue().getIssue(), eventCtx.getRuleFqName(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Assertion.Workflow_rule_assertion_error_null_value_passed_for_assertion_check", new Object[0]));
      }
      if (!checkTrue) {
        throw new AssertException(eventCtx.getIssue().getIssue(), eventCtx.getRuleFqName(), errorMessage);
      }
    } else {
      // Outside an event context, null and false are treated alike, and the exception carries no
      // issue or rule name.
      if (checkTrue == null || !checkTrue) {
        throw new AssertException(null, null, errorMessage);
      }
    }
  }
}
