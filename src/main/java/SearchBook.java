/**
 * Walks the entries of book resource 9, opened with page size 10, and stops on entries whose
 * selected text fields contain every given query. setFilter must be called first, and nextMatch is
 * then called repeatedly until it returns false.
 */
public final class SearchBook extends Book {

    private int[] codes;
    private String[] queries;
    private int count;
    private boolean pending;

    public SearchBook(int kindCount, int[] kinds) {
        super(kindCount, kinds);
    }

    public final void setFilter(int count, int[] codes, String[] queries) {
        super.open(9, 10);
        this.codes = codes;
        this.queries = queries;
        this.count = count;
        this.pending = true;
    }

    public final boolean nextMatch() {
        boolean match;

        // The first call after setFilter tests the current entry before advancing, so the first
        // entry is not skipped.
        if (pending) {
            pending = false;

            if (total <= 0) return false;

            match = matchesFilter();
            // flag 8: last entry of the whole book
            if ((getEdgeFlags() & 8) != 0) return match;
            if (match) return true;
        }

        while ((getEdgeFlags() & 8) == 0) {
            super.nextEntry();
            if (matchesFilter()) return true;
        }

        return false;
    }

    private boolean matchesFilter() {
        boolean matched = false;

        // Every active slot must match, and with no active slot the result is false. Text is
        // uppercased before the search, so only uppercase queries can match: for example, "BLACK
        // CAT" contains "CAT".
        for (int i = 0; i < count; i++) {
            int c = codes[i];
            // 255 marks an unused filter slot
            if (codes[i] == 255) continue;

            String text = super.getText(c).toUpperCase();
            if (queries[i] == null) continue;

            if (text.indexOf(queries[i]) >= 0) {
                matched = true;
            } else {
                return false;
            }
        }

        return matched;
    }

    public final int getEdgeFlags() {
        return super.getEdgeFlags();
    }

}
