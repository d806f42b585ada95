/*
 * Binds board posts to list rows and, while a page is loading, adds one loading row after them.
 * The adapter holds the same list the caller passed in, so rows the caller appends appear once it
 * notifies the adapter. View type 0 is a post row and type 1 is the loading row; getItemViewType
 * makes only the last position the loading row, and only while the loading flag is set. Tapping a
 * post row opens a detail fragment for that post.
 */
package kr.co.lanleto.companity.board;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.controls.LoadingView;
import kr.co.lanleto.companity.common.AppUtils;

public class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * This is the caller's own list object, not a copy, so every change to it must be followed by
     * the matching notify call.
     */
    ArrayList<BoardItem> items;
    /**
     * While true, there is one extra position past the last item, used for the loading row.
     */
    private boolean loading = false;

    public BoardAdapter(ArrayList<BoardItem> items)
    {
        this.items = items;
    }

    /**
     * Row for one post; it looks up its child views once, so binding only sets text and
     * visibility.
     */
    protected class BoardViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView categoryNameView;
        public final TextView titleView;
        public final TextView userNameView;
        public final TextView dateView;
        public final ImageView attachmentIcon;

        public BoardViewHolder(final View itemView)
        {
            super(itemView);

            categoryNameView = (TextView) itemView.findViewById(R.id.tv_category_name);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            userNameView = (TextView) itemView.findViewById(R.id.tv_user_name);
            dateView = (TextView) itemView.findViewById(R.id.tv_begdatetime);
            attachmentIcon = (ImageView) itemView.findViewById(R.id.iv_icon_attachment);

            // The category text takes the theme color attribute from the row's context once, when
            // the row is created.
            categoryNameView.setTextColor(AppUtils.resolveAttribute2(itemView.getContext(), R.attr.theme_color));
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The position is NO_POSITION when the row was removed or the adapter has
                    // changes not yet laid out; the tap is then ignored rather than used as an
                    // index into items.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                    {
                        return;
                    }
                    BoardDetailFragment fg = new BoardDetailFragment();
                    fg.setBoardItem(outerAdapter().items.get(position));

                    // The row's context is cast to the hosting AppCompatActivity, and the detail
                    // fragment is added into the fragment_board_detail container without replacing
                    // what it already holds.
                    FragmentTransaction tr = ((AppCompatActivity) view.getContext()).getSupportFragmentManager().beginTransaction();
                    tr.add(R.id.fragment_board_detail , fg);
                    tr.commit();
                }
            });
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + titleView.getText() + "'";
        }

        /**
         * Gives the click handler the enclosing adapter, so it reads the same list the row was
         * bound from.
         */
        final BoardAdapter outerAdapter()
        {
            return BoardAdapter.this;
        }
    }

    /**
     * Row shown at the end while a page loads; its progress animation starts as soon as it is
     * created.
     */
    protected class LoadingViewHolder extends RecyclerView.ViewHolder
    {
        public LoadingViewHolder(View inflate)
        {
            super(inflate);
            ((LoadingView) inflate.findViewById(R.id.progressBar1)).startAnimation();
        }
    }

    private RecyclerView.ViewHolder createBoardViewHolder(ViewGroup parent, LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.board_item, parent, false);
        return new BoardViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Example: with 20 posts and loading set, the count is 21 and position 20 is the loading
        // row.
        return loading ? items.size() + 1 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                viewHolder = createBoardViewHolder(parent, inflater);
                break;
            case 1:
                View view1 = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new LoadingViewHolder(view1);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Loading rows have nothing to bind.
        if (getItemViewType(position) == 0) {
            BoardItem item = (BoardItem) items.get(position);
            BoardViewHolder boardViewHolder = (BoardViewHolder) viewHolder;

            // converts the server timestamp into the display format
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            SimpleDateFormat converter = new SimpleDateFormat("yyyy.MM.dd HH:mm");

            try
            {
                // The timestamp must match the parser pattern exactly, milliseconds included;
                // otherwise the ParseException is logged and the date text is cleared.
                Date date = parser.parse(item.getBegDateTime());
                boardViewHolder.dateView.setText(converter.format(date));

            }
            catch (ParseException e)
            {
                e.printStackTrace();
                boardViewHolder.dateView.setText("");
            }

            // The file sequence must be a decimal integer string; 0 means no attachment and hides
            // the icon. INVISIBLE keeps the icon's space, so the row layout does not shift.
            if (Integer.parseInt(items.get(position).getFileSeq()) == 0)
            {
                boardViewHolder.attachmentIcon.setVisibility(View.INVISIBLE);
            }
            else
            {
                boardViewHolder.attachmentIcon.setVisibility(View.VISIBLE);
            }

            boardViewHolder.categoryNameView.setText(item.getCategoryName());
            boardViewHolder.titleView.setText(item.getTitle());
            boardViewHolder.userNameView.setText(item.getUserName());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position one past the last post, and only while loading, maps to type 1.
        return loading && position == getItemCount() - 1 ? 1 : 0;
    }

    /**
     * Call this when a request starts; it reports an insertion at items.size(), the slot right
     * after the last post.
     */
    public void showLoading() {
        loading = true;
        notifyItemInserted(items.size());
    }

    public void hideLoading() {
        // Clearing the flag makes getItemCount stop counting the extra row.
        loading = false;
        notifyItemRemoved(items.size());
    }
}
