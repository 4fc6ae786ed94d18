/*
 * Immutable value holding one viewability reading: whether the view is shown and its window
 * visible, its effective alpha, its visible and total areas in pixels, and a blocked flag.
 * Equality, hash and text form all cover the six fields. Two samples with the same readings
 * therefore compare equal and can serve as map keys or be deduplicated.
 */
package ai.evmeto.ads;

public final class ViewabilitySample {
    public final boolean shown;
    public final boolean windowVisible;
    public final float effectiveAlpha;
    public final long visibleAreaPx;
    public final long totalAreaPx;
    public final boolean blocked;

    public ViewabilitySample(boolean shown, boolean windowVisible, float effectiveAlpha, long visibleAreaPx, long totalAreaPx, boolean blocked) {
        this.shown = shown;
        this.windowVisible = windowVisible;
        this.effectiveAlpha = effectiveAlpha;
        this.visibleAreaPx = visibleAreaPx;
        this.totalAreaPx = totalAreaPx;
        this.blocked = blocked;
    }

    public String toString() {
        return "ViewabilitySample(shown=" + this.shown + ", windowVisible=" + this.windowVisible + ", effectiveAlpha=" + this.effectiveAlpha + ", visibleAreaPx=" + this.visibleAreaPx + ", totalAreaPx=" + this.totalAreaPx + ", blocked=" + this.blocked + ")";
    }

    public int hashCode() {
        // Folds the six fields in declaration order with multiplier 31, so any field change alters
        // the hash.
        int result = Boolean.hashCode(this.shown);
        result = result * 31 + Boolean.hashCode(this.windowVisible);
        result = result * 31 + Float.hashCode(this.effectiveAlpha);
        result = result * 31 + Long.hashCode(this.visibleAreaPx);
        result = result * 31 + Long.hashCode(this.totalAreaPx);
        result = result * 31 + Boolean.hashCode(this.blocked);
        return result;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ViewabilitySample)) return false;
        ViewabilitySample o = (ViewabilitySample) other;
        if (this.shown != o.shown) return false;
        if (this.windowVisible != o.windowVisible) return false;
        // Float.compare treats NaN as equal to NaN and keeps 0.0f apart from -0.0f, matching
        // Float.hashCode, so equal samples always hash alike.
        if (Float.compare(this.effectiveAlpha, o.effectiveAlpha) != 0) return false;
        if (this.visibleAreaPx != o.visibleAreaPx) return false;
        if (this.totalAreaPx != o.totalAreaPx) return false;
        return this.blocked == o.blocked;
    }
}
