package kr.co.lanleto.companity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.login.MobileQuery;
import app.dataset.DataSetContainer.DataRow;
import app.dataset.DataSetContainer.DataSet;
import service.PaperCreateTask;
import app.session.UserValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.controls.LoadingView;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.org.WindowUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeenListFragment extends Fragment implements BackPressHandler {

    private ArrayList<FeedbackItem> selectedItems = new ArrayList<>();
    private ArrayList<FeedbackItem> unseenItems = new ArrayList<>();
    private ArrayList<FeedbackItem> seenItems = new ArrayList<>();
    private Button readButton, unreadButton, remarkButton;
    private RecyclerView recyclerView;
    private SeenAdapter seenAdapter;
    private Button notifyButton;
    private String senderId;
    private boolean allSelected;
    private TextView selectAllText;
    private String paperId;
    private TextView selectedCountText;
    private LoadingView loadingView;
    boolean opinionEnabled;

    //0: read, 1: unread, 2: receivers
    int seenMode;

    private void showMode(int mode) {
        if (getView() != null) {
            seenMode = mode;
            selectedItems.clear();

            readButton.setSelected(mode == 0);
            unreadButton.setSelected(mode == 1);
            readButton.setEnabled(mode != 0);
            unreadButton.setEnabled(mode != 1);

            remarkButton.setSelected(false);
            remarkButton.setEnabled(true);

            int count;

            if (mode == 2) {
                // the sender's own entry is replaced by an entry for the current user
                ArrayList<FeedbackItem> receivers = new ArrayList<>();
                receivers.addAll(seenItems);
                receivers.addAll(unseenItems);
                FeedbackItem meItem = new FeedbackItem();
                meItem.setEmpSeq(senderId);

                if ((count = receivers.indexOf(meItem)) != -1) {
                    receivers.remove(count);
                }

                meItem.setUserName(getString(R.string.me));
                meItem.setEmpSeq(AppConstants.empSeq);
                receivers.add(meItem);
                seenAdapter.setItems(receivers);
            } else {
                seenAdapter.setItems(mode == 0 ? seenItems : unseenItems);
            }

            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getSpanCount()));
            seenAdapter.notifyDataSetChanged();
            recyclerView.setAdapter(seenAdapter);

            View unseenCountTxt = getView().findViewById(R.id.unseen_count_container);
            unseenCountTxt.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        }
    }

    private void loadSeenList() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation();

        readButton.setSelected(seenMode == 0);
        readButton.setEnabled(seenMode != 0);
        unreadButton.setEnabled(seenMode != 1);
        unreadButton.setSelected(seenMode == 1);

        MobileQuery.ResultCallback seenListCB = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSet ds, String changedKey, String action) {
                loadingView.setVisibility(View.GONE);
                unreadButton.setEnabled(true);
                readButton.setEnabled(true);

                if (ds.tables.get(0).name.equals("ErrorMessage") ||
                        ds.tables.get(0).columns.indexOf("ErrorMessage") != -1) {
                    return;
                }

                for (DataRow row : ds.tables.get(0).rows) {
                    FeedbackItem item = new FeedbackItem();
                    item.setEmpSeq(row.getValueByName("EmpSeq"));
                    item.setUserName(row.getValueByName("UserName"));

                    if (row.getValueByName("IsSeen").equals("1")) {
                        seenItems.add(item);
                    } else {
                        unseenItems.add(item);
                    }
                }

                showMode(seenMode);
            }
        };

        ArrayList<String> params = new ArrayList<>();
        params.add(AppConstants.companySeq);
        params.add(AppConstants.empSeq);
        params.add(paperId);

        MobileQuery seenListQ = new MobileQuery(getActivity(), seenListCB, 0, null);
        seenListQ.sendListQuery("_SCAMobile_GetPaperSeenList", params, true);
    }

    @Override
    public void onDestroyView() {
        WindowUtils.setTransparentStatusBar(getActivity(), getActivity().findViewById(R.id.addcreate));
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        WindowUtils.setLightStatusBar(getActivity(), container);
        View rootView = inflater.inflate(R.layout.fragment_notice_seen_list, container, false);

        readButton = rootView.findViewById(R.id.button_read);
        unreadButton = rootView.findViewById(R.id.button_unread);
        remarkButton = rootView.findViewById(R.id.button_remark);
        loadingView = rootView.findViewById(R.id.loading_view);
        selectedCountText = rootView.findViewById(R.id.selected_count_txt);
        notifyButton = rootView.findViewById(R.id.notify_btn);


        Bundle bundle = getArguments();
        paperId = bundle.getString("paper_bundle");
        seenMode = bundle.getInt("seenMode");
        opinionEnabled = bundle.getBoolean("OpinionEnabled", false);
        selectAllText = rootView.findViewById(R.id.selectall_txt);
        loadSeenList();

        if (seenMode == 2) {
            senderId = bundle.getString("sender");
            readButton.setVisibility(View.GONE);
            unreadButton.setVisibility(View.GONE);
            remarkButton.setVisibility(View.GONE);
            TextView headerTxt = rootView.findViewById(R.id.toolbar_header_txt);
            headerTxt.setText(getString(R.string.receiver_label));
        } else {

            selectAllText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (seenMode == 1) {
                        allSelected = !allSelected;
                        for (int i = 0; i < unseenItems.size(); i++) {
                            unseenItems.get(i).setSelected(allSelected);
                        }

                        seenAdapter.notifyDataSetChanged();
                        selectedItems.clear();

                        if (allSelected) {
                            selectAllText.setTextColor(getResources().getColor(R.color.selected_all));
                            selectedItems.addAll(unseenItems);
                            notifyButton.setVisibility(View.VISIBLE);
                        } else {
                            selectAllText.setTextColor(getResources().getColor(R.color.select_all_inactive));
                            notifyButton.setVisibility(View.GONE);
                        }

                        selectedCountText.setText(getString(R.string.selected_count, String.valueOf(selectedItems.size())));
                    }
                }
            });

            remarkButton.setVisibility(opinionEnabled ? View.VISIBLE : View.GONE);
        }

        recyclerView = rootView.findViewById(R.id.seen_view_recycler);
        seenAdapter = new SeenAdapter();
        seenAdapter.setItems(seenItems);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getSpanCount()));
        recyclerView.setAdapter(seenAdapter);

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMode(0);
            }
        });

        unreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMode(1);
            }
        });

        remarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRemarks();
            }
        });

        rootView.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (seenMode == 1) {

                    try {
                        JSONObject notifyIR = new JSONObject();
                        notifyIR.put("DsnBis", UserValues.dsnBis);
                        notifyIR.put("DsnOper", UserValues.dsnOper);
                        notifyIR.put("NotiYN", 1);
                        notifyIR.put("OperationType", 3);
                        notifyIR.put("CompanySeq", UserValues.companySeq);
                        notifyIR.put("NotiBody", bundle.getString("paper_title"));
                        notifyIR.put("PaperId", paperId);
                        notifyIR.put("CreatedBy", String.valueOf(UserValues.empSeq));

                        JSONArray receivers = new JSONArray();
                        for (FeedbackItem item : selectedItems) {
                            receivers.put(item.getEmpSeq());
                        }

                        notifyIR.put("Receivers", receivers);

                        for (int i = 0; i < unseenItems.size(); i++) {
                            unseenItems.get(i).setSelected(false);
                        }

                        seenAdapter.notifyDataSetChanged();
                        selectedItems.clear();

                        PaperCreateTask task = new PaperCreateTask(new PaperCreateTask.PaperCreateCallback() {
                            @Override
                            public void onResult(DataSet ds) {
                                //no-op
                            }

                            @Override
                            public void onRawResponse(String msg) {
                                Toast.makeText(getActivity(), getString(R.string.selected_user_notified), Toast.LENGTH_SHORT).show();
                                selectedCountText.setText(getString(R.string.selected_count, String.valueOf(selectedItems.size())));
                                notifyButton.setVisibility(View.GONE);
                            }
                        }, getActivity());
                        task.execute(notifyIR.toString());

                    } catch (Exception e) {
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView().post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    View statusBar = getView().findViewById(R.id.statusBarSub);
                    statusBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        if (isAdded()) {
            getView().findViewById(R.id.statusBarSub).setBackgroundColor(Color.WHITE);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom, R.animator.push_to_bottom);
            transaction.remove(this);
            transaction.commit();
        }
        return true;
    }

    public int getSpanCount() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        int totalItemWidth = (int) getResources().getDimension(R.dimen.seen_item_total_width);
        int recyclerMargin = (int) getResources().getDimension(R.dimen.seen_recyler_margin);
        return (int) ((width - recyclerMargin) / (float) totalItemWidth);
    }

    void loadRemarks() {
        if (isAdded()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation();
            readButton.setSelected(false);
            unreadButton.setSelected(false);
            remarkButton.setEnabled(false);
            remarkButton.setSelected(true);
            readButton.setEnabled(true);
            unreadButton.setEnabled(true);

            final ArrayList<RemarkAdapter.RemarkItem> remarkItems = new ArrayList<>();
            final RemarkAdapter adapter = new RemarkAdapter(remarkItems, getActivity());
            LinearLayoutManager mgmnt = new CustomLinearlayoutManager(getActivity());
            mgmnt.setOrientation(LinearLayoutManager.VERTICAL);
            mgmnt.setReverseLayout(false);
            recyclerView.setLayoutManager(mgmnt);
            recyclerView.setAdapter(adapter);

            ArrayList<String> params = new ArrayList<>();
            params.add(AppConstants.companySeq);
            params.add(AppConstants.empSeq);
            params.add(paperId);

            MobileQuery.ResultCallback remarksCB = new MobileQuery.ResultCallback() {
                @Override
                public void deliverResult(DataSet ds, String changedKey, String action) {
                    loadingView.setVisibility(View.GONE);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    sdf.setTimeZone(TimeZone.getDefault());
                    SimpleDateFormat utcSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    for (DataRow row : ds.tables.get(0).rows) {
                        RemarkAdapter.RemarkItem item = new RemarkAdapter.RemarkItem();
                        item.setModified(row.getValueByName("RemarksStatus").equals("U"));
                        item.setRemark(row.getValueByName("Remarks"));
                        item.setPhotoUrl(row.getValueByName("EmpSeq"));
                        item.setUserName(row.getValueByName("UserName"));
                        try {
                            String date = sdf.format(utcSdf.parse(row.getValueByName("UpdateDate").replace("T", " ")));
                            item.setDate(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        remarkItems.add(item);
                    }

                    adapter.notifyDataSetChanged();
                }
            };

            MobileQuery mq = new MobileQuery(getActivity(), remarksCB, 0, null);
            mq.sendListQuery("_SCAMobile_GetPaperRemarks", params, true);
        }
    }

    private class SeenViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        TextView nameView;
        View checkView;

        public SeenViewHolder(View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.seen_item_dp);
            nameView = itemView.findViewById(R.id.seen_item_name);
            checkView = itemView.findViewById(R.id.seen_item_chk);

            if (seenMode != 2) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (seenMode == 1) {
                            boolean newState = !unseenItems.get(getAdapterPosition()).isSelected();
                            unseenItems.get(getAdapterPosition()).setSelected(newState);

                            if (newState) {
                                selectedItems.add(unseenItems.get(getAdapterPosition()));
                            } else {
                                selectedItems.remove(unseenItems.get(getAdapterPosition()));
                            }
                            seenAdapter.notifyItemChanged(getAdapterPosition());
                            selectedCountText.setText(getString(R.string.selected_count, String.valueOf(selectedItems.size())));

                            if (selectedItems.size() > 0) {
                                notifyButton.setVisibility(View.VISIBLE);
                            } else {
                                notifyButton.setVisibility(View.GONE);
                            }

                            if (selectedItems.size() == unseenItems.size()) {
                                allSelected = true;
                                selectAllText.setTextColor(getResources().getColor(R.color.selected_all));
                            } else {
                                allSelected = false;
                                selectAllText.setTextColor(getResources().getColor(R.color.select_all_inactive));
                            }
                        }
                    }
                });
            }
        }
    }

    private class SeenAdapter extends RecyclerView.Adapter<SeenViewHolder> {

        private ArrayList<FeedbackItem> items;

        SeenAdapter() {}

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItems(ArrayList<FeedbackItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(SeenViewHolder holder, int position) {
            holder.nameView.setText(items.get(position).getUserName());
            GlideRequestBuilder<Drawable> builder = ImageLoader
                    .with(getActivity())
                    .load(PaperHelper.buildImageUrl(items.get(position).getEmpSeq()));
            builder.centerCrop();
            builder.placeholder(R.drawable.user);
            builder.diskCacheStrategy(DiskCacheStrategy.DATA);
            builder.into(holder.avatarView);

            int visibleState = items.get(position).isSelected() ? View.VISIBLE : View.GONE;
            holder.checkView.setVisibility(visibleState);
            View selectedBg = holder.itemView.findViewById(R.id.selected_bg);
            selectedBg.setVisibility(visibleState);
        }

        @Override
        public SeenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.seen_people_item, parent, false);
            return new SeenViewHolder(itemView);
        }
    }
}
