/*
 * Orders directories by completion time, oldest first. A directory's time is its .evmeto_complete
 * file's last-modified time when that file exists, and otherwise the directory's own.
 */
package ai.evmeto.ads;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileAgeComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        File file = (File) first;
        // Compare by completion time (marker) or dir mtime
        File marker1 = new File(file, ".evmeto_complete");
        // File.lastModified gives 0 for a missing path, so vanished directories sort first.
        long t1 = marker1.exists() ? marker1.lastModified() : file.lastModified();
        
        File file2 = (File) second;
        File marker2 = new File(file2, ".evmeto_complete");
        long t2 = marker2.exists() ? marker2.lastModified() : file2.lastModified();
        
        return ComparisonsKt.compareValues(t1, t2);
    }
}
