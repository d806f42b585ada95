/*
 * Tells a GridLayoutManager how many spans each adapter position takes, using the section
 * adapter's header and footer maps. The adapter and layout manager are stored together and read on
 * every lookup, so a changed span count takes effect on the next layout.
 */
package kr.co.lanleto.companity.section;

import androidx.recyclerview.widget.GridLayoutManager;

public class SectionSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    protected SectionedAdapter<?, ?, ?> sectionAdapter = null;
    protected GridLayoutManager layoutManager = null;

    public SectionSpanSizeLookup(SectionedAdapter<?, ?, ?> adapter, GridLayoutManager lm) {
        super();

        sectionAdapter = adapter;
        layoutManager = lm;
    }

    // Headers and footers span the full row; items take a single span.
    @Override
    public int getSpanSize(int position) {
        // With a span count of 3, headers and footers return 3 and each item returns 1, so items
        // fill rows of three between full-width headers and footers.
        if (sectionAdapter.isHeaderPosition(position))
            return layoutManager.getSpanCount();
        if (sectionAdapter.isFooterPosition(position))
            return layoutManager.getSpanCount();
        else
            return 1;
    }
}
