// Stand-in for the host's legacy REST layer: marks a resource whose requests run in a transaction
// (every API request does in the stand-in).
package jetbrains.mps.webr.rpc.rest.filter.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Transactional {
}
