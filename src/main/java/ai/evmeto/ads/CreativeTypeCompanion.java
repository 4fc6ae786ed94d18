/*
 * Empty class with no members; an instance carries no state or behaviour.
 */
package ai.evmeto.ads;

public final class CreativeTypeCompanion {
}
