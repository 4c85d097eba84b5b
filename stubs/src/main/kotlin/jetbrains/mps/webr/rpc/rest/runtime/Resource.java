// Stand-in for the host's legacy REST layer: marks a REST resource class.
package jetbrains.mps.webr.rpc.rest.runtime;

public interface Resource {
}
