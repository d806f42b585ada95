/*
 * Screen for editing the signed-in user's profile text. onCreate fills the editor from the
 * "ProfileContent" extra, keeps a live character count and creates an OrgPresenter with this
 * activity as its view. The save button, or a keyboard done action carrying an Enter key, sends
 * the trimmed text through updateProfile. When the result has a Profile column, onUpdateComplete
 * returns that value as "ProfileContent" with RESULT_OK and closes; back paths close without a
 * result.
 */
package kr.co.lanleto.companity.org.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.dataset.DataSetContainer;
import app.login.OrgPresenter;
import app.session.UserValues;
import app.dataset2.DataSetHelper;

import kr.co.lanleto.companity.R;

public class ProfileEditActivity extends Activity implements View.OnClickListener, OrgPresenter.OrgView{
    private boolean inputLocked;
    private EditText contentEdit;
    private TextView countText;
    private OrgPresenter profileService;

    public ProfileEditActivity() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                inputLocked = false;
            }
        };
    }

    /**
     * Looks views up in the inflated layout, so it must run after setContentView, as onCreate
     * does.
     */
    private void bindViews(){
        countText = findViewById(R.id.profileedit_wordcounttv);
        contentEdit = findViewById(R.id.profieedit_edittext);
        Button backBtn = findViewById(R.id.profileedit_backbtn);
        Button saveBtn = findViewById(R.id.profileedit_savebtn);
        Button deleteBtn = findViewById(R.id.profileedit_deletebtn);
        backBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
    }
    /**
     * Shows the character count, not a word count: "hello" shows 5, and null leaves the display
     * unchanged.
     */
    private void updateWordCount(String content){
        if(content != null){
            int length = content.length();
            countText.setText(length + "");
        }
    }

    /**
     * Closes the soft keyboard attached to the editor's window after a save request.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(),0);
    }

    @Override
    public void onRequestStart(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestCancel(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestError(DataSetContainer.DataSet dataSet) {

    }

    /**
     * Reads the Profile value from row 0 of table 0; without that column the screen stays open
     * with no result set.
     */
    @Override
    public void onUpdateComplete(DataSetContainer.DataSet dataSet) {
        DataSetContainer.DataSet ds = dataSet;
        DataSetHelper.logDataSet(dataSet);
        if(ds.tables.get(0).columns.hasColumn("Profile")){
            String resultContent = ds.tables.get(0).rows.getRow(0).getValueByName("Profile");
            Intent data = new Intent();
            data.putExtra("ProfileContent",resultContent);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }
    }

    @Override
    public void onRequestFinish(DataSetContainer.DataSet dataSet) {
    }

    @Override
    public void onLoadComplete(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestRetry(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onSaveComplete(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onDeleteComplete(DataSetContainer.DataSet dataSet) {

    }

    /**
     * Finishing without setResult gives the caller RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profileedit_backbtn:
                finish();
                break;
            case R.id.profileedit_savebtn:
                if(contentEdit.getText() != null){
                    String content = contentEdit.getText().toString().trim();
                    profileService.updateProfile(UserValues.companySeq, UserValues.empSeq, content);
                    hideKeyboard();
                }
                break;
            case R.id.profileedit_deletebtn:
                // Setting the count here matches what the text watcher computes for the empty
                // text.
                contentEdit.setText("");
                countText.setText("0");
                break;
            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_profile_edit);
        bindViews();
        String profileContent = getIntent().getStringExtra("ProfileContent");
        if(profileContent != null){
            contentEdit.setText(profileContent);
            contentEdit.setSelection(profileContent.length());
            // The text watcher is added only later, so this initial count has to be set by hand.
            updateWordCount(profileContent);
        }
        // The presenter reports back through this activity's OrgView callbacks, including
        // onUpdateComplete.
        profileService = new OrgPresenter(this,this);

        contentEdit.setFocusable(true);
        contentEdit.setFocusableInTouchMode(true);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateWordCount(s.toString());
            }
        });

        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only a done action that arrives with an Enter key event saves; a done action
                // with a null key event is still consumed but saves nothing.
                if(i == EditorInfo.IME_ACTION_DONE){
                    if(keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        if(contentEdit.getText() != null){
                            String content = contentEdit.getText().toString().trim();
                            profileService.updateProfile(UserValues.companySeq, UserValues.empSeq, content);
                            hideKeyboard();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
