// Stand-in for the host's security model: what a user does with an entity; see README, "Stand-ins".
package jetbrains.youtrack.core.security;

public enum Operation {
  READ, CREATE, UPDATE, DELETE
}
