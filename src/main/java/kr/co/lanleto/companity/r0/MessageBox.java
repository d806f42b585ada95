/*
 * Builds and shows a custom dialog whose layout and buttons depend on a type string, then reports
 * the pressed button as an int to a ResultListener. Callers set type, message, title and listener
 * first, then call show with an Activity context. Each button handler stores its code in result,
 * dismisses the dialog and calls onResult: 1 for OK, yes or confirm, 0 for no or for the cancel
 * button of the confirm/cancel type, and 2 for cancel in the yes/no/cancel and OK/cancel types.
 */
package kr.co.lanleto.companity.r0;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.co.lanleto.companity.R;

public class MessageBox {
    private String title;
    private String message;
    private String type;
    private ResultListener resultListener;
    /**
     * Code of the last pressed button, kept after the dialog closes.
     */
    private int result;
    private Dialog dialog;
    private TextView titleView;
    private TextView contentsView;

    /**
     * The dialog is created here, so setCancelable works before or after show; a touch outside
     * never cancels it and the window title bar is removed because the layouts have their own
     * title view.
     */
    public MessageBox(Context context) {

        dialog = new Dialog(context, R.style.FullDialogTheme);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void setupTitle(View dialogContent) {

        titleView = (TextView) dialogContent.findViewById(R.id.dialogTitle);

        // A null or empty title hides the view with INVISIBLE, which keeps its space in the
        // layout.
        if(title == null || title.isEmpty()) {
            titleView.setVisibility(View.INVISIBLE);
        } else {
            titleView.setText(title);
        }
    }

    public void show(Context context) {

        View dialogContent = null;

        // Precondition: context must be an Activity because of this cast, and type must be set, as
        // type.equals is called on it.
        LayoutInflater inflater = (LayoutInflater) ((Activity) context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (type.equals("MsgBoxTypeOK")) {
            dialogContent = inflater.inflate(R.layout.common_msgbox_ok, null, false);

            contentsView = (TextView) dialogContent.findViewById(R.id.dialogContents);
            setupTitle(dialogContent);
            contentsView.setText(message);

            Button okBtn = (Button) dialogContent.findViewById(R.id.okBtn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only the OK type checks for a missing listener, and here the listener runs
                    // before the dismiss.
                    if (resultListener != null) {
                        result = 1;
                        resultListener.onResult(result);
                    }
                    dialog.dismiss();
                }
            });


        } else if (type.equals("MsgBoxTypeYesNo")) {
            dialogContent = inflater.inflate(R.layout.common_msgbox_yes_no, null, false);

            contentsView = (TextView) dialogContent.findViewById(R.id.dialogContents);
            contentsView.setText(message);

            setupTitle(dialogContent);

            Button noBtn = (Button) dialogContent.findViewById(R.id.noBtn);
            Button yesBtn = (Button) dialogContent.findViewById(R.id.yesBtn);

            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = 1;
                    dialog.dismiss();

                    resultListener.onResult(result);
                }
            });
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = 0;
                    dialog.dismiss();

                    resultListener.onResult(result);
                }
            });
        } else if (type.equals("MsgBoxTypeConfirmCancel")){

            // Reuses the yes/no layout, relabelling its buttons as confirm and cancel.
            dialogContent = inflater.inflate(R.layout.common_msgbox_yes_no, null, false);

            contentsView = (TextView) dialogContent.findViewById(R.id.dialogContents);
            contentsView.setText(message);

            setupTitle(dialogContent);

            Button noBtn = (Button) dialogContent.findViewById(R.id.noBtn);
            Button yesBtn = (Button) dialogContent.findViewById(R.id.yesBtn);

            noBtn.setText(R.string.cancel);
            yesBtn.setText(R.string.confirm);

            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = 1;
                    dialog.dismiss();

                    resultListener.onResult(result);
                }
            });
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = 0;
                    dialog.dismiss();

                    resultListener.onResult(result);
                }
            });

        } else if(type.equals(("MsgBoxTypeYesNoCancel"))) {
            dialogContent = inflater.inflate(R.layout.common_msg_yes_no_cancel, null, false);

            contentsView = (TextView) dialogContent.findViewById(R.id.dialogContents);
            contentsView.setText(message);
            setupTitle(dialogContent);


            Button yesBtn = (Button) dialogContent.findViewById(R.id.yesBtn);
            Button noBtn = (Button) dialogContent.findViewById(R.id.noBtn);
            Button cancelBtn = (Button) dialogContent.findViewById(R.id.cancelBtn);

            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = 1;
                    dialog.dismiss();

                    resultListener.onResult(result);
                }
            });
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = 0;
                    dialog.dismiss();

                    resultListener.onResult(result);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = 2;
                    dialog.dismiss();

                    resultListener.onResult(result);
                }
            });

        } else {
            // Any type not matched above, including unknown strings, gets the OK/cancel layout.
            dialogContent = inflater.inflate(R.layout.common_msgbox_ok_cancel, null, false);

            contentsView = (TextView) dialogContent.findViewById(R.id.dialogContents);
            contentsView.setText(message);

            setupTitle(dialogContent);

            Button okBtn = (Button) dialogContent.findViewById(R.id.okBtn);
            Button cancelBtn = (Button) dialogContent.findViewById(R.id.cancelBtn);

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = 1;
                    dialog.dismiss();

                    resultListener.onResult(result);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = 2;
                    dialog.dismiss();

                    resultListener.onResult(result);
                }
            });
        }
        // Lets a long message scroll inside its text view instead of growing the dialog.
        contentsView.setMovementMethod(new ScrollingMovementMethod());
        // Content is set only after every branch has wired its buttons, then the dialog appears.
        dialog.setContentView(dialogContent);
        dialog.show();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setCancelable(boolean cancelable) {

        dialog.setCancelable(cancelable);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }

}
