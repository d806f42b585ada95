/*
 * Recycler adapter for pinned papers, each row showing author and content with a pin button. Rows
 * read the shared papers list by position; a row tap passes the paper to the listener. The pin
 * button sends a pin or unpin query for that paper and, on a successful non-empty result, passes
 * the re-parsed paper to listener.onPaperChanged. The adapter never changes the list itself, so
 * its owner must update it and notify.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.dataset2.DataSetHelper;
import app.login.MobileQuery;
import app.dataset.DataSetContainer.DataSet;
import app.session.UserValues;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.model.Paper;

import java.util.ArrayList;

/**
 * Entries may be null while a paper is not loaded. Such rows bind blank text, and tapping them
 * shows a toast. A row tap hands the paper to onPaperClick.
 */
public class PinnedPaperAdapter extends RecyclerView.Adapter<PinnedPaperAdapter.PinnedPaperViewHolder> {
    /**
     * Held by reference, not copied; rows are read from it by position.
     */
    private ArrayList<Paper> papers;
    private PaperClickListener listener;

    public PinnedPaperAdapter(Context ctx, ArrayList<Paper> data, String noticeInfo, PaperClickListener listener) {
        this.listener = listener;
        papers = data;
    }

    @Override
    public PinnedPaperAdapter.PinnedPaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.companity_fixed_paper, parent, false);
        return new PinnedPaperViewHolder(itemView);
    }

    /**
     * Click listeners are set once per holder and look the paper up at click time with
     * getAdapterPosition, so a recycled holder acts on the row it shows now.
     */
    class PinnedPaperViewHolder extends RecyclerView.ViewHolder {
        public Button pinButton;
        public TextView fromView;
        public TextView noticeView;

        public PinnedPaperViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Paper paper = papers.get(getAdapterPosition());
                    if (paper != null) {
                        listener.onPaperClick(paper);
                    } else
                        Toast.makeText(v.getContext(), R.string.papaer_not_loaded, Toast.LENGTH_SHORT).show();
                }
            });

            pinButton = itemView.findViewById(R.id.fixed_pinbtn);
            fromView = itemView.findViewById(R.id.fixed_from);
            noticeView = itemView.findViewById(R.id.paper_fix_notice);

            pinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View b) {
                    final Paper item = papers.get(getAdapterPosition());
                    if (item == null) {
                        Toast.makeText(b.getContext(), R.string.papaer_not_loaded, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MobileQuery.ResultCallback cb = new MobileQuery.ResultCallback() {
                        @Override
                        public void deliverResult(DataSet result, String changedKey, String action) {
                            // A failed data set or one with no rows is dropped quietly; otherwise
                            // the first row carries the paper's new state.
                            if (!DataSetHelper.isSuccessDataSet(result) || result.tables.get(0).rows.isEmpty())
                                return;
                            listener.onPaperChanged(PaperHelper.parsePaperFromRecord(result.tables.get(0).rows.get(0)));
                        }
                    };

                    // Parameters are company seq, employee seq and paper id, in that order, for
                    // both pin and unpin.
                    MobileQuery query = new MobileQuery(b.getContext(), cb, 0, null);
                    ArrayList<String> map = new ArrayList<>();
                    map.add(AppConstants.companySeq);
                    map.add(AppConstants.empSeq);
                    map.add(item.getPaperId());
                    // toggles the pin state of the paper
                    query.sendListQuery(item.isPinned() ? "_SCAMobile_UnPinUserPaper" : "_SCAMobile_PinUserPaper", map, true);
                }
            });
        }
    }

    /**
     * A null entry gets blank text, so a recycled row does not keep an earlier paper's values.
     */
    @Override
    public void onBindViewHolder(PinnedPaperAdapter.PinnedPaperViewHolder holder, int position) {
        Paper item = papers.get(position);

        if (item != null) {
            holder.noticeView.setText(item.getContent());
            // Compares as text: the signed-in user's empSeq, turned into a string, against the
            // creator id; a match shows the R.string.me text in place of the creator's name.
            if (String.valueOf(UserValues.empSeq).equals(item.getCreatedBy()))
                holder.fromView.setText(R.string.me);
            else
                holder.fromView.setText(item.getCreatedByName());
        } else {
            holder.fromView.setText("");
            holder.noticeView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return papers.size();
    }
}
