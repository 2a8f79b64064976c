/*
 * Shows the given message as an underlined blue link in a toolbar dialog titled for password
 * recovery. Tapping the link asks the system to open an email app with a bare mailto: address.
 * When no app handles that, the exception is caught and nothing happens. The toolbar's navigation
 * button closes the dialog.
 */
package com.syviria.dreambook.view.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class PasswordAlertDialog extends ToolbarDialog implements View.OnClickListener {
    
    private Context context = null;
    
    private TextView alertText = null;
    
    private String alertMessage = null;
    
    public PasswordAlertDialog(Context context,final String alertMessage){
        super(context);
        this.context = context;
        this.alertMessage = alertMessage;
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }
    
    private void setupToolbar(){
	toolbar.setTitle(context.getResources().getString(R.string.pssword_to_find));
	toolbar.setNavigationOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    closeDialog();
		}
	});
        
        alertText = (TextView)findViewById(R.id.tv1_passwordtofind_alert);
        alertText.setTextColor(context.getResources().getColor(R.color.blue));
        alertText.setText(this.alertMessage);
        // setFlags replaces all of the paint's flags with the underline flag, which is why
        // anti-aliasing is turned on again on the next line.
        alertText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
        alertText.getPaint().setAntiAlias(true);
        
        alertText.setOnClickListener(this);
    }
    
    private void closeDialog(){
	if(this.isShowing()){
	    this.dismiss();
	}
    }

    @Override
    public void onClick(View v) {
	int viewID = v.getId();
	switch (viewID) {
	
	case R.id.tv1_passwordtofind_alert:
	    try {
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		// A mailto: URI with no address opens an email app without a recipient filled in.
		intent.setData(Uri.parse("mailto:")); 
		context.startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	    }
	    break;

	default:
	    break;
	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The layout must be set first, since setupToolbar finds views by id.
	setContentView(R.layout.dialog_passwordtofind_alert);
	
	setupToolbar();
    }
}
