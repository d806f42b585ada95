/*
 * Lets the user add new text or date options to an existing vote, each with optional image, video,
 * map or web-link attachments, and sends them to the server. onCreateView sets up an adapter over
 * the vote's existing options, an input row and an attachment toolbar. addOption moves the option
 * being composed into the adapter's list and into a list of new options only, and onActivityResult
 * attaches picker results to that option. On confirm, submitVote gathers local image and video
 * paths, uploadAttachments sends each file and counts the replies, and once none remain
 * sendVoteItems posts the new options as XML. The parsed reply is kept until the fragment
 * detaches, when it is handed to the registered ResultListener.
 */
package kr.co.lanleto.companity.Vote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.login.MobileQuery;
import app.dataset.DataSetContainer;
import app.dataset2.PrefStore;
import app.session.UserValues;
import service.FileTransfer;
import app.upload.UploadResult;

import kr.co.lanleto.companity.BackPressHandler;
import kr.co.lanleto.companity.MapViewActivity;
import kr.co.lanleto.companity.MediaPickerActivity;
import kr.co.lanleto.companity.PaperHelper;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.Search.SearchActivity;
import kr.co.lanleto.companity.Search.SearchItem;
import kr.co.lanleto.companity.StoreLocation;
import kr.co.lanleto.companity.calendar.CalendarFragment;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.model.VoteItem;

/**
 * Serves as the host's back-press handler and as the date picker's time-selection target;
 * onBackPressed and onTimeSelected are those two entry points.
 */
public class VoteOptionAddFragment extends Fragment implements BackPressHandler ,TimeSelectListener{
    private CompanityOptionView addOptionView;
    private KeyBoardOptionView keyboardOptionView;
    /**
     * Read from the arguments and compared with AppConstants.ITEM_TYPE_DATE and ITEM_TYPE_TEXT. It
     * decides whether the input row takes typed text or opens the date picker, and how titles are
     * encoded when sent.
     */
    private int optionType;
    /**
     * Holds only the options added here, in the order added, and these are the ones serialized and
     * sent. The adapter's list, which is the parameter also named voteItems in addOption, holds
     * the existing options followed by these same objects.
     */
    private ArrayList<VoteItem> voteItems;
    /**
     * Days already taken by an option, passed to the date picker. Days are added when existing
     * titles are parsed and when a date is picked, and removed when a row or the draft is
     * discarded.
     */
    private ArrayList<CalendarDay> unselectableDates;
    /**
     * True while the date picker area is expanded; showDatePicker and showCalendar set it, and
     * hideCalendar clears it.
     */
    private boolean calendarVisible;
    /**
     * The option being composed in the input row. onActivityResult fills its attachment list, and
     * addOption hands it over and replaces it with a fresh instance.
     */
    private VoteItem currentItem;
    private String paperId;
    /**
     * Called from onDetach with the server's reply, so it must be set through setResultListener
     * before a successful submit dismisses the fragment.
     */
    ResultListener resultListener;
    /**
     * Positional query parameters: company sequence at 0, employee sequence at 1, paper id at 2,
     * and the generated XML inserted at 3 by sendVoteItems.
     */
    ArrayList<String> optionValues;
    PrefStore serverConfig;
    /**
     * Maps a local media path to the index in voteItems of the option using it; an entry is
     * removed when its upload reports success. Two options sharing one path leave a single entry.
     */
    HashMap<String,Integer> pendingUploads;
    /**
     * Maps a local media path to the store key the server reported, which buildAttachmentXml
     * writes as MediaURL.
     */
    HashMap<String,String> uploadedUrls;
    /**
     * Maps the store key generated for an upload back to the local absolute path, so a result that
     * names only the key can be matched to its file.
     */
    HashMap<String,String> uploadKeys;
    ProgressDialog progressDialog;
    /**
     * Counts the uploads still awaited. sendVoteItems runs when it reaches zero, whether through
     * upload results or skipped missing files.
     */
    int pendingUploadCount;
    /**
     * Set only after the server accepts the new options; a non-null value marks a successful
     * submit for onDetach.
     */
    Paper uploadResult;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       View view=inflater.inflate(R.layout.fragment_vote_option_add,container,false);
       RecyclerView recyclerView=view.findViewById(R.id.vote_option_recycler);
       Bundle args=getArguments();
        calendarVisible=false;
        // The arguments must supply optionType, paperId and a serializable voteItems list; without
        // a bundle this call fails.
        optionType=args.getInt("optionType");
        paperId=args.getString("paperId");
        voteItems=new  ArrayList<VoteItem>();
        unselectableDates=new ArrayList<CalendarDay>();
        currentItem=new VoteItem();
        optionValues=new ArrayList<>();
        // This one list instance backs the adapter and also receives new options in addOption, so
        // the rows and the data stay in step.
        final ArrayList<VoteItem> items=(ArrayList<VoteItem>) args.getSerializable("voteItems");

