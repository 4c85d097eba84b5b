// Stand-in for the host's custom field access control: the kind of code that reads fields (each
// domain sees the fields its scripts may use); see README, "Stand-ins".
package jetbrains.charisma.customfields.accessControl;

public enum AccessControlDomain {
  WORKFLOW
}
