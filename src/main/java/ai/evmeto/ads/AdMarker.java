/*
 * Empty marker interface with no members; implementing it adds no behaviour.
 */
package ai.evmeto.ads;

public interface AdMarker {
}
