/*
 * Flattens a list of sections, each with a header, its items and an optional footer, into one
 * RecyclerView position range. refreshSections counts the rows, allocates four parallel arrays of
 * that size and records for each position its section, its index in the section and whether it is
 * a header or footer. getItemViewType, onBindViewHolder and the position tests read those arrays,
 * while subclasses supply counts, view holders and binding through the abstract methods. View
 * types -1 and -2 mark headers and footers, and item types default to -3.
 */
package kr.co.lanleto.companity.section;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SectionedAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Parallel arrays indexed by adapter position, all of length totalCount; for header and footer
     * rows itemIndices holds 0.
     */
    private int[] sectionIndices = null;
    private int[] itemIndices = null;
    private boolean[] headerFlags = null;
    private boolean[] footerFlags = null;
    private int totalCount = 0;

    protected abstract boolean hasFooter(int section);

    protected abstract int getItemCountInSection(int section);

    protected abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindHeader(H holder, int sectionIndex);

    protected abstract void bindFooter(F holder, int sectionIndex);

    protected abstract H createHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F createFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItem(VH holder, int section, int positionInSection);

    protected abstract int getSectionCount();

    /**
     * Must stay -1 unless isHeaderViewType is overridden to match, or onCreateViewHolder will
     * build an item holder for headers.
     */
    protected int getHeaderViewType(int section) {
        return -1;
    }

    /**
     * Item types must differ from -1 and -2, which onCreateViewHolder reserves for headers and
     * footers.
     */
    protected int getSectionItemViewType(int section, int position) {
        return -3;
    }

    private void setItemInfo(int position, boolean isHeader, boolean isFooter, int section, int index) {
        headerFlags[position] = isHeader;
        footerFlags[position] = isFooter;
        sectionIndices[position] = section;
        itemIndices[position] = index;
    }


    // Each section contributes a header, its items and an optional footer.
    private int countTotalItems() {
        int n = getSectionCount();
        int total = 0;
        for (int s = 0; s < n; s++) {
            // The 1 is the header, which every section has even when it holds no items.
            total += getItemCountInSection(s) + 1 + (hasFooter(s) ? 1:0);
        }
        return total;
    }


    /**
     * Two sections with 2 and 1 items and a footer only on the first give: 0 header s0, 1 item s0
     * i0, 2 item s0 i1, 3 footer s0, 4 header s1, 5 item s1 i0; the counts must match what
     * countTotalItems saw, or idx runs past the arrays.
     */
    private void buildPositionMap() {
        int idx = 0;
        int n = getSectionCount();

        for (int s = 0; s < n; s++) {
            setItemInfo(idx, true, false, s, 0);
            idx++;
            for (int i = 0; i < getItemCountInSection(s); i++) {
                setItemInfo(idx, false, false, s, i);
                idx++;
            }
            if (hasFooter(s)) {
                setItemInfo(idx, false, true, s, 0);
                idx++;
            }
        }
    }


    private void allocateArrays(int totalCount) {
        sectionIndices = new int[totalCount];
        itemIndices = new int[totalCount];
        headerFlags = new boolean[totalCount];
        footerFlags = new boolean[totalCount];
    }

    /**
     * getItemCount() reports the totalCount from the last call, so call this whenever section data changes.
     * Counting must come before allocation, and allocation before mapping.
     */
    public void refreshSections() {
        totalCount = countTotalItems();
        allocateArrays(totalCount);
        buildPositionMap();
    }

    /**
     * Builds the maps on attach so getItemCount is already correct before the first layout.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        refreshSections();
    }

    /**
     * Builds the maps lazily when nothing has been built yet; a position at or beyond the last
     * refreshed count throws ArrayIndexOutOfBoundsException.
     */
    public boolean isHeaderPosition(int position) {
        if (headerFlags == null)
            refreshSections();
        return headerFlags[position];
    }

    public boolean isFooterPosition(int position) {
        if (footerFlags == null)
            refreshSections();
        return footerFlags[position];
    }

    protected boolean isHeaderViewType(int viewType) {
        return viewType == -1;
    }

    protected boolean isFooterViewType(int viewType) {
        return viewType == -2;
    }

    /**
     * Must stay -2 unless isFooterViewType is overridden to match.
     */
    protected int getFooterViewType(int section) {
        return -2;
    }


    @Override
    public int getItemViewType(int position) {
        if (sectionIndices == null)
            refreshSections();

        int section = sectionIndices[position];
        int index = itemIndices[position];

        if (isHeaderPosition(position))
            return getHeaderViewType(section);
        else if (isFooterPosition(position))
            return getFooterViewType(section);
        else
            return getSectionItemViewType(section, index);
    }

    @Override
    public int getItemCount() {
        // 0 until refreshSections has run once.
        return totalCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // No lazy refresh here; the maps are expected to exist already, since getItemViewType runs
        // before binding.
        int section = sectionIndices[position];
        int index = itemIndices[position];

        if (isHeaderPosition(position))
            bindHeader((H)holder, section);
        else if (isFooterPosition(position))
            bindFooter((F)holder, section);
        else
            bindItem((VH)holder, section, index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (isHeaderViewType(viewType))
            return createHeaderViewHolder(parent, viewType);
        else if (isFooterViewType(viewType))
            return createFooterViewHolder(parent, viewType);
        else
            return createItemViewHolder(parent, viewType);
    }
}
