/*
 * Keeps a list of text ranges, with inclusive start and end, in step with edits to the text they
 * mark. Insertions and deletions shift the ranges that follow the edit and mark the ranges they
 * cut into as dirty. findRange and hasPendingRanges consider only ranges that are not dirty.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

public class RangeTracker {
    public List<Range> ranges;

    public static class Range {
        public int end;
        public boolean dirty;
        public int start;
    }

    /* Returns the clean range that ends right before the given offset. */
    public Range findRange(int offset) {
        int end = offset - 1;
        for (Range range : this.ranges) {
            if (!range.dirty && range.end == end) {
                return range;
            }
        }
        return null;
    }

    /**
     * Returns true as soon as any range is clean, and false for an empty list or when every range
     * is dirty.
     */
    public boolean hasPendingRanges() {
        boolean result = false;
        if (this.ranges.size() == 0) {
            return result;
        }
        Iterator<Range> iterator = this.ranges.iterator();
        do {
            if (iterator.hasNext()) {
                if (!iterator.next().dirty) {
                    result = true;
                }
            } else {
                return result;
            }
        } while (!result);
        return result;
    }

    /**
     * offset is the end of the deleted span and length its size. Example: for range 2..8, deleting
     * 3 characters that end at 6 gives start 3. The range is cut and marked dirty, and its end
     * drops by min(6, 9) - 3 = 3, to 5. Ranges starting inside the span are removed, and those at
     * or after offset shift left by length.
     */
    public void onTextDeleted(int offset, int length) {
        int start = offset - length;
        Iterator<Range> iterator = this.ranges.iterator();
        while (iterator.hasNext()) {
            Range range = iterator.next();
            if (offset <= range.start) {
                range.start -= length;
                range.end -= length;
            } else if (start <= range.start) {
                iterator.remove();
            } else if (start <= range.end) {
                range.dirty = true;
                range.end -= Math.min(offset, range.end + 1) - start;
            }
        }
    }

    /**
     * A null string changes nothing. Inserting at or before a range's start shifts the range;
     * inserting after its start, up to its end, grows it and marks it dirty.
     */
    public void onTextInserted(int offset, String insertedString) {
        if (insertedString != null) {
            int length = insertedString.length();
            for (Range range : this.ranges) {
                if (offset <= range.start) {
                    range.start += length;
                    range.end += length;
                } else if (offset > range.start && offset <= range.end) {
                    range.end += length;
                    range.dirty = true;
                }
            }
        }
    }
}
