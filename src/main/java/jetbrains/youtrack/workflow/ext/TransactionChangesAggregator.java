package jetbrains.youtrack.workflow.ext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Gathers the issues that the changes of a transaction touch: the issues added or updated in it,
 * and those that the change analyzers find behind changes of other entities (comments,
 * attachments, links).
 */
public class TransactionChangesAggregator {
  private List<TransactionChangesAnalyzer> analyzers = Collections.emptyList();

  @Autowired(required = false)
  public void setAnalyzers(List<TransactionChangesAnalyzer> analyzers) {
    this.analyzers = analyzers;
  }

  /**
   * The affected issues in the order of their changes, each once; removed issues are left out.
   */
  public Set<Entity> getChangedIssues(Iterable<TransientEntityChange> changes) {
    Set<Entity> issues = new LinkedHashSet<Entity>();
    if (changes == null) {
      return issues;
    }
    for (TransientEntityChange change : changes) {
      if ("Issue".equals(change.getTransientEntity().getType()) && change.getChangeType() != EntityChangeType.REMOVE) {
        issues.add(change.getTransientEntity());
      }
      for (TransactionChangesAnalyzer analyzer : analyzers) {
        if (analyzer.isApplicableTo(change)) {
          issues.addAll(analyzer.getAffectedIssues(change));
        }
      }
    }
    issues.removeIf(issue -> ((TransientEntity) issue).isRemoved());
    return issues;
  }
}
