// Stand-in for the host's security model: the permissions that roles grant, each for one operation,
// either on the whole application (global) or per project; see README, "Stand-ins".
package jetbrains.youtrack.core.security;

public enum Permission {
  READ_ISSUE(Operation.READ, false),
  PRIVATE_READ_ISSUE(Operation.READ, false),
  CREATE_ISSUE(Operation.CREATE, false),
  UPDATE_ISSUE(Operation.UPDATE, false),
  PRIVATE_UPDATE_ISSUE(Operation.UPDATE, false),
  DELETE_ISSUE(Operation.DELETE, false),
  READ_PROJECT(Operation.READ, false),
  CREATE_PROJECT(Operation.CREATE, true),
  UPDATE_PROJECT(Operation.UPDATE, false),
  DELETE_PROJECT(Operation.DELETE, false),
  READ_USER(Operation.READ, true),
  CREATE_USER(Operation.CREATE, true),
  UPDATE_USER(Operation.UPDATE, true),
  DELETE_USER(Operation.DELETE, true),
  READ_USERGROUP(Operation.READ, true),
  CREATE_USERGROUP(Operation.CREATE, true),
  UPDATE_USERGROUP(Operation.UPDATE, true),
  DELETE_USERGROUP(Operation.DELETE, true),
  CREATE_WATCH_FOLDER(Operation.CREATE, true),
  UPDATE_WATCH_FOLDER(Operation.UPDATE, true),
  SHARE_WATCH_FOLDER(Operation.UPDATE, true),
  ADMIN_READ_APP(Operation.READ, true),
  ADMIN_UPDATE_APP(Operation.UPDATE, true);

  private final Operation operation;
  private final boolean global;

  Permission(Operation operation, boolean global) {
    this.operation = operation;
    this.global = global;
  }

  public Operation getOperation() {
    return operation;
  }

  /** A global permission is about the application, not about one project. */
  public boolean isGlobal() {
    return global;
  }
}
