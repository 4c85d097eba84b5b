/*
 * Supplies a project's issues by running a search query through the "parser" service bean, then
 * evaluating the parsed result for the current user. The query text comes from whichever
 * constructor was used: a Java Callable, a Rhino JavaScript function or a fixed string. The text
 * is worked out again on every getIssues call.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;

public class SearchBasedIssueProvider implements IssuesProvider {
  private String search;
  private Callable<String> searchCallable;
  private NativeFunction jsCallable;

  public SearchBasedIssueProvider(Callable<String> search) {
    this.searchCallable = search;
  }

  public SearchBasedIssueProvider(NativeFunction search) {
    this.jsCallable = search;
  }

  public SearchBasedIssueProvider(String search) {
    this.search = search;
  }

  @Override
  public Iterable<Entity> getIssues(Entity project) {
    try {
      // The Callable wins over the Rhino function, and the function wins over the fixed string.
      // The function is called in the thread's current Context, with itself as both scope and this
      // and with no arguments, and its result is cast to String.
      String query = searchCallable != null ? searchCallable.call() :
                 (
                     jsCallable != null ? (String) jsCallable.call(Context.getCurrentContext(), jsCallable, jsCallable, new Object[0]) : search
                 );
      jetbrains.charisma.smartui.persistent.Context searchCtx = new jetbrains.charisma.smartui.persistent.Context();
      // The parse is limited to a one-element collection holding only the given project, so issues
      // from other projects are not searched.
      return ((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.singleton(project), query, searchCtx)
          .getIssues(searchCtx, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    } catch (Exception e) {
      // Any exception from the callables or the parser is rethrown as an unchecked one, because
      // getIssues declares none.
      throw new RuntimeException(e);
    }
  }
}
