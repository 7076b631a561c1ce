/*
 * One selectable option in a list of presence rule actions: a radio button and a title, plus a
 * number line with an edit button for the forward-to-number action. Setters store the title, param
 * and action in fields and call update, which reapplies the shown state on the UI thread, so the
 * context must be an Activity. Checkable calls go straight to the radio button. When a number is
 * set, tapping the number line or the edit button opens a dialog whose OK stores the new number
 * and then performs a click on this whole view.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.util.DynamicBranding;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContextUtils;

public class PresenceRulesAction extends RelativeLayout implements Checkable {

    /**
     * Action codes kept in action. Only ACTION_FORWARDTONUMBER shows the number line; every other
     * value hides it.
     */
    public final static int ACTION_FORWARDTONUMBER = 0;
    public final static int ACTION_FORWARDTOVOICE = 1;
    public final static int ACTION_SILENTALERT = 2;
    public final static int ACTION_CLEAR = 3;
    public final static int ACTION_NONE = 4;

    private TextView titleHolder;
    private TextView paramHolder;
    private RadioButton radiobutton;
    private ImageButton edit;
    private RelativeLayout param_layout;
    private ThemedAlertDialog paramDialog;

    private String title = "";
    /**
     * Number for the forward action; an empty string means none has been entered yet.
     */
    private String param = "";
    private int action = ACTION_NONE;

    private Context context;

    public PresenceRulesAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching the inflated layout to this view lets initView find its children by id
        // straight after.
        inflater.inflate(R.layout.presence_rules_action, this, true);
        initView();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the stored fields to the child views each time the view is attached to a
        // window.
        update();
    }

    /**
     * initViews
     */
    private void initView() {

        titleHolder = (TextView) findViewById(R.id.title);
        param_layout = (RelativeLayout) findViewById(R.id.param_layout);
        paramHolder = (TextView) findViewById(R.id.param);
        // Hidden until update sees ACTION_FORWARDTONUMBER.
        paramHolder.setVisibility(View.GONE);
        edit = (ImageButton) findViewById(R.id.edit);
        edit.setVisibility(View.GONE);
        radiobutton = (RadioButton) findViewById(R.id.radiobutton);
    }

    /**
     * update data to display
     */
    private void update() {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (titleHolder != null) {
                    titleHolder.setText(title);
                }
                if (paramHolder != null) {
                    // The number line is dimmed whenever no number is stored, whatever the action.
                    paramHolder.setEnabled(!param.isEmpty());
                    if (action == ACTION_FORWARDTONUMBER) {
                        paramHolder.setVisibility(View.VISIBLE);
                        // With no number, the line shows an entry prompt, and the edit button and
                        // number row are made non-clickable and non-focusable, with a transparent
                        // background.
                        if (param.isEmpty()) {
                            paramHolder.setText(R.string.presence_rule_enter_number);
                            edit.setClickable(false);
                            edit.setFocusable(false);
                            param_layout.setClickable(false);
                            param_layout.setFocusable(false);
                            param_layout.setBackgroundResource(android.R.color.transparent);
                            if (edit != null){
                                edit.setVisibility(View.GONE);
                            }
                        } else {
                        	// With a number, both the edit button and the whole number row open
                        	// the dialog, and the row gets a pressable background.
                        	paramHolder.setText((CharSequence) param);
                        	edit.setOnClickListener(paramClicklistener);
                            edit.setFocusable(true);
                            param_layout.setOnClickListener(paramClicklistener);
                            param_layout.setFocusable(true);
                            param_layout.setBackground(DynamicBranding.getPressableBackground(context));
                            if (edit != null){
                                edit.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        paramHolder.setVisibility(View.GONE);
                        if (edit != null){
                            edit.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared by the edit button and the number row; update attaches it only while a number is
     * stored.
     */
    private OnClickListener paramClicklistener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showParamDialog();
        }
    };

    /**
     * show EditDialog
     */
    public void showParamDialog() {

        // Keeps a second dialog from stacking over one that is already open.
        if (paramDialog != null && paramDialog.isShowing()) {
            return;
        }

        android.widget.LinearLayout.LayoutParams params = 
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout content = new LinearLayout(context);
        int padding = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetMedium);
        content.setPadding(0, padding, 0, padding);
        final EditText input = new EditText(context);
        input.setText(param);
        input.setHint(R.string.presence_rule_enter_number);
        input.setHintTextColor(ContextCompat.getColor(context, R.color.DimmedText));
        // The phone input type brings up a dial-pad style keyboard.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        content.addView(input, params);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setContentView(content)
                .setTitle(R.string.presence_rule_forward_to_number)
                .setCancelable(true)
                .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ContextUtils.hideSoftInput(context, input);
                        // Empty input only shows a reminder toast and leaves the stored number
                        // unchanged.
                        if (input.getText().toString().isEmpty()) {
                            Toast.makeText(context, R.string.numberremind, Toast.LENGTH_SHORT).show();
                        } else {
                            setParam(input.getText().toString());
                            dialog.dismiss();
                            // Once the number is saved, clicking this view lets whatever handles
                            // row clicks react as if the user had picked this action.
                            performClick();
                        }
                    }
                })
                .setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ContextUtils.hideSoftInput(context, input);
                        dialog.dismiss();
                    }
                });
        paramDialog = builder.build();
        paramDialog.show();
    }
    
    /**
     * whether a param is set
     * 
     * @return true if the param is not empty
     */
    public boolean hasParam() {
        // Null and empty both count as no param.
        return !TextUtils.isEmpty(param);
    }

    /**
     * get title.
     * 
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * set title.
     * 
     * @param title
     *            the string resource id of the title to set
     */
    public void setTitle(int title) {
        // A value of -1 skips the lookup and keeps the previous title, but the display is still
        // refreshed.
        if (title != -1) {
            this.title = getResources().getString(title);
        }
        update();
    }

    /**
     * get param.
     * 
     * @return the param
     */
    public String getParam() {
        return param;
    }

    /**
     * set param.
     * 
     * @param param
     *            the param to set
     */
    public void setParam(String param) {
        // The string is stored as given; an empty one returns the number line to its prompt state
        // on the next update.
        this.param = param;
        update();
    }

    /**
     * get action
     * 
     * @return the action
     */
    public int getAction() {
        return action;
    }

    /**
     * set action
     * 
     * @param action
     */
    public void setAction(int action) {
        // Switching to or from ACTION_FORWARDTONUMBER shows or hides the number line and edit
        // button.
        this.action = action;
        update();
    }

    /**
     * set checked
     */
    @Override
    public void setChecked(boolean check) {
        if (radiobutton != null) {
            radiobutton.setChecked(check);
        }
    }

    /**
     * is checked?
     */
    @Override
    public boolean isChecked() {
        // Reports unchecked when the layout has no radio button.
        return radiobutton != null ? radiobutton.isChecked() : false;
    }

    /**
     * toggled
     */
    @Override
    public void toggle() {
        if (radiobutton != null) {
            radiobutton.toggle();
        }
    }
}
