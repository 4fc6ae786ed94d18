/*
 * Orders files by last-modified time, oldest first. File.lastModified gives 0 for a missing file,
 * so such files sort earliest.
 */
package ai.evmeto.ads;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LastModifiedComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        long t1 = ((File) first).lastModified();
        long t2 = ((File) second).lastModified();
        return ComparisonsKt.compareValues(t1, t2);
    }
}
