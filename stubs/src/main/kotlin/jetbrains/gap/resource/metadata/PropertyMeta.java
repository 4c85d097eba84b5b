// Stand-in for the host's REST framework: metadata of a plain property.
package jetbrains.gap.resource.metadata;

public class PropertyMeta {
}
