/*
 * Looks up localized workflow messages through the localizer bean, and falls back to plain
 * parameter substitution when the lookup fails.
 */
package jetbrains.youtrack.workflow.wrappers;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.internationalization.runtime.Message;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.NativeArray;

public class WFLocalizer {

    protected static Log log = LogFactory.getLog(WFLocalizer.class);


    public static String getMessage(String msgID, List<Object> params) {
        // Null parameters are dropped before formatting, which shifts later ones left: [a, null,
        // b] is passed as the two-element array [a, b].
        params = ListSequence.fromList(params).where(new IWhereFilter<Object>() {
            public boolean accept(Object p) {
                return p != null;
            }
        }).toListSequence();

        try {
            if (params == null || params.size() == 0) {
                return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(msgID, new Object[]{});
            } else {
                return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(msgID, ListSequence.fromList(params).toGenericArray(Object.class));
            }
        } catch (Throwable t) {
            if (log.isTraceEnabled()) {
                log.trace("Not found message with id " + msgID, t);
            }
            return new Message(msgID).substituteParams(params.toArray());
        }

    }

    public static String localize(String msgID, NativeArray params) {
        // A script array is handed over directly as the parameter list.
        return getMessage(msgID, params);
    }

}
