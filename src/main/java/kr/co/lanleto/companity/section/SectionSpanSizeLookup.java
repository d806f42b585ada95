package kr.co.lanleto.companity.section;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Sizes grid cells from the adapter's header and footer flags. These flags reflect the last
 * refreshSections, so they must match the current data.
 */
public class SectionSpanSizeLookup extends GridLayoutManager.c_2 {
    protected SectionedAdapter<?, ?, ?> sectionAdapter = null;
    protected GridLayoutManager layoutManager = null;

    public SectionSpanSizeLookup(SectionedAdapter<?, ?, ?> adapter, GridLayoutManager lm) {
        super();

        sectionAdapter = adapter;
        layoutManager = lm;
    }

    // Headers and footers span the full row; items take a single span.
    @Override
    public int a(int position) {
        if (sectionAdapter.isHeaderPosition(position))
            return layoutManager.M();
        if (sectionAdapter.isFooterPosition(position))
            return layoutManager.M();
        else
            return 1;
    }
}
