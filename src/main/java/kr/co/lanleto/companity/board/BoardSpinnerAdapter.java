/*
 * Supplies board options to the board spinner. The closed spinner shows the chosen entry's label,
 * and the drop-down lists every label, with a check icon and the theme color on the entry set
 * through setSelectedPosition. The items list is the caller's own list, so entries the caller adds
 * or removes appear after notifyDataSetChanged.
 */
package kr.co.lanleto.companity.board;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.common.AppUtils;

public class BoardSpinnerAdapter extends ArrayAdapter<BoardOption>
{
    Context context;
    ArrayList<BoardOption> items;
    LayoutInflater inflater;
    /**
     * Index marked as chosen in the drop-down; it starts at 0 and changes only through
     * setSelectedPosition, not through the spinner's own selection.
     */
    int selectedPosition;

    public BoardSpinnerAdapter(Context context, int textViewResourceId, ArrayList<BoardOption> objects)
    {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        this.inflater = LayoutInflater.from(context);
    }

    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }

    @Override
    public int getCount()
    {
        // Counted from the shared list, so it includes inserts and removals made through the
        // caller's reference.
        return items.size();
    }

    @Override
    public BoardOption getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        DropDownViewHolder holder;
        // Drop-down rows are recycled; their child views are inflated and looked up once, then
        // kept in the view's tag.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.board_spinner_dropdown_item, parent, false);
            CheckedTextView label = (CheckedTextView) convertView.findViewById(R.id.tv_board_spinner_dropdown_item);
            ImageView checkIcon = (ImageView) convertView.findViewById(R.id.iv_board_spinner_dropdown_check);
            holder = new DropDownViewHolder();
            holder.label = label;
            holder.checkIcon = checkIcon;
            convertView.setTag(holder);
        } else
            {
            holder = (DropDownViewHolder) convertView.getTag();
        }
        holder.label.setText(items.get(position).getLabel());
        // Only the marked row gets the check icon and theme color. Every other row is set back to
        // an invisible icon and black text, because a recycled row may still carry the marked
        // look.
        if (position == selectedPosition)
        {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.label.setTextColor(AppUtils.resolveAttribute2(parent.getContext(), R.attr.theme_color));
        }
        else
        {
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.label.setTextColor(convertView.getResources().getColor(R.color.black));
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The closed spinner row is inflated anew on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.board_spinner_item, null);
        TextView tv = rowView.findViewById(R.id.tv_board_spinner_item);
        tv.setText(items.get(position).getLabel());
        return rowView;
    }

    /**
     * Child views of one drop-down row, stored as that row's tag.
     */
    static class DropDownViewHolder
    {
        CheckedTextView label;
        ImageView checkIcon;
    }
}
