/*
 * Inflates a title/value row and fills it from the constructor arguments, showing a dash in place
 * of the value "0".
 */
package kr.co.lanleto.companity.org.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.lanleto.companity.R;

public class EmpInformationView extends LinearLayout {
    public EmpInformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmpInformationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EmpInformationView(Context context, String title, String value) {
        super(context);
        View.inflate(context, R.layout.org_empinfomation_view, this);
        TextView title_tv = (TextView) findViewById(R.id.org_dynamic_title_tv);
        TextView value_tv = (TextView) findViewById(R.id.org_dynamic_value_tv);

        title_tv.setText(title);
        // Only the exact string "0" becomes a dash, so "0.0" or " 0" show as given; value must be
        // non-null because equals is called on it.
        if(value.equals("0"))
            value_tv.setText("-");
        else
            value_tv.setText(value);

    }
}
