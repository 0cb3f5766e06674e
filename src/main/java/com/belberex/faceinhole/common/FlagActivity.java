/*
 * Shows a report form for the item named by the launching intent's "filename" extra, checks the
 * email and description, then sends the report through WSManager.doFlagScenario with this activity
 * as the caller. While the request runs, a modal progress dialog is shown. ServerEvent dismisses
 * that dialog, reads the reply entry and reports the outcome with showMessage, which posts every
 * alert through the shared handler. Only a successful reply closes the screen, and only once the
 * user dismisses the message.
 */
package com.belberex.faceinhole.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belberex.faceinhole.common.core.WSManager;
import com.belberex.faceinhole.common.core.WSTask;
import com.belberex.utils.AppUtils;

import dmax.dialog.SpotsDialog;

public class FlagActivity extends Activity implements WSManager.WSServerListener{

	/**
	 * Created along with the activity, so the alerts that showMessage posts through it are built
	 * on the thread that created the activity.
	 */
	private Handler handler = new Handler();
	private EditText emailField, descriptionField;
	private Spinner reasonSpinner;
	/**
	 * Null when the intent has no "filename" extra; it is passed unchanged to doFlagScenario.
	 */
	private String fileName;
	
	/**
	 * Stays null until the first valid report is sent; a new dialog is built for each send.
	 */
	private AlertDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fileName = getIntent().getStringExtra("filename");
		
		setContentView(AppUtils.getIDLayout("flag_screen", this));

		View v;
		TextView tv;
		Button btn;
		
		//*********** popup
				
		v = findViewById(AppUtils.getID("popup", this));
		// The popup is two thirds of the screen width, and the integer division runs first:
		// 1080/3*2 gives 720, while 1000/3*2 gives 333*2 = 666.
		AppUtils.setLayoutParams(v.getLayoutParams(), AppSettings.screenWidth/3*2, -1, -1, -1, -1, -1);
		
		//****** Labels
		tv = (TextView) findViewById(AppUtils.getID("flagTxt", this));
		// Text sizes scale with appScale; for example, appScale 0.5 makes this label 35.
		AppUtils.setTextProperties(tv, AppSettings.fontLight, AppSettings.appScale*70);
		
		emailField = (EditText) findViewById(AppUtils.getID("txtEmail", this));
		AppUtils.setTextProperties(emailField, AppSettings.fontLight, AppSettings.appScale*60);
		
		descriptionField = (EditText) findViewById(AppUtils.getID("txtDescription", this));
		AppUtils.setTextProperties(descriptionField, AppSettings.fontLight, AppSettings.appScale*60);
		
		// botao Report
		btn = (Button) findViewById(AppUtils.getID("btReport", this));
		AppUtils.setTextProperties(btn, AppSettings.fontLight, AppSettings.appScale*65);
		btn.setOnClickListener(reportClickListener);
		
		btn = (Button) findViewById(AppUtils.getID("btCancel", this));
		AppUtils.setTextProperties(btn, AppSettings.fontLight, AppSettings.appScale*65);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		reasonSpinner = (Spinner) findViewById(AppUtils.getID("spinnerReason", this));
		
	}
	
	// Validates the form and sends the report
	private View.OnClickListener reportClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The email is checked first and the description only after it; only the first failing
			// check shows a message, and neither message closes the screen.
			if(!isValidEmail(emailField.getText().toString())){
				showMessage(getResources().getString(AppUtils.getIDString("STR_FLAG_INVALIDEMAILMESSAGE", FlagActivity.this)), 
						getResources().getString(AppUtils.getIDString("STR_FLAG_INVALIDEMAILTITLE", FlagActivity.this)), false);
			}else if(descriptionField.getText().toString().length()==0){

				showMessage(getResources().getString(AppUtils.getIDString("STR_FLAG_MISSINGDESCRIBE", FlagActivity.this)), 
						getResources().getString(AppUtils.getIDString("STR_FLAG_MISSINGTITLE", FlagActivity.this)), false);
			}else{
				AppUtils.hideKeyboard(FlagActivity.this, emailField.getWindowToken());
				// The dialog can't be cancelled by the user, so it stays up until ServerEvent
				// dismisses it.
				progressDialog = new SpotsDialog.Builder()
						 .setContext(FlagActivity.this)
						 .setCancelable(false)
						 .setMessage(getResources().getString(AppUtils.getIDString("STR_PROCESS", FlagActivity.this)))
					 .build();
				progressDialog.show();
				
				String reason = reasonSpinner.getSelectedItem().toString();
				// flagType is the 1-based spinner position: the first item (position 0) sends 1
				// and the third sends 3. The item's text is sent as the reason as well.
				int flagType = reasonSpinner.getSelectedItemPosition()+1;
				
				WSManager.doFlagScenario(FlagActivity.this, emailField.getText().toString().trim(), reason.trim(), 
						descriptionField.getText().toString().trim(), fileName, flagType);
				
			}
		}
	};

	private static boolean isValidEmail(String email){
		if (email == null) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}
	}
	
	/**
	 * Nothing is shown once the activity is finishing. When finishAfter is true, dismissing the
	 * alert also finishes the activity.
	 */
	private void showMessage(final String message, final String title, final boolean finishAfter){
		if (!isFinishing()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog dialog = new AlertDialog.Builder(FlagActivity.this)
							 .setMessage(message)
							 .setTitle(title)
							 .setPositiveButton(
								 getResources().getString(AppUtils.getIDString("STR_OK", FlagActivity.this)),
								 null
							 )
							 .create();
					
					if (finishAfter) {
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								FlagActivity.this.finish();
							}
						});
					}
					
					dialog.show();
				}
			});
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppUtils.hideKeyboard(this, emailField.getWindowToken());
	}

	@Override
	public void ServerEvent(WSTask.QueueEntry entry) {
		// progressDialog is null when no report has been sent from this instance.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Any code other than 200 is handled first: 408 gets the retry message and every other
		// code the generic failure message, and neither closes the screen.
		if (entry.getResponseCode() != 200) {
			if (entry.getResponseCode() == 408) {
				showMessage(
					getString(AppUtils.getIDString("STR_NETWORK_ERROR_RETRY_MESSAGE", FlagActivity.this)),
					getString(AppUtils.getIDString("STR_ERROR", FlagActivity.this)),
					false
				);
			} else {
				showMessage(
					getString(AppUtils.getIDString("STR_FLAG_KO", FlagActivity.this)),
					getString(AppUtils.getIDString("STR_ERROR", FlagActivity.this)),
					false
				);
			}
		} else if (entry.getMethod() == WSManager.WS_FLAG_SCENARIO) {
			// Only 200 replies for WS_FLAG_SCENARIO are parsed; a 200 reply for any other method
			// only dismisses the dialog.
			JsonParser parser = new JsonParser();
			JsonObject resp = parser.parse(entry.getResponse()).getAsJsonObject();
			// The body is read as {"err":{"code":N}}, and a code of 0 means the report was
			// accepted.
			int errCode = resp.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
			
			if (errCode == 0) {
				showMessage(
					getString(AppUtils.getIDString("STR_FLAG_OK", FlagActivity.this)),
					getString(AppUtils.getIDString("STR_DONE", FlagActivity.this)),
					true
				);
			} else {
				showMessage(
					getString(AppUtils.getIDString("STR_FLAG_KO", FlagActivity.this)),
					getString(AppUtils.getIDString("STR_ERROR", FlagActivity.this)),
					false
				);
			}
		}
	}
	
}
