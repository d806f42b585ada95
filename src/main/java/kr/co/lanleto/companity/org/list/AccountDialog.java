/*
 * Builds a selectable row from an inflated layout: the four-argument constructor stores a label
 * and value, shows the label on the button, and on each click reveals the select icon and passes
 * both strings to the listener.
 */
package kr.co.lanleto.companity.org.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.lanleto.companity.R;

public class AccountDialog extends LinearLayout {
    TextView button;
    ImageView selectIcon;
    AccountSelectListener listener;
    String label;
    String value;

    public AccountDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AccountDialog(Context context, AccountSelectListener listener, String label, String value) {
        super(context);
        this.listener = listener;
        this.label = label;
        this.value = value;
        View.inflate(context, R.layout.org_account_dialogview, this);
        button = (TextView) findViewById(R.id.account_dialog_button);
        selectIcon = (ImageView) findViewById(R.id.account_dialog_select);

        // A null label leaves the button showing whatever text the layout gives it, while null is
        // still the label passed to the listener.
        if(this.label!=null) {
            this.button.setText(this.label);
        }

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing in this class hides the icon again, so repeated clicks keep it shown and
                // notify the listener each time; the listener must be non-null by then.
                selectIcon.setVisibility(VISIBLE);
                AccountDialog.this.listener.onAccountSelected(AccountDialog.this.label,AccountDialog.this.value);
            }});
    }

    public interface AccountSelectListener {
        void onAccountSelected(String label, String value);
    }

}