        // One Calendar is reused for every parsed title.
        Calendar calendar = Calendar.getInstance();
       if(optionType== AppConstants.ITEM_TYPE_DATE){

           // dates already used by existing options cannot be picked again
           for(int i=0;i<items.size();i++){

               try {
                   // Titles are parsed with the default-locale LONG format, the same format
                   // addOption writes. A title that does not match throws ParseException, which is
                   // only logged, so its day stays selectable.
                   calendar.setTimeInMillis(DateFormat.getDateInstance(DateFormat.LONG)
                           .parse(items.get(i).getVoteTitle()).getTime());
                   // Calendar.MONTH is zero-based, and the CalendarDay built here keeps that
                   // convention, as the one in onTimeSelected does.
                   CalendarDay day=new CalendarDay(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
                   unselectableDates.add(day);
               } catch (ParseException e) {
                   e.printStackTrace();
               }

           }
       }
        final VoteOptionAdapter adapter=new VoteOptionAdapter( items);
        // Rows before this count are the vote's existing options; later rows are new ones and are
        // mirrored in voteItems.
        adapter.setOriginalCount(items.size());
       recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),RecyclerView.VERTICAL,false));
       recyclerView.setAdapter(adapter);

       adapter.setRemoveListener(new VoteOptionAdapter.RemoveListener() {
           @Override
           public void removeItem(int position) {

               if(optionType==AppConstants.ITEM_TYPE_DATE){
                   Calendar calendar = Calendar.getInstance();
                   try {
                       // Removing a date row frees that day in the picker again. A title not in
                       // the default-locale LONG date format throws ParseException, which is only
                       // logged; the row is still removed below.
                       calendar.setTimeInMillis(DateFormat.getDateInstance(DateFormat.LONG)
                               .parse(items.get(position).getVoteTitle()).getTime());
                       CalendarDay day=new CalendarDay(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
                       // ArrayList.remove(Object) drops the first entry equal to this day under
                       // CalendarDay's equals.
                       unselectableDates.remove(day);
                   } catch (ParseException e) {
                       e.printStackTrace();
                   }
               }
               items.remove(position);
               // Maps an adapter row to the new-options list by subtracting the original count.
               // With 3 existing options, removing row 4 removes voteItems index 1. This relies on
               // new options being appended after the originals, in the same order in both lists.
               voteItems.remove(position-adapter.getOriginalCount());
               adapter.notifyItemRemoved(position);

               // The attach buttons go back to unselected, so the next tap opens a picker rather
               // than a preview.
               resetAttachButtons();


           }
       });
        addOptionView=view.findViewById(R.id.add_option);
        addOptionView.getOptionTxt().requestFocus();
        addOptionView.setClickEvents(new CompanityOptionView.ClickEvents() {
            @Override
            public void onOptionClicked(int position) {
                EditText optionTxt=addOptionView.getOptionTxt();
                // For text options, typing is enabled again, and an open date picker is closed
                // with the text input type restored.
                if(optionType==AppConstants.ITEM_TYPE_TEXT) {
                    optionTxt.setEnabled(true);
                    if(calendarVisible){
                        optionTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                        hideCalendar();
                    }

                    optionTxt.requestFocus();

                }
                else{
                    // TYPE_NULL keeps the soft keyboard from appearing. The picker opens prefilled
                    // with the date already chosen, if there is one.
                    optionTxt.setInputType(InputType.TYPE_NULL);

                    if(!calendarVisible) {
                        showDatePicker(addOptionView.getDateData());
                    }


                }
            }

            @Override
            public void onOptionClosed(int position) {

                // Discarding the draft frees its chosen day in the picker, drops every attachment
                // collected for it and empties the row.
                if(addOptionView.getDateData()!=null){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(addOptionView.getDateData());
                    CalendarDay day=new CalendarDay(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
                    unselectableDates.remove(day);
                }
                currentItem.setAttachments(null);
                clearInputs();
                resetAttachButtons();


            }

            @Override
            public void onAttachmentRemoved(int position,String type) {
                // The loop walks backwards so that removing an index does not shift entries not
                // yet visited. Each break leaves only the switch, so every attachment of the given
                // type is removed, not just the first.
                for(int i=currentItem.getAttachments().size()-1;i>=0;i--){
                    if(!type.equals(currentItem.getAttachments().get(i).getType())){
                        continue;
                    }
                    switch (type) {
                        case "image":
                            addOptionView.setAttachedImageUri(null);
                            keyboardOptionView.getImgAttachBtn().setSelected(false);
                            addOptionView.getImgAttachmentIndicator().setVisibility(View.GONE);
                            currentItem.getAttachments().remove(i);
                            break;
                        case "video":
                            addOptionView.setAttachedVideoUrl(null);
                            keyboardOptionView.getVdoAttachBtn().setSelected(false);
                            addOptionView.getVdoAttachmentIndicator().setVisibility(View.GONE);
                            currentItem.getAttachments().remove(i);
                            break;
                        case "map":
                            addOptionView.setLocationInfo(null);
                            keyboardOptionView.getMapAttachBtn().setSelected(false);
                            addOptionView.getMapAttachmentIndicator().setVisibility(View.GONE);
                            currentItem.getAttachments().remove(i);
                            break;
                        case "link":
                            addOptionView.setAttachedUrlSearchItem(null);
                            keyboardOptionView.getUrlAttachBtn().setSelected(false);
                            addOptionView.getLinkAttachmentIndicator().setVisibility(View.GONE);
                            currentItem.getAttachments().remove(i);
                            break;
                    }
                }

            }

            @Override
            public void onBackPressed() {

            }


        });
        keyboardOptionView=view.findViewById(R.id.vote_keyboard_option);

        // request codes: 77 image, 78 video, 79 map location, 80 web link
        keyboardOptionView.setKeyboardOptionEventsInterface(new KeyBoardOptionView.KeyboardOptionEvents() {
            @Override
            public void onMapAttach() {
                // A selected button means an attachment of that kind already exists, so the tap
                // previews it instead of picking another. The other three handlers follow the same
                // pattern.
                if(keyboardOptionView.getMapAttachBtn().isSelected()){
                    addOptionView.showMapPreview();
                }
                else {
                    Intent mapIntent = new Intent(getActivity(), MapViewActivity.class);
                    startActivityForResult(mapIntent, 79);
                }
            }

            @Override
            public void onUrlAttach() {
                // The link picker opens only when the input row view has a non-zero id.
                if(addOptionView.getId()!=0){
                    if(keyboardOptionView.getUrlAttachBtn().isSelected()){
                        addOptionView.showLinkPreview();
                    }
                    else {
                        Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                        startActivityForResult(searchIntent, 80);
                    }
                }
            }

            @Override
            public void onImageAttach() {
                if(keyboardOptionView.getImgAttachBtn().isSelected()){
                    addOptionView.showImagePreview(false);
                }
                else {
                    Intent galleryIntent = new Intent(getActivity(), MediaPickerActivity.class);
                    // The picker runs in single-selection image mode; its result returns to
                    // onActivityResult under code 77, with the path in the PhotoPath extra.
                    galleryIntent.putExtra("isSingleSelect", true);
                    galleryIntent.putExtra("isImagePicker", true);
                    startActivityForResult(galleryIntent, 77);
                }
            }

            @Override
            public void onVideoAttach() {
                if(keyboardOptionView.getVdoAttachBtn().isSelected()){
                    addOptionView.showVideoPreview();
                }
                else {
                    Intent galleryIntent = new Intent(getActivity(), MediaPickerActivity.class);
                    galleryIntent.putExtra("isSingleSelect", true);
                    galleryIntent.putExtra("isImagePicker", false);
                    startActivityForResult(galleryIntent, 78);
                }
            }
        });
        addOptionView.getLimitTxt().setVisibility(View.VISIBLE);
        RadioGroup optType=view.findViewById(R.id.option_type_radio);
        // The radio group only shows the option type fixed by the arguments; the type cannot be
        // changed here.
        optType.check(optionType==AppConstants.ITEM_TYPE_DATE?R.id.option_type_date:R.id.option_type_text);
        optType.setEnabled(false);

       Button addOptionBtn=view.findViewById(R.id.add_option_button);
       addOptionBtn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The button and the keyboard's Done action both add through addOption, passing the
               // adapter's list.
               addOption(items,adapter);
           }
       });
       addOptionView.getOptionTxt().setOnEditorActionListener(new TextView.OnEditorActionListener() {
           @Override
           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

               if(actionId== EditorInfo.IME_ACTION_DONE){
                   addOption(items,adapter);
                   return true;
               }

               return false;
           }
       });
       // Tapping the wrapper around the picker collapses it.
       view.findViewById(R.id.calendar_wrapper).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               hideCalendar();
           }
       });
       view.findViewById(R.id.close_fragment).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                dismissFragment();
           }
       });
       view.findViewById(R.id.toolbar_ok).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               submitVote();
           }
       });
       // These are created once per view; submitVote and uploadAttachments fill the three maps.
       serverConfig=new PrefStore(getActivity());
       pendingUploads=new HashMap<>();
       uploadedUrls=new HashMap<>();
       uploadKeys=new HashMap<>();
        return view;
    }

    /**
     * A deselected button makes the next tap on that attachment type open its picker instead of a
     * preview.
     */
    void resetAttachButtons() {
        keyboardOptionView.getVdoAttachBtn().setSelected(false);
        keyboardOptionView.getMapAttachBtn().setSelected(false);
        keyboardOptionView.getImgAttachBtn().setSelected(false);
        keyboardOptionView.getUrlAttachBtn().setSelected(false);
    }

    /**
     * Resets the input row: hides all four attachment indicators, clears the attached media,
     * location and link, and empties the text and limit fields. currentItem's attachment list is
     * not touched.
     */
    void clearInputs() {
        addOptionView.imgAttachmentIndicator.setVisibility(View.GONE);
        addOptionView.vdoAttachmentIndicator.setVisibility(View.GONE);
        addOptionView.mapAttachmentIndicator.setVisibility(View.GONE);
        addOptionView.linkAttachmentIndicator.setVisibility(View.GONE);
        addOptionView.setAttachedImageUri(null);
        addOptionView.setLocationInfo(null);
        addOptionView.setAttachedVideoUrl(null);
        addOptionView.getOptionTxt().setText("");
        addOptionView.setAttachedUrlSearchItem(null);
        addOptionView.getLimitTxt().setText("");

    }

    /**
     * The parameter voteItems shadows the field: the parameter is the adapter's full list, and
     * this.voteItems is the new-only list. The same VoteItem object goes into both, so the limit
     * set between the two adds reaches both.
     */
    void addOption(final ArrayList<VoteItem> voteItems, VoteOptionAdapter adapter){
        VoteUtils.hideKeyboard(getActivity());
        // For date options, onTimeSelected fills the text field, so this check passes only after a
        // date has been picked.
        if(addOptionView.getOptionTxt().getText().length()>0) {
            if(optionType == AppConstants.ITEM_TYPE_DATE) {
                // The title is the default-locale LONG form of the picked day, the format
                // onCreateView parses back. The raw millis are kept separately for the yyyy-MM-dd
                // form sent to the server.
                currentItem.setVoteTitle(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(addOptionView.getDateData())));
                currentItem.setDate(addOptionView.getDateData());
            }
            else{
                currentItem.setVoteTitle(addOptionView.getOptionTxt().getText().toString());
            }
            this.voteItems.add(currentItem);
            if(addOptionView.getLimitTxt().getText().length()>0){
                // The limit is stored only when the field is non-empty, and the text is parsed as
                // a decimal integer.
                currentItem.setVoteLimit(Integer.parseInt(addOptionView.getLimitTxt().getText().toString()));
            }
            voteItems.add(currentItem);

            // The new row is the last one in the adapter's list, so its index is size minus one.
            adapter.notifyItemInserted(voteItems.size() - 1);
            clearInputs();
            resetAttachButtons();
            currentItem = new VoteItem();
            currentItem.setType(optionType==AppConstants.ITEM_TYPE_DATE?"date":"text");
        }else{
            showMessage(getString(R.string.text_desc_empty));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The attachment list is created before the request code is checked, so any returning
        // activity leaves the draft with a non-null list.
        if(currentItem.getAttachments()==null){
            currentItem.setAttachments(new ArrayList<AttachmentItem>());
        }
        AttachmentItem newItem=new AttachmentItem();
        newItem.setSelected(true);
        // Each handled branch builds one AttachmentItem, marks the matching toolbar button
        // selected and shows the attachment. Only RESULT_OK with codes 77 to 80 reaches the add at
        // the end.
        if (resultCode == Activity.RESULT_OK && requestCode == 77){
            String imgPath = data.getStringExtra("PhotoPath");
            newItem.setType("image");
            newItem.setMediaUrl(imgPath);
            addOptionView.imgAttachmentIndicator.setVisibility(View.VISIBLE);
            addOptionView.setAttachedImageUri(imgPath);
            keyboardOptionView.getImgAttachBtn().setSelected(true);
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 78) {
            addOptionView.findViewById(R.id.opt_vdo_attach).setVisibility(View.VISIBLE);
            String vdoPath = data.getStringExtra("VideoPath");
            addOptionView.setAttachedVideoUrl(data.getStringExtra("VideoPath"));
            newItem.setType("video");
            newItem.setMediaUrl(vdoPath);
            keyboardOptionView.getVdoAttachBtn().setSelected(true);
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 79) {
            StoreLocation storeLoc = (StoreLocation) data.getSerializableExtra("mapObj");
            newItem.setType("map");
            newItem.setLatitude(storeLoc.getLatitude());
            newItem.setLongitude(storeLoc.getLongitude());
            // The place name falls back to the address when the store location has no name.
            newItem.setLocationName(storeLoc.getName() == null ? storeLoc.getAddress() : storeLoc.getName());
            keyboardOptionView.getMapAttachBtn().setSelected(true);
            addOptionView.setLocationInfo(storeLoc);
            addOptionView.findViewById(R.id.opt_place_attach).setVisibility(View.VISIBLE);
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 80) {
            SearchItem sItem = (SearchItem) data.getSerializableExtra("searchItem");
            newItem.setPageThumbnail(sItem.getThumbnail());
            newItem.setPageSnippet(sItem.getSnippet());
            newItem.setPageTitle(sItem.getTitle());
            newItem.setPageUrl(sItem.getUrl());
            newItem.setType("link");
            keyboardOptionView.getUrlAttachBtn().setSelected(true);
            addOptionView.setAttachedUrlSearchItem(sItem);
            addOptionView.findViewById(R.id.opt_weburl_attach).setVisibility(View.VISIBLE);

        }
        else{
            // Any other code, or a cancelled picker, is passed on and adds nothing to the draft.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The attachment is appended to the draft, which addOption later hands to both lists.
        currentItem.getAttachments().add(newItem);
    }

    @Override
    public void onTimeSelected(long timeInMillis) {
        Calendar calendar=Calendar.getInstance();

        calendar.setTimeInMillis(timeInMillis);
       // Stores the picked instant in the input row; addOption reads it back for the title and the
       // date.
       addOptionView.setDateData(calendar.getTime().getTime());
       CalendarDay newDay=new CalendarDay();
       newDay.setDay(calendar.get(Calendar.DAY_OF_MONTH));
       newDay.setMonth(calendar.get(Calendar.MONTH));
       newDay.setYear(calendar.get(Calendar.YEAR));
       // The day is blocked at once, so reopening the picker for another option cannot pick it;
       // onOptionClosed frees it again if the draft is dropped.
       unselectableDates.add(newDay);
       // Writing the formatted date into the field is what lets addOption's non-empty check pass.
       addOptionView.getOptionTxt().setText(DateFormat.getDateInstance(DateFormat.LONG)
                .format(new Date(addOptionView.getDateData())));

    }

    private void showDatePicker(Long value){


        // An existing picker in the container is reused, otherwise a new one is made; each call
        // replaces its arguments.
        CalendarFragment calendarFragment=(CalendarFragment) getFragmentManager().findFragmentById(R.id.datepicker_dialog_container);

        if(calendarFragment==null){
            calendarFragment=new CalendarFragment();
        }
        VoteUtils.hideKeyboard(getActivity());
        Bundle args=new Bundle();
       if(value!=null){
           // The current draft's date is passed under the key defalultValue so the picker opens on
           // it.
           args.putLong("defalultValue", value);

       }
        // Blocked days are sent only when there are any.
        if(unselectableDates.size()>0){
            args.putSerializable("unselectabledates", unselectableDates);
        }
        calendarFragment.setArguments(args);
        FragmentTransaction transaction=getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.datepicker_dialog_container,calendarFragment);
        transaction.commit();
        // The picker is placed in the child container before the area expands.
        showCalendar();
        calendarVisible=true;
        // Any selection in the picker collapses it.
        calendarFragment.setSelectionListener(new CalendarFragment.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                hideCalendar();
            }
        });

    }

    private void hideCalendar(){
        // The wrapper is hidden at once. The guideline move is posted, so it runs after the
        // current work on the main thread, animated over 150 ms.
        getView().findViewById(R.id.calendar_wrapper).setVisibility(View.GONE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                ConstraintLayout root = (ConstraintLayout) getView();
                Transition settings = new AutoTransition();
                settings.setDuration(150L);
                TransitionManager.beginDelayedTransition(root, settings);
                // collapse the date picker area by moving its guideline to 0
                ConstraintSet lc = new ConstraintSet();
                lc.clone(root);
                lc.setGuidelineBegin(R.id.datepicker_guideline, 0);
                lc.applyTo(root);
            }
        }, 0L);
        calendarVisible=false;
    }

    private void showCalendar(){

        // Both the wrapper and the picker container become visible before the guideline animates
        // open.
        getView().findViewById(R.id.calendar_wrapper).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.datepicker_dialog_container).setVisibility(View.VISIBLE);
        getView().postDelayed(new Runnable(){
            @Override
            public void run(){
                ConstraintLayout root = (ConstraintLayout) getView();
                Transition settings = new AutoTransition();
                settings.setDuration(150L);
                TransitionManager.beginDelayedTransition(root, settings);
                // expand the date picker area to its full height
                ConstraintSet lc = new ConstraintSet();
                lc.clone(root);
                // getDimension returns pixels as a float, and the cast drops any fraction.
                lc.setGuidelineBegin(R.id.datepicker_guideline, (int) getResources().getDimension(R.dimen.date_container_height));
                lc.applyTo(root);
            }
        }, 0L);
        calendarVisible=true;

    }

    /**
     * Must be called before a successful submit detaches the fragment, because onDetach calls the
     * listener then.
     */
    public void setResultListener(ResultListener listener){
        resultListener=listener;
    }
    public interface ResultListener{
        public void onResult(Paper item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(uploadResult!=null){
            resultListener.onResult(uploadResult);
        }

    }

    @Override
    public boolean onBackPressed() {
        Fragment datePicker=getChildFragmentManager().findFragmentById(R.id.datepicker_dialog_container);
        if(datePicker!=null){
            if(datePicker instanceof CalendarFragment){
                FragmentTransaction transaction=getChildFragmentManager().beginTransaction();
                transaction.remove(datePicker);
                transaction.commit();
                hideCalendar();
                return true;
            }
            return  false;
        }
        FragmentTransaction transaction=getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_from_bottom,R.animator.push_to_bottom,R.animator.slide_from_bottom,R.animator.push_to_bottom);
        transaction.remove(this);
        transaction.commit();
        return true;
    }

    /**
     * Hides the keyboard and removes this fragment through the activity's fragment manager; that
     * removal leads to onDetach delivering any result.
     */
    void dismissFragment(){
        VoteUtils.hideKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_from_right);
        transaction.remove(VoteOptionAddFragment.this);
        transaction.commit();

    }
    private void submitVote(){
        // Cleared so that a repeated submit rebuilds the parameters from scratch, including the
        // XML at index 3.
        optionValues.clear();

        VoteUtils.hideKeyboard(getActivity());
        optionValues.add(0,AppConstants.companySeq);
        optionValues.add(1,AppConstants.empSeq);
        optionValues.add(2,paperId);
        // collect the local media files that must be uploaded first
        for(int i=0;i<voteItems.size();i++){
            if(voteItems.get(i).getAttachments()!=null){
                for(int j=0;j<voteItems.get(i).getAttachments().size();j++){
                    AttachmentItem item= voteItems.get(i).getAttachments().get(j);
                    if(item!=null){

                        // Only image and video attachments need uploading; map and link data go
                        // into the XML directly.
                        if (item.getType().equals("image") || item.getType().equals("video")) {
                            // Entries are keyed by path, so a file attached to two options is
                            // uploaded once and its store key serves both.
                            pendingUploads.put(item.getMediaUrl(),i);
                        }
                    }
                }

            }
        }
        uploadAttachments();

    }
    private void showMessage(String msg){
        // Shows msg in a dismissible dialog with only an OK button.
        MessageBox msgBox = new MessageBox(getActivity());
        msgBox.setType("MsgBoxTypeOK");
        msgBox.setMessage(msg);
        msgBox.show(getActivity());
        msgBox.setCancelable(true);
    }

    private void uploadAttachments(){
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        // The maximum is kept at least 1, because with nothing to upload the bar would otherwise
        // have no range.
        progressDialog.setMax(pendingUploads.size()==0?1:pendingUploads.size());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("uploading  ");
        progressDialog.show();
        // Starts equal to the number of distinct paths; each upload result and each missing file
        // lowers it once.
        pendingUploadCount=pendingUploads.size();
        if(pendingUploads.size()>0){
            FileTransfer service=new FileTransfer(getActivity(), new FileTransfer.TransferListener() {
                @Override
                public void onUploadResult(UploadResult result) {
                    // Failures are counted too, so one failed upload does not stop the send.
                    pendingUploadCount--;
                    if(result!=null){
                        // result.getFileName() is the store key. uploadKeys maps it back to the local
                        // path, and uploadedUrls then maps that path to the key, which becomes the
                        // MediaURL.
                        if(pendingUploads.containsKey(uploadKeys.get(result.getFileName()))){
                            uploadedUrls.put(uploadKeys.get(result.getFileName()),result.getFileName());
                            pendingUploads.remove(uploadKeys.get(result.getFileName()));
                            progressDialog.setProgress(uploadedUrls.size());
                        }
                    }else{
                       // A failed upload records no store key, so buildAttachmentXml finds no
                       // entry in uploadedUrls for that file.
                       Toast.makeText(getActivity(),getString(R.string.attachment_missing),Toast.LENGTH_SHORT).show();

                    }
                    // send the vote items once every upload has finished
                    if(pendingUploadCount==0){
                        sendVoteItems(optionValues);
                    }
                }

                @Override
                public void onComplete(boolean res) {
                    // Only logs; completion is tracked by the counter in onUploadResult instead.
                    Log.e("", "");
                }

                @Override
                public void onCompleteWithPath(boolean res, String errorMsg, String featureName) {
                    Log.e("", "");
                }
            });
            Iterator<Map.Entry<String,Integer>> iter=pendingUploads.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String,Integer> entry=iter.next();

                File selectedFile=new File(entry.getKey());
                if(selectedFile.exists()){
                    // The store key is the employee sequence, an underscore, the current epoch
                    // millis and then the file name with no separator. For empSeq 12, millis 1000
                    // and a.jpg it is 12_1000a.jpg.
                    String storeKey=AppConstants.empSeq+"_"+(new Date()).getTime()+selectedFile.getName();

                    // Each backslash in the server directory is doubled, matching the literals
                    // below, where each "\\\\" is two backslash characters.
                    String path=UserValues.fileServerDir.replace("\\","\\\\");
                    // remembers which local file each upload key belongs to
                    uploadKeys.put(storeKey,selectedFile.getAbsolutePath());
                    // Posts the file to FileServiceUrl followed by upload, with the remote path
                    // built from the directory, the Companity and VoteAttachments folders, and the
                    // store key.
                    service.upload(serverConfig.getString("FileServiceUrl", "")+"upload",path+ "\\\\Companity\\\\VoteAttachments\\\\"+storeKey,selectedFile.getAbsolutePath());
                }
                else{
                    // a file missing on the device starts no upload
                    pendingUploadCount--;
                }

            }
            // Covers the cases where every file was missing or every result has already arrived,
            // so the send is not skipped.
            if(pendingUploadCount==0){
                sendVoteItems(optionValues);
            }

        }
        else{
            // With no media to upload, the options are sent at once.
            sendVoteItems(optionValues);
        }
    }
    /**
     * Builds one <Vote> element per option added here. The query is sent once, on the last
     * iteration, after the XML is complete. With no added options the progress dialog is closed
     * and nothing is sent.
     */
    private void sendVoteItems(final ArrayList<String> sessionValues){
        if(voteItems.isEmpty()){
            progressDialog.cancel();
            return;
        }
        // yyyy-MM-dd is the wire format for date titles, independent of the LONG format shown on
        // screen.
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<voteItems.size();i++){
            sb.append("<Vote>");
            // Text titles are HTML-encoded. Date titles come from the stored millis rather than
            // from the displayed title.
            sb.append("<VoteTitle>" + (optionType==AppConstants.ITEM_TYPE_TEXT?TextUtils.htmlEncode(voteItems.get(i).getVoteTitle()):format.format(new Date(voteItems.get(i).getDate()))) + "</VoteTitle>");
           // VoteLimit is left out when it is unset or not positive.
           if(voteItems.get(i).getVoteLimit()!=null && voteItems.get(i).getVoteLimit()>0){
               sb.append( "<VoteLimit>" + voteItems.get(i).getVoteLimit()+ "</VoteLimit>");
           }

           sb.append(buildAttachmentXml(voteItems.get(i)));
            sb.append("</Vote>");
            if(i==voteItems.size()-1){
                MobileQuery.ResultCallback callback=new MobileQuery.ResultCallback() {
                    @Override
                    public void deliverResult(DataSetContainer.DataSet ds, String changedKey, String action) {
                        progressDialog.cancel();
                        // Success means at least one table and no ErrorMessage column in the first
                        // one; the first row is then parsed into the Paper kept for onDetach. The
                        // dialog is cancelled in both branches.
                        if(ds.tables.size()>0 && ds.tables.get(0).columns.getColumnByName("ErrorMessage")==null)
                        {
                            uploadResult= PaperHelper.parsePaperFromRecord(ds.tables.get(0).rows.get(0));
                            // Dismissing detaches the fragment, and onDetach then passes
                            // uploadResult to the listener.
                            dismissFragment();

                        }
                        else{
                            // On failure the fragment stays open with the entered options, so the
                            // user can submit again.
                            Toast.makeText(getActivity(),R.string.error_generic, Toast.LENGTH_SHORT).show();
                        }


                    }
                };
                // sessionValues is optionValues, so the XML becomes the fourth parameter after the
                // three set in submitVote.
                sessionValues.add(3,sb.toString());
                MobileQuery query=new MobileQuery(getActivity(),callback,0, null);

                query.sendListQuery("_SCAMobile_AddVoteItem",sessionValues,true);
            }

        }


    }
    /**
     * Returns the concatenated Attachment elements for one option, or an empty string when it has
     * none. AttachType codes are 1 for image, 2 for video, 3 for map and 4 for link; any other
     * type adds nothing.
     */
    private String buildAttachmentXml(VoteItem item){
        StringBuilder sb=new StringBuilder();
        if(item.getAttachments()!=null){
           for(int i=0;i<item.getAttachments().size();i++){
               AttachmentItem thisItem=item.getAttachments().get(i);

               switch (thisItem.getType()) {

                   case "image":
                       sb.append("<Attachment>");
                       sb.append("<AttachType>1</AttachType>");
                       sb.append("<MediaURL>");
                       // MediaURL is the store key recorded after the upload, looked up by local
                       // path, not the path itself.
                       sb.append(xmlText(uploadedUrls.get(thisItem.getMediaUrl())));
                       sb.append("</MediaURL>");
                       sb.append("</Attachment>");
                       break;
                   case "video":
                       sb.append("<Attachment>");
                       sb.append("<AttachType>2</AttachType>");
                       sb.append("<MediaURL>");
                       sb.append(xmlText(uploadedUrls.get(thisItem.getMediaUrl())));
                       sb.append("</MediaURL>");
                       sb.append("</Attachment>");
                       break;
                   case "map":
                       sb.append("<Attachment>");
                       sb.append("<AttachType>3</AttachType>");
                       sb.append("<LocationName>");
                       sb.append(xmlText(thisItem.getLocationName()));
                       sb.append("</LocationName>");
                       sb.append("<Latitude>");
                       // Coordinates are appended as plain numbers without escaping.
                       sb.append(thisItem.getLatitude());
                       sb.append("</Latitude>");
                       sb.append("<Longitude>");
                       sb.append(thisItem.getLongitude());
                       sb.append("</Longitude>");
                       sb.append("</Attachment>");
                       break;
                   case "link":
                       sb.append("<Attachment>");
                       sb.append("<AttachType>4</AttachType>");
                       sb.append("<PageTitle>");
                       // Title and snippet go straight through htmlEncode, while the URL and
                       // thumbnail pass through xmlText.
                       sb.append(TextUtils.htmlEncode(thisItem.getPageTitle()));
                       sb.append("</PageTitle>");
                       sb.append("<PageSnippet>");
                       sb.append(TextUtils.htmlEncode(thisItem.getPageSnippet()));
                       sb.append("</PageSnippet>");
                       sb.append("<PageURL>");
                       sb.append(xmlText(thisItem.getPageUrl()));
                       sb.append("</PageURL>");
                       sb.append("<PageThumbnail>");
                       sb.append(xmlText(thisItem.getPageThumbnail()));
                       sb.append("</PageThumbnail>");
                       sb.append("</Attachment>");
                       break;
               }



           }
        }
        return sb.toString();
    }

    private static String xmlText(Object value){
        // String.valueOf turns null into the text null before escaping; htmlEncode escapes
        // less-than, greater-than, ampersand and both quote marks.
        return TextUtils.htmlEncode(String.valueOf(value));
    }


}
