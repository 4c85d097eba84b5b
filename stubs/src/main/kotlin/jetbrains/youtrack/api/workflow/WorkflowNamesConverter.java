// Stand-in for the host's workflow API: maps predefined workflow names between the old (MPS) and
// new (JS) naming; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow;

public interface WorkflowNamesConverter {
  /** The old name of a new-style name, or null. */
  String getOldName(String newName);

  /** The new name of an old-style name, or null. */
  String getNewName(String oldName);
}
