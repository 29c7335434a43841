/*
 * Translucent, title-less dialog with two buttons that pass the user's choice, taking a new
 * picture or choosing an existing one, to the listener given at construction. Neither button
 * dismisses the dialog, so it stays open after a tap unless the listener closes it. Unlike
 * NagDialog it stays cancelable.
 */
package be.obravia.smstiming.ui.registration.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import obravia.util.Res;

public class ChoosePictureSourceDialog extends Dialog {
	
	// Fields
	private ChoosePictureSourceDialogListener listener;

	// Constructor
	public ChoosePictureSourceDialog(Context context, ChoosePictureSourceDialogListener listener) {
		super(context, android.R.style.Theme_Translucent);
		
		this.listener = listener;
	}

	// lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.layout("widget_choosepicturesourcedialog"));
		
		// Must run after setContentView, because the button lookups search the inflated layout.
		initializeButtons();
	}
	
	// buttons
	private void initializeButtons() {
		Button takePictureButton = (Button) findViewById(Res.id("takepicture_button"));
		takePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener makes both buttons do nothing.
				if (listener != null) {
					listener.OnTakePicture();
				}
			}
		});
		
		Button choosePictureButton = (Button) findViewById(Res.id("choosepicture_button"));
		choosePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.OnChoosePicture();
				}
			}
		});
	}
	

	// Listener
	public interface ChoosePictureSourceDialogListener {
		public void OnTakePicture();
		public void OnChoosePicture();
	}
}
