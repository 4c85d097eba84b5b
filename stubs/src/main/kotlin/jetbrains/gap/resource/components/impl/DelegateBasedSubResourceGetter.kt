// Stand-in for the host's REST framework: marks an element resource whose sub-resources come from
// its entity's property delegates (GapResources.subResource).
package jetbrains.gap.resource.components.impl

interface DelegateBasedSubResourceGetter<T>
