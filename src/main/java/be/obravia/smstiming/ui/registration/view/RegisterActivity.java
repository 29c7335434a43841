/*
 * Builds and runs the sign-up form, which either registers a new user locally or updates the
 * stored user's profile through the API, depending on the "onlyUpdateUser" intent extra. Per-field
 * integer settings from the app XML config become bit sets that decide each field's visibility,
 * whether it is required, its background shape and its bottom margin. fieldBitSets, the birthday
 * fields, selectedGender and userImage are the state that every step shares. onCreate must read
 * the bit sets before it builds fields and buttons, and must build the views before preFillValues
 * copies a stored user into them. Submitting runs handleSubmit's validation chain and then
 * doRegister, which for updates chains the API call into uploadFoto before navigating; pressing
 * back with a stored user compares the form against that user and asks whether to save.
 */
package be.obravia.smstiming.ui.registration.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import obravia.helper.FacebookHelper;
import obravia.helper.ScreenHelper;
import obravia.helper.XMLConfigHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.Logcat;
import obravia.util.Res;
import obravia.util.imageloader.ImageListener;
import obravia.util.imageloader.ImageLoader;

import be.obravia.smstiming.data.models.Gender;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.Visibility;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.ui.general.dialog.LoadingDialog;
import be.obravia.smstiming.ui.general.dialog.ResultDialog;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.ui.registration.dialog.ChoosePictureSourceDialog;
import be.obravia.smstiming.ui.registration.util.UserImageHelper;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.AsyncTaskResultAction;
import be.obravia.smstiming.util.CountriesUtil;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.SMSDateFormatter;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.widget.PageHeader;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import telrorio.TelroRio;
import telrorio.OnlineRegistrationProcessKeeper;
import telrorio.services.UserPictureUploadService;

public class RegisterActivity extends STActivity {
	
	// request codes
	private static final int CAM_REQUEST = 1313;
	private static final int SELECT_IMAGE = 1212;

	// variables for user selects
	private ArrayList<String[]> countries;
	/**
	 * Becomes true only after a past date is picked or a stored birthday is pre-filled;
	 * checkDateAndShowError reads it to tell "no date" from "wrong date".
	 */
	private boolean dateSet = false;
	
	// hashtable
	private Hashtable<String,BitSet> fieldBitSets = new Hashtable<String,BitSet>();
	
	// progressdialog
	LoadingDialog loadingDialog;
	/**
	 * Kept in a field so its OnClose callback can dismiss it and clear the reference.
	 */
	private ResultDialog resultDialog;
	
	// current logged in user
	private User currentUser;
	
	// to keep default value before datepicker open
	private Gender selectedGender = Gender.Unknown;
	/**
	 * Zero is the "no date yet" marker: the picker then opens on today, and doRegister and
	 * onBackPressed send Date(0) instead.
	 */
	private int mYear = 0;
	/**
	 * Zero-based month, as used by Calendar and DatePickerDialog.
	 */
	private int mMonth;
	private int mDay;
	
	// to determine if only an existing user can be updated
	private boolean mOnlyUpdateUser = false;
	
	/**
	 * Set true after a camera or gallery result so onBackPressed counts a new picture as an
	 * unsaved change even when the text fields match.
	 */
	private boolean pictureTaken;
	
	// datepicker listener
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// Accepts a picked date only when it lies strictly before today. Both Calendars carry the
		// current time of day, and selectedDate is created after today, so picking today's date
		// gives a slightly later instant and is silently ignored.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			
			// Get current date 
			Calendar today = Calendar.getInstance();
			
			// Get selected date
			Calendar selectedDate = Calendar.getInstance();
			// Only year, month and day are overwritten; hours and minutes stay at the current
			// time, which the before() comparison depends on.
			selectedDate.set(Calendar.YEAR, selectedYear);
			selectedDate.set(Calendar.MONTH, selectedMonth);
			selectedDate.set(Calendar.DAY_OF_MONTH, selectedDay);
			
			// Compare dates
			if (selectedDate.before(today))
			{
				// set day month and year
				mYear = selectedYear;
	        	mMonth = selectedMonth;
	        	mDay = selectedDay;
	        	
		    	// A rejected date changes neither these fields nor the button text, so the
		    	// previous choice stays in effect.
		    	dateSet = true;

		    	// show selected date button text
				showDate();
			}
	    }
	}; 

	// constructor
	public RegisterActivity(){
		// Hands the page path to STActivity; the tracking paths used further down extend the same
		// prefix.
		super ("/signin/register");
	}
	
/***********************************************************************************************************************
** GENERAL FUNCTIONS
***********************************************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name through Res and the string overload of
        // findViewById.
        setContentView(Res.layout("registration_activity_register"));
        
		PageHeader pageHeader = (PageHeader) findViewById("page_header");
		pageHeader.setText(getString("SLREGISTRATION"));
		
		// get new boolean if the user call this page to update user info (from the dashboard in settings)
		// if false creating a new user
		this.mOnlyUpdateUser = getIntent().getBooleanExtra("onlyUpdateUser", false);
        
		// Must be read before initializeButtons, whose birthday-lock condition and back handling
		// depend on currentUser.
		this.currentUser = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
        
    	// initialize the bitsets corresponding with the values present in the xml properties 
    	initializeBitSets();
    	
    	// initialize the fields
        initializeFields();
        
        // initialize the buttons
        initializeButtons();
        
        // Starts false so that pre-filled or downloaded pictures do not count as a user change in
        // onBackPressed.
        pictureTaken = false;
        
        // check if user is logged in and update user screen
        if(currentUser !=null){
        	// Runs after initializeFields and initializeButtons because it writes into the views
        	// and calls setGenderImageAndColor, which needs the gender buttons.
        	preFillValues(currentUser);
        }
        
        // In update mode the Facebook session may have been set earlier, so the timeline option
        // stays visible only while that session is still valid.
        if (this.mOnlyUpdateUser) {

        	// if this is the case the session of facebook is already set
        	// we need to check if there is still connection (because user logged out or only dismiss)
        	if (!FacebookHelper.facebook.isSessionValid()) {
        		// we´re gonna leave facebook connect out of the picture
        		unchecknadHideTimelineCheckbox();
        	}
        	
        } else {
        	
        	 // check facebook + show timeline checkbox if facebook is connected
            if (!this.getIntent().getBooleanExtra("fb", false)) {
            	// A new registration that did not arrive with the "fb" extra hides the timeline
            	// option and clears stored Facebook data.
            	unchecknadHideTimelineCheckbox();
           }
        }
        
        // hide terms + conditions when updated profile
        if (mOnlyUpdateUser)
        	findViewById("termsAndConditionsContainer").setVisibility(View.GONE);
    }
	
	/**
	 * Unchecks the box before hiding it, so the value read in doRegister and onBackPressed is
	 * false even though the user cannot see it.
	 */
	private void unchecknadHideTimelineCheckbox() {
		View postOnTimelineContainer = findViewById("postOnTimelineContainer");
		CheckBox cb = (CheckBox)findViewById("posttimeline_checkbox");
		cb.setChecked(false);
		postOnTimelineContainer.setVisibility(View.GONE);
		FacebookHelper.Data.clear(this);
	}
	
	/**
	 * Every key listed here is later read by initializeFields, initializeButtons and the check
	 * methods; removing one would make those lookups return null.
	 */
	private void initializeBitSets(){

		addBitSet("register_firstname_field");
		addBitSet("register_lastname_field");
		addBitSet("register_lastname2_field"); 
		addBitSet("register_nickname_field");
		addBitSet("register_gender_field");
		addBitSet("register_birthday_field");
		addBitSet("register_street_field");
		addBitSet("register_housenumber_field");
		addBitSet("register_box_field");
		addBitSet("register_postalcode_field");
		addBitSet("register_city_field");
		addBitSet("register_country_field");
		addBitSet("register_email_field");
		addBitSet("register_phone_field");
		addBitSet("register_mobile_field");
		addBitSet("register_idpassport_field");
	}
	
	private void addBitSet(String key) {
		// The config value must be a decimal integer; anything else makes parseInt throw during
		// onCreate.
		int bitset = Integer.parseInt(XMLConfigHelper.getString("app", key));
		fieldBitSets.put(key, convertToBitSet(bitset));
	}
	
	/**
	 * Builds each form field from its bit set, giving name fields their own visibility and address
	 * and contact fields a surrounding panel.
	 */
	private void initializeFields(){
		
		// set optional text (show if filled with something)
		TextView txtOptionalTextview = (TextView) findViewById("optional_text");
		String optionalText = TranslationHelper.getTranslation("SLMOBILEREGISTRATIONHEADER");
		txtOptionalTextview.setText(optionalText);
		// The header text is shown only when the translation is non-null and non-empty.
		int visibility = (optionalText != null && optionalText.length() > 0) ? View.VISIBLE : View.GONE;
		txtOptionalTextview.setVisibility(visibility);
		
		// general fields
		this.errorText = (TextView)findViewById("error_text");
		// Used by showErrorMessage, which writes the message here and scrolls the content back to
		// the top.
		this.contentScroll = (ScrollView)findViewById("content_scroll");
		
		// name fields
		this.firstNameEditText = getAndInitializeNameEditText("firstname_edittext", fieldBitSets.get("register_firstname_field"));
		// For name fields the EditText itself is hidden or shown, since there is no separate
		// panel.
		this.lastNameEditText = getAndInitializeNameEditText("lastname_edittext", fieldBitSets.get("register_lastname_field"));
		this.lastName2EditText = getAndInitializeNameEditText("lastname2_edittext", fieldBitSets.get("register_lastname2_field"));
		this.nickNameEditText = getAndInitializeNameEditText("nickname_edittext", fieldBitSets.get("register_nickname_field"));
		
		// gender fields
		RelativeLayout genderPanel = (RelativeLayout) findViewById("gender_panel");
		// The gender field only uses bit 0 for the panel and the position bits for the button
		// background; its required bit is checked in checkGenderAndTextColor.
		genderPanel.setVisibility(getVisibility(fieldBitSets.get("register_gender_field")));
		
		RelativeLayout genderButtonPanel = (RelativeLayout) findViewById("genderbutton_panel");
		// Uses the top, middle or bottom background, chosen from bits 4 to 6, so the gender row
		// fits into a grouped block of fields.
		genderButtonPanel.setBackgroundResource(getBackgroundResource(fieldBitSets.get("register_gender_field")));
		this.genderImage = (ImageView) findViewById("gender_image");
		
		// birthday fields
		RelativeLayout birthdayPanel = (RelativeLayout) findViewById("birthday_panel");
		// The birthday panel gets visibility and margin here; its button background and hint are
		// set in initializeButtons.
		birthdayPanel.setVisibility(getVisibility(fieldBitSets.get("register_birthday_field")));
		setMargins((RelativeLayout) findViewById("birthday_panel"), fieldBitSets.get("register_birthday_field"));
		
		// adress fields
		this.streetEditText = getAndInitializeOtherEditText("street_edittext", "street_panel", fieldBitSets.get("register_street_field"));
		// Address fields hide their surrounding panel; the hint and background are set only when
		// the panel is visible.
		this.houseNumberEditText = getAndInitializeOtherEditText("housenumber_edittext", "housenumber_panel", fieldBitSets.get("register_housenumber_field"));
		this.boxEditText = getAndInitializeOtherEditText("box_edittext", "box_panel", fieldBitSets.get("register_box_field"));
		this.postalCodeEditText = getAndInitializeOtherEditText("postalcode_edittext", "postal_panel", fieldBitSets.get("register_postalcode_field"));
		this.cityEditText = getAndInitializeOtherEditText("city_edittext", "city_panel", fieldBitSets.get("register_city_field"));
		
		// When the country panel is hidden, countrySpinner and countries both stay null, which
		// doRegister and onBackPressed test through countries.
		initializeCountrySpinner();
		
		// other fields
		this.emailEditText = getAndInitializeOtherEditText("email_edittext", "email_panel", fieldBitSets.get("register_email_field"));
		// Contact fields follow the same panel rule as the address fields above.
		this.mobileEditText = getAndInitializeOtherEditText("mobile_edittext", "mobile_panel", fieldBitSets.get("register_mobile_field"));
		this.phoneEditText = getAndInitializeOtherEditText("phone_edittext", "phone_panel", fieldBitSets.get("register_phone_field"));
		this.idpassportEditText = getAndInitializeOtherEditText("idpassport_edittext", "idpassport_panel", fieldBitSets.get("register_idpassport_field"));
		
		// visibility spinner field
		initializeVisibilitySpinner();
		
		// checkbox fields
		this.postTimelineCheckBox = (CheckBox) findViewById("posttimeline_checkbox");
		// Initial checkbox states come from settings; preFillValues sets them again when a stored
		// user exists.
		if (ApplicationController.instance().getSettingsHelper().isFacebookMsgCheckedByDefault()){
			this.postTimelineCheckBox.setChecked(true);
		}
		
		this.sendEmailCheckBox = (CheckBox) findViewById("sendemail_checkbox");
		if (ApplicationController.instance().getSettingsHelper().isEmailCheckedByDefault()){
			this.sendEmailCheckBox.setChecked(true);
		}
		
		// Read only for new registrations; handleSubmit skips the terms check in update mode.
		this.acceptTermsCheckBox = (CheckBox) findViewById("acceptterms_checkbox");
	}
	
	/**
	 * Copies a stored user into the form. The views, spinners and gender buttons must already
	 * exist, because this writes into all of them.
	 */
	private void preFillValues(User user){
		
		// fill all textfields
		this.firstNameEditText.setText(user.getFirstname());
		this.lastNameEditText.setText(user.getLastname());
		this.lastName2EditText.setText(user.getLastname2());
		this.nickNameEditText.setText(user.getNickname());
	
		// fill the gender and set view
		this.selectedGender = user.getGender();
		// Refreshes both gender buttons and the icon to match the stored gender, including the
		// neutral look for Unknown.
		this.setGenderImageAndColor();
		
		// set date (+ set textview to date)
		if (user.getBirthday() != null && user.getBirthday().getTime() > 0){
			// Date.getYear counts from 1900, so 1900 is added back, and getMonth is zero-based
			// like Calendar. A birthday at or before epoch 0 counts as unset, which matches the
			// Date(0) that doRegister sends when no date was picked.
			this.mYear = user.getBirthday().getYear() + 1900;
			this.mMonth = user.getBirthday().getMonth();
			this.mDay = user.getBirthdayDay();
			this.dateSet = true;
			this.showDate();
		}
	
		// set the visibility value in database in the spinner
		this.visibilitySpinner.setSelection(Visibility.parse(user.getVisibility()));
		
		// fill all textfields
		this.streetEditText.setText(user.getStreet());
		this.houseNumberEditText.setText(user.getHouseNumber());
		this.boxEditText.setText(user.getBox());
		this.postalCodeEditText.setText(user.getPostalCode());
		this.cityEditText.setText(user.getCity());
		// Logs the stored country value under a test tag before the spinner is matched.
		Log.i("<test>", "user country: " + user.getCountryId());
		// set the country spinner to the user's country
		if (countries != null){
			// The stored country may equal either column, so both are compared. The loop does not
			// stop at a match, so if several entries match, the last one decides the selection.
			for(int i = 0; i < countries.size(); i++){
				String[] country = countries.get(i);
				String id = country[0];
				String code = country[1];
				if (code.equals(user.getCountryId()) || id.equals(user.getCountryId())){
					Log.i("<test>", "changing spinner to : " + code);
					// The last entry is selected by its own index. Any other match selects
					// position id minus one, so id "5" selects position 4; this relies on ids
					// being numeric and counting up from 1 in list order.
					if (i == (countries.size() - 1)){
						this.countrySpinner.setSelection(i);
					}
					else{
						int value = Integer.parseInt(id) - 1;
						this.countrySpinner.setSelection(value);
					}
				}
			}
		}
		
		// Contact fields are copied as stored, including null values.
		this.emailEditText.setText(user.getEmail());
		this.mobileEditText.setText(user.getMobileNumber());
		this.phoneEditText.setText(user.getPhoneNumber());
		this.idpassportEditText.setText(user.getIDPassportNumber());
		
		// set checkboxes to right checked values
		if (this.mOnlyUpdateUser)
			this.sendEmailCheckBox.setChecked(user.isAllowMail());
		else
			this.sendEmailCheckBox.setChecked(ApplicationController.instance().getSettingsHelper().isEmailCheckedByDefault());
		
		// Update mode restores the user's stored consent flags, while a new registration over a
		// stored user falls back to the configured defaults.
		if (this.mOnlyUpdateUser)
			this.postTimelineCheckBox.setChecked(user.isAcceptSocialMessages());
		else
			this.postTimelineCheckBox.setChecked(ApplicationController.instance().getSettingsHelper().isFacebookMsgCheckedByDefault());
		
		// Declared final so the anonymous download and cache listeners below can hide it when
		// loading ends.
		final View picLoadingIndicator = findViewById("picLoadingIndicator");
		
		// facebook pic
		if (FacebookHelper.facebook.isSessionValid()) {
			// The social network picture is fetched only when the config flag parses as true;
			// other values leave the button untouched.
			if (Boolean.parseBoolean(XMLConfigHelper.getString("app", "kGET_SOCIAL_NETWORK_PICTURE"))) {
		    	String facebookId = FacebookHelper.getFacebookId(self);
				// Update mode loads the existing profile picture at 300 by 300; a new registration
				// loads the Facebook picture for the session's id.
				String imageUrl = this.mOnlyUpdateUser ? ImageUtil.getProfilePicUrl(300, 300) : FacebookHelper.ProfileImage.getUrl(facebookId);
				
				picLoadingIndicator.setVisibility(View.VISIBLE);
				// Downloads the bitmap off the main thread; onPostExecute runs on the UI thread
				// and stores the result both on the button and in userImage for submission.
				new AsyncTask<String, Void, Bitmap>(){
					@Override
					protected Bitmap doInBackground(String... params) {
						return ImageLoader.getInstance(self).getBitmapOnline(params[0], 0);
					}
					protected void onPostExecute(Bitmap result) {
						mPhotoButton.setImageBitmap(result);
						userImage = result;
						picLoadingIndicator.setVisibility(View.GONE);
					}
				}.execute(imageUrl);
			}
		} else if (this.mOnlyUpdateUser){
			// non-facebook pic
			
			// google (or other id's are not handled)
			
			// if from a scan user handler, used local self picture retrieved from scanner, otherwise, load from cache
			TelroRio kiosk = new TelroRio();
			// When the kiosk reports that online registration is needed, the picture it holds is
			// used directly instead of the cached profile picture.
			if (kiosk.needOnlineRegistration() ) {
				userImage = kiosk.getPicture();
				mPhotoButton.setImageBitmap(userImage);
			}
			else {
				// Loads the profile picture through the image loader, showing the loading
				// indicator while it works and falling back to the default drawable on failure.
				ImageLoader.getInstance(self).DisplayImage(ImageUtil.getProfilePicUrl(self), mPhotoButton, new ImageListener() {
					@Override
					public void onStarted() {
						picLoadingIndicator.setVisibility(View.VISIBLE);
					}
					@Override
					public void onFailed() {
						mPhotoButton.setImageResource(Res.drawable("default_pic"));
						picLoadingIndicator.setVisibility(View.GONE);
					}
					
					@Override
					public void onComplete() {
						// After the super call, the bitmap is taken from the button only if a
						// drawable was set; the cast requires that drawable to be a
						// BitmapDrawable.
						super.onComplete();
						picLoadingIndicator.setVisibility(View.GONE);
						// Keeps userImage in step with what is displayed, so handleSubmit and
						// uploadFoto send the loaded picture.
						if (mPhotoButton.getDrawable() != null) {
							userImage = ((BitmapDrawable)mPhotoButton.getDrawable()).getBitmap();
						}
					}
				});
			}
			
		}
	}
	
	/**
	 * Wires the photo, gender, birthday, terms, submit and skip controls. It must run after
	 * initializeBitSets because the birthday button reads its bit set.
	 */
	private void initializeButtons(){
		
		// photo button
		mPhotoButton = (ImageButton) findViewById("photo_button");
		// In update mode a tap does nothing unless the kALLOW_CHANGING_PICTURE config value parses
		// as true; new registrations can always choose a picture.
		mPhotoButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// changing the picture of an existing user is only allowed when configured
		    	if (mOnlyUpdateUser && !Boolean.parseBoolean(XMLConfigHelper.getString("app", "kALLOW_CHANGING_PICTURE"))) return ;
		    	
		    	// open listener for dialog
		        pictureDialog = new ChoosePictureSourceDialog(RegisterActivity.this, new ChoosePictureSourceDialog.ChoosePictureSourceDialogListener() {
					@Override
					public void OnTakePicture() {
						// cancel dialog and start take picture intent
						pictureDialog.cancel();
						// The dialog is cancelled and dropped before the camera or gallery starts,
						// so it is not left open behind that activity.
						pictureDialog = null;
						takePicture();
					}
					@Override
					public void OnChoosePicture() {
						// cancel dialog and start select picture intent
						pictureDialog.cancel();
						pictureDialog = null;
						selectPicture();
					}
				});
		        
		        // The result arrives later in onActivityResult, keyed by CAM_REQUEST or
		        // SELECT_IMAGE.
		        pictureDialog.show();
		    }
		});
		
		// male button
		mMaleButton = (Button) findViewById("male_button");
		mMaleButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // Selecting a gender only updates the field and the button styling; nothing is
		        // validated until submit.
		        selectedGender = Gender.Male;
		        setGenderImageAndColor();
		    }
		});
		
		// female button
		mFemaleButton = (Button) findViewById("female_button");
		mFemaleButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	selectedGender = Gender.Female;
		    	setGenderImageAndColor();
		    }
		});
		
		// set default gender image
		this.setGenderImageAndColor();
		
		// birthday button
		mBirthdayButton = (Button) findViewById("birthday_button");
		// Same bit set as the birthday panel: bits 4 to 6 pick the background, and bit 1 adds the
		// required hint.
		mBirthdayButton.setBackgroundResource(getBackgroundResource(fieldBitSets.get("register_birthday_field")));
		mBirthdayButton.setHint(getHint(fieldBitSets.get("register_birthday_field")));
		
		// disable birthdaybutton when editing user + already existing birthday
		if (currentUser ==  null || getIntent().getBooleanExtra("fb", false) || (currentUser !=  null && currentUser.getBirthday() == null)){
			// The picker is attached when there is no stored user, when the screen was opened with
			// the "fb" extra, or when the stored user has no birthday. In every other case the
			// button gets no listener and is greyed out, so a stored birthday cannot be edited.
			mBirthdayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					DatePickerDialog dialog;
					
					// field to limit the age of user between (app config) 
					String minAgeString = XMLConfigHelper.getString("app", "register_minage");
					// Both ages are read as whole years and parsed when the dialog opens; a
					// non-numeric value makes parseInt throw on tap.
					String maxAgeString = XMLConfigHelper.getString("app", "register_maxage");
					
					// if (0) is not set use current date (this also means that date is not set yet
					if (mYear == 0){
						// With no date chosen the dialog opens on today; Calendar.DATE is the same
						// field as DAY_OF_MONTH.
						Calendar c = Calendar.getInstance();
						dialog = new DatePickerDialog(RegisterActivity.this, datePickerListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
					}
					else {
						// Reopens on the last accepted date so the user adjusts it rather than
						// starting again.
						dialog = new DatePickerDialog(RegisterActivity.this, datePickerListener, mYear, mMonth, mDay);
					}
					
					// set maxdate (min age)
					Calendar maxdate = Calendar.getInstance();
					// The latest selectable day is today minus the minimum age, so a minimum of 16
					// excludes anyone younger than 16 today.
					maxdate.add(Calendar.YEAR, -Integer.parseInt(minAgeString));
					dialog.getDatePicker().setMaxDate(maxdate.getTimeInMillis());
					
					// set mindate (max age)
					Calendar mindate = Calendar.getInstance();
					mindate.add(Calendar.YEAR, -Integer.parseInt(maxAgeString));
					// The earliest selectable day is today minus the maximum age, which bounds the
					// picker from the other side.
					dialog.getDatePicker().setMinDate(mindate.getTimeInMillis());
					
					dialog.show();
				}
			});
		}
		// grey out the text because the birthday can't be changed
		else{
			// Grey text marks the locked birthday; the date pre-filled by preFillValues stays
			// visible.
			mBirthdayButton.setTextColor(Color.GRAY);
			
		}
		
		// terms button
		Button mTermsButton = (Button) findViewById("terms_button");
		// The translation may contain HTML, which is rendered into styled button text.
		mTermsButton.setText(Html.fromHtml(TranslationHelper.getTranslation("SLMOBILETERMSANDCONDITIONS")));
		mTermsButton.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				gotoTerms();
			}
		});
		
		// register button
		Button mSubmitButton = (Button) findViewById("submit_button");
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        handleSubmit();
		    }
		});
		
		// skip button
		Button mSkipButton = (Button) findViewById("skip_button");
		// The skip label is upper-cased and wrapped in underline markup, then rendered as HTML.
		mSkipButton.setText(Html.fromHtml("<u>" + mSkipButton.getText().toString().toUpperCase() + "</u>"));
		if (mOnlyUpdateUser) {
			mSkipButton.setVisibility(View.GONE);
		}
		else{
			mSkipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// Skipping records its own page view and opens the profile screen without
					// saving anything.
					TrackerHelper.trackPageView("/signin/register/skipped");
					gotoDashboard();
				}
			});
		}
	}
	
	/**
	 * Initializes the country panel; the spinner and country list are loaded only when bit 0 makes
	 * the panel visible.
	 */
	private void initializeCountrySpinner(){
		
		// setup layout and check if countrypanel should be visible and save boolean if panel should be visible (stop initialization if not)
		boolean countryPanelVisible = initializeRelativeLayout("country_panel", fieldBitSets.get("register_country_field"));
		// A hidden panel returns early, leaving countrySpinner and countries null for later code
		// to test.
		if (countryPanelVisible){
			this.countrySpinner = (Spinner) findViewById("country_spinner");
			this.countrySpinner.setBackgroundResource(getBackgroundResource(fieldBitSets.get("register_country_field")));
			this.loadCountryList();
		}
	}
	
	private void initializeVisibilitySpinner(){
		this.visibilitySpinner = (Spinner) findViewById("visibility_spinner");
		this.visibilitySpinner.setBackgroundResource(Res.drawable("bg_registration_field"));
		this.loadVisibilityList();
	}
	
	/**
	 * CountriesUtil.load must run first, because the list and the names given to the adapter are
	 * both read from it and must share one order.
	 */
	private void loadCountryList(){
		CountriesUtil.load(self);
		countries = CountriesUtil.getCountries();

	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, CountriesUtil.getCountryNames().toArray(new String[] {}));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    this.countrySpinner.setAdapter(adapter);
	    
	    // set selection to default country (if one is configured)
	    int defaultPosition = getDefaultCountryPostion();
	    // A result of -1 means no default is configured or none matched, and the spinner keeps its
	    // first entry.
	    if (defaultPosition >= 0) {
	    	this.countrySpinner.setSelection(getDefaultCountryPostion()); 
	    }
    }
	
	/**
	 * The three labels map to positions 0 to 2. doRegister and onBackPressed pass the position
	 * through Visibility.parse, and preFillValues maps a stored value back through it, so this
	 * order is tied to that mapping. Position 2 is the initial choice.
	 */
	private void loadVisibilityList() {

        String[] visibilityList = new String[] {getString("SLPROFILEVISIBILITYMEONLY"), getString("SLPROFILEVISIBILITYFRIENDSONLY"), getString("SLPROFILEVISIBILITYEVERYONE")};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, visibilityList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.visibilitySpinner.setAdapter(adapter);
        this.visibilitySpinner.setSelection(2);
	}
	
	/**
	 * Returns the index of the first country whose column-0 id equals the configured default, or
	 * -1 when the setting is empty, missing or unmatched.
	 */
	private int getDefaultCountryPostion() {
		int defaultPosition = -1;
		String default_country = XMLConfigHelper.getString("app", "register_default_countryid");
		if (default_country != null && default_country.length() > 0)
			if (countries != null && countries.size() > 0) {
				for(int i = 0; i < countries.size(); i++) {
					if (default_country.equals(countries.get(i)[0])) {
				    	defaultPosition = i;
				    	break;
				    }
				}
			}
		return defaultPosition;
	}
	
/***********************************************************************************************************************
** LAYOUT SET FUNCTIONS
***********************************************************************************************************************/
	
	private EditText getAndInitializeNameEditText(String idName, BitSet bitSet){
		// Name fields use the EditText as the visible element; the background is set only when
		// visible, while the margin is always applied.
		EditText editText = (EditText) findViewById(idName);
		
		int visibility = getVisibility(bitSet);
		
		editText.setVisibility(visibility);
		if (visibility == View.VISIBLE)
			editText.setBackgroundResource(getBackgroundResource(bitSet));
    	setMargins(editText, bitSet);
    	
    	return editText;
	}
	
	/**
	 * Replaces the layout params with match-parent width, wrap-content height and a bottom margin
	 * of 10 or 0 from getMarginBottom, converted through ScreenHelper.px2dp.
	 */
	private void setMargins(View view, BitSet bitSet){
		// set margins of view (bottommargin is used when more registerfields are following)
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0,0,0, (int) ScreenHelper.px2dp(RegisterActivity.this, getMarginBottom(bitSet)));
		view.setLayoutParams(lp);
	}
	
	/**
	 * Shows or hides the panel from bit 0, applies its margin and reports whether it ended up
	 * visible.
	 */
	private boolean initializeRelativeLayout(String idName, BitSet bitSet){
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(idName);
		int relVisibility = getVisibility(bitSet);
		relativeLayout.setVisibility(relVisibility);
		setMargins(relativeLayout, bitSet);
    	return relVisibility == View.VISIBLE;
	}
	
	/**
	 * Visibility comes from the surrounding panel, so the EditText is returned even when its panel
	 * is hidden and is still read by the checks and doRegister.
	 */
	private EditText getAndInitializeOtherEditText(String editId, String relId, BitSet bitSet){
		boolean visibility = initializeRelativeLayout(relId, bitSet);
		EditText edit = (EditText) findViewById(editId);
		if (visibility){
			edit.setBackgroundResource(getBackgroundResource(bitSet));
			edit.setHint(getHint(bitSet));
		}
		
    	return edit;
	}
	
	/**
	 * The position bits are tested in order 4, 5, 6, so the first set bit wins; with none of them
	 * set the plain field background is used.
	 */
	private int getBackgroundResource(BitSet bitSet){
		if (bitSet.get(4)){
			return Res.drawable("bg_registration_inputfieldtop");
		}
		else if (bitSet.get(5)){
			return Res.drawable("bg_registration_inputfieldmiddle");
		}
		else if (bitSet.get(6)){
			return Res.drawable("bg_registration_inputfieldbottom");
		}
		else {
			return Res.drawable("bg_registration_field");
		}
	}
	
	// set genderimage and coloring of gender buttons
	private void setGenderImageAndColor(){
		// Male or Female gets the highlight colour and bold text on its button, the other button
		// stays normal, and the icon follows; Unknown resets both buttons.
		if (selectedGender == Gender.Male){
	        mMaleButton.setTextColor(getResources().getColor(Res.color("app_highlightcolor")));
	        mMaleButton.setTypeface(null, Typeface.BOLD);
	        
	        mFemaleButton.setTextColor(getResources().getColor(Res.color("app_inputtextcolor")));
	        mFemaleButton.setTypeface(null, Typeface.NORMAL);
	        
	    	genderImage.setImageResource(Res.drawable("ico_gender_male"));
		}
		else if (selectedGender == Gender.Female){
			mMaleButton.setTextColor(getResources().getColor(Res.color("app_inputtextcolor")));
	        mMaleButton.setTypeface(null, Typeface.NORMAL);
	        
	        mFemaleButton.setTextColor(getResources().getColor(Res.color("app_highlightcolor")));
	        mFemaleButton.setTypeface(null, Typeface.BOLD);
	        
	    	genderImage.setImageResource(Res.drawable("ico_gender_female"));
		}
		else{
			mMaleButton.setTextColor(getResources().getColor(Res.color("app_inputtextcolor")));
	        mMaleButton.setTypeface(null, Typeface.NORMAL);
	        
	        mFemaleButton.setTextColor(getResources().getColor(Res.color("app_inputtextcolor")));
	        mFemaleButton.setTypeface(null, Typeface.NORMAL);
	        
	    	genderImage.setImageResource(Res.drawable("ico_gender"));
		}
	}
	
	/**
	 * Bit 6 (bottom of a group) or bit 7 adds a bottom margin of 10, separating the field from
	 * what follows; any other field gets 0.
	 */
	private int getMarginBottom(BitSet bitSet){	
		if (bitSet.get(6) || bitSet.get(7)){
			return 10;
		}
		else{
			return 0;
		}
	}
	
	/**
	 * Bit 0 alone decides whether a field or panel is shown.
	 */
	private int getVisibility(BitSet bitSet){
		if (bitSet.get(0)){
			return View.VISIBLE;
		}
		else{
			return View.GONE;
		}	
	}
	
	/**
	 * Bit 1 marks a field as required and shows the required hint; optional fields get an empty
	 * hint.
	 */
	private String getHint(BitSet bitSet){

		if (bitSet.get(1)){
			return getString("SLKIOSKREQUIRED");
		}
		return "";
	}
	
	/**
	 * Decodes an integer into set bits, lowest first. For 19, binary 10011, bits 0, 1 and 4 are
	 * set: visible, required and top background.
	 */
	private BitSet convertToBitSet(int value) {
	    BitSet bits = new BitSet();
	    int index = 0;
	    // The unsigned shift makes negative values end after 32 steps; for -1 all bits 0 to 31 are
	    // set, since an odd negative value leaves remainder -1, which is non-zero.
	    while (value != 0L) {
	      if (value % 2L != 0) {
	        bits.set(index);
	      }
	      ++index;
	      value = value >>> 1;
	    }
	    return bits;
	}
	
	/**
	 * Formats the stored year, zero-based month and day into the birthday button's text.
	 */
	private void showDate(){	
		SMSDateFormatter formatter = new SMSDateFormatter(this);
		mBirthdayButton.setText(formatter.toString(mYear, mMonth, mDay));
	}
	
	/**
	 * Scrolling to the top makes the error text, which sits above the fields, visible after a
	 * failed submit.
	 */
	private void showErrorMessage(String message){
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
		contentScroll.scrollTo(0, 0);
	}
	
	/**
	 * Called just before doRegister so no earlier error remains on screen during the request.
	 */
	private void hideErrorMessage(){
		errorText.setText("");
		errorText.setVisibility(View.GONE);
	}
	
	/**
	 * Adds a tracking page view on top of the base dialog when a request finds no connection.
	 */
	@Override
	protected void showNoInternetDialog() {
		super.showNoInternetDialog();
		TrackerHelper.trackPageView("/signin/no-connection");
	}
	
/***********************************************************************************************************************
** HANDLE SUBMIT + CHECK FUNCTIONS
***********************************************************************************************************************/
	
	private void handleSubmit(){
		// Runs the checks in order: fields, picture, then (for new registrations only) birthday
		// and terms. Each failure shows one message and records its tracking path.
		if (checkAllFields()){
			
			// When no picture was chosen or loaded, the button's current drawable is used; the
			// cast requires it to be a BitmapDrawable.
			if(userImage == null){
				
				Drawable temp = mPhotoButton.getDrawable();
				if(temp!=null){
					userImage = ((BitmapDrawable)temp).getBitmap();	
				}
			}
			
			if(userImage != null){
				// checkDateAndShowError shows its own message when it fails, so this branch adds
				// none.
				if (mOnlyUpdateUser || checkDateAndShowError()){
					if (mOnlyUpdateUser || acceptTermsCheckBox.isChecked()){
						hideErrorMessage();
						doRegister();
					}
					else{
						showErrorMessage(getString("SLACCEPTTERMS"));
						TrackerHelper.trackPageView("/signin/register/notvalid/acceptterms");
					}
				}
			}else{
				showErrorMessage(getString("SLPICTUREMISSING"));
				TrackerHelper.trackPageView("/signin/register/notvalid/picture");
			}
		}
		else{
			showErrorMessage(getString("SLERRORINCOMPLETEFIELDS"));
			TrackerHelper.trackPageView("/signin/register/notvalid/fields");
		}
	}
	
	// method to check all the register fields for all kind of error
	private boolean checkAllFields(){
		
		// Each check is evaluated before "&& result", so every field is checked and coloured even
		// after an earlier one fails; result only records whether all passed. Birthday and country
		// are not checked here.
		boolean result = true;
		
		// check names	
		if (checkUserInputAndHintColor(firstNameEditText.getText().toString(), fieldBitSets.get("register_firstname_field"), firstNameEditText) && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndHintColor(lastNameEditText.getText().toString(), fieldBitSets.get("register_lastname_field"), lastNameEditText) && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndHintColor(lastName2EditText.getText().toString(), fieldBitSets.get("register_lastname2_field"), lastName2EditText) && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndHintColor(nickNameEditText.getText().toString(), fieldBitSets.get("register_nickname_field"), nickNameEditText) && result)
			result = true;
		else result = false;
		
		// check address fields (values is checked, not date (is checked with datepicker)
		if (checkUserInputAndTextColor(streetEditText.getText().toString(), fieldBitSets.get("register_street_field"), "street_text") && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndTextColor(houseNumberEditText.getText().toString(), fieldBitSets.get("register_housenumber_field"), "housenumber_text") && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndTextColor(boxEditText.getText().toString(), fieldBitSets.get("register_box_field"), "box_text") && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndTextColor(postalCodeEditText.getText().toString(), fieldBitSets.get("register_postalcode_field"), "postalcode_text") && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndTextColor(cityEditText.getText().toString(), fieldBitSets.get("register_city_field"), "city_text") && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndTextColor(emailEditText.getText().toString(), fieldBitSets.get("register_email_field"), "email_text") && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndTextColor(mobileEditText.getText().toString(), fieldBitSets.get("register_mobile_field"), "mobile_text") && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndTextColor(idpassportEditText.getText().toString(), fieldBitSets.get("register_idpassport_field"), "idpassport_text") && result)
			result = true;
		else result = false;
		
		if (checkUserInputAndTextColor(phoneEditText.getText().toString(), fieldBitSets.get("register_phone_field"), "phone_text") && result)
			result = true;
		else result = false;
		
		// check gender value
		if (checkGenderAndTextColor() && result)
			result = true;
		else result = false;
		
		return result;
	}
	
	// method to check the input (length) of a required field
	private boolean checkUserInput(String value, BitSet bitSet){

		// Passes when bit 1 is clear or the text is non-empty, so whitespace counts as filled.
		// Visibility is not consulted: a hidden field whose bit 1 is set still fails when empty.
		if (!bitSet.get(1) || (value != null && value.length() > 0)){
			return true;
		}
		else {
			return false;
		}
	}
	
	private boolean checkUserInputAndHintColor(String value, BitSet bitSet, EditText editText){

		// Both outcomes apply the same hint colour; a hint is drawn only on an empty field, so it
		// shows only on fields left blank.
		if (checkUserInput(value, bitSet)){
			editText.setHintTextColor(getResources().getColor(Res.color("app_errorhintcolor"))); // need to set for some reasons again!
			return true;
		}
		else {
			editText.setHintTextColor(getResources().getColor(Res.color("app_errorhintcolor")));
			return false;
		}
	}
	
	private boolean checkUserInputAndTextColor(String value, BitSet bitSet, String idText){
		
		// Colours the label with the given id as normal or error text and returns the same result.
		boolean valid = checkUserInput(value, bitSet);
		setTextViewColor(valid, idText);
		return valid;
	}
	
	private boolean checkGenderAndTextColor() {
		// Gender counts as missing only when its bit 1 is set and no button was pressed; this
		// check shows the incomplete-fields message itself.
		Boolean valid = true;
		
		// check if gender is set when it is required
		if (fieldBitSets.get("register_gender_field").get(1)){
			if(selectedGender == Gender.Unknown){
				valid = false;
				
				showErrorMessage(getString("SLERRORINCOMPLETEFIELDS"));
				TrackerHelper.trackPageView("/signin/register/notvalid/gender");
			}
		}
		
		setTextViewColor(valid, "gender_text");
		return valid;
	}
	
	private boolean checkDateAndShowError() {
		// An optional birthday always passes, even without a date; a required one fails when unset
		// or not strictly before today.
		Boolean valid = true;
		
		// check date if field is required
		if (fieldBitSets.get("register_birthday_field").get(1)){
			
			if (dateSet){
			
				// get current date (only if the field is required)
				Calendar today = Calendar.getInstance();
			
				// get selected date
				Calendar selectedDate = Calendar.getInstance();
				// Rebuilds the chosen date with the current time of day, like the picker listener,
				// so today's date fails again here.
				selectedDate.set(Calendar.YEAR, mYear);
				selectedDate.set(Calendar.MONTH, mMonth);
				selectedDate.set(Calendar.DAY_OF_MONTH, mDay);
					
				// compare dates (the max and mindate is already set in)
				if (!selectedDate.before(today)){
					valid = false;
					showErrorMessage(getString("SLWRONGDATE"));
				}
			}
			else{
				valid = false;
				showErrorMessage(getString("SLERRORINCOMPLETEFIELDS"));
			}
		}
		
		setTextViewColor(valid, "birthday_text");
		return valid; // if required field is filled (return true), else return false (end loop)
	}
	
	private void setTextViewColor(boolean valid, String idText){
		
		// Looks the label up by id each time; the id must exist in the layout, or the cast and
		// setTextColor fail.
		if (valid){
			// remove error textcolor when correct
			((TextView) findViewById(idText)).setTextColor(getResources().getColor(Res.color("app_normaltextcolor")));
		}
		else {
			// set error textcolor when not correct
			((TextView) findViewById(idText)).setTextColor(getResources().getColor(Res.color("app_errortextcolor")));
		}
	}
	
/***********************************************************************************************************************
** DO REGISTER FUNCTIONS
***********************************************************************************************************************/
	
	private void doRegister(){
		// The progress dialog opens before either branch. In the update branch it is closed on
		// error here, or by uploadFoto's callback.
		showProgressDialog();
		
		// get date => if date is not set use default date
		Date useBirthday;
		// Without a chosen date the epoch Date(0) is sent, which preFillValues reads back as
		// unset. The deprecated constructor takes the year counted from 1900.
		if (this.mYear == 0){
			useBirthday = new Date(0);
		}
		else{
			useBirthday = new Date(mYear - 1900, mMonth, mDay);
		}
		
		// country id
		String countryId;
		if(countries != null){
			// Sends the column-0 id of the selected country; with the panel hidden, countries is
			// null and the country is sent as null.
			countryId = countries.get(this.countrySpinner.getSelectedItemPosition())[0];
		}
		else{
			countryId = null;
		}
		
		// The user is built from the current form contents, so hidden fields contribute whatever
		// their EditTexts hold.
		final User tempUser = new User(firstNameEditText.getText().toString(), lastNameEditText.getText().toString(), 
				lastName2EditText.getText().toString(), nickNameEditText.getText().toString(), 
				emailEditText.getText().toString(), mobileEditText.getText().toString(), 
				phoneEditText.getText().toString(), idpassportEditText.getText().toString(), this.selectedGender, 
				useBirthday, this.streetEditText.getText().toString(), 
				this.houseNumberEditText.getText().toString(), this.boxEditText.getText().toString(), 
				this.postalCodeEditText.getText().toString(), this.cityEditText.getText().toString(), 
				countryId, sendEmailCheckBox.isChecked(), postTimelineCheckBox.isChecked(), 
				null, Visibility.parse(this.visibilitySpinner.getSelectedItemPosition()), ""); 

		// Update mode calls the API on a background thread, wrapping any exception into the result
		// so onPostExecute can branch on it on the UI thread.
		if (this.mOnlyUpdateUser){
			new AsyncTask<Void, Void, AsyncTaskResult<User>>() {
				@Override
				protected AsyncTaskResult<User> doInBackground(Void... params) {
					AsyncTaskResult<User> ret;
					try{
						ret = new AsyncTaskResult<User>(ApplicationController.instance().getApiService().updateUser(tempUser));
					}catch(Exception e){
						Logcat.d("API", e.toString());
						ret = new AsyncTaskResult<User>(e);
					}
					return ret;
				}
				
				@Override
				protected void onPostExecute(AsyncTaskResult<User> result) {
					// if there is an error dispay the error message and stop progressbar (to allow input again)
					if (result.getError() != null){
						hideProgressDialog();
						
						// check kind of error
						if(result.getError().getClass() == ApiException.class){
							// Only an error whose class is exactly ApiException is told apart by
							// type; subclasses and other exceptions fall to the unknown-error
							// message.
							ApiException apiException = (ApiException)result.getError();
							if(apiException.getExceptionType() == ApiExceptionType.BadRequest){
								showErrorMessage(getString("SLINCORRECTFIELDS"));
							} else if (apiException.getExceptionType() == ApiExceptionType.NoInternetConnection) {
								showNoInternetDialog();
							} else {
								showErrorMessage(getString("SLERRORUNKNOWN"));
							}
						}else {
							showErrorMessage(getString("SLERRORUNKNOWN"));
						}
					}
					// else start uploading image (asynchronously!) (this operation saves user as current user)
					else if (result.getResult() != null){
						// The progress dialog stays open here; uploadFoto's callback closes it
						// once the picture upload ends.
						uploadFoto(result.getResult());
					}
					// else show unknown error (should not come here)
					else{
						hideProgressDialog();
						showErrorMessage(getString("SLERRORUNKNOWN"));
					}
				}
			}.execute();
		}
		else{
			// A new registration is stored locally, marked logged in and saved as the current user
			// before the QR screen opens; no API call is made in this branch.
			ApplicationController.instance().getDatabaseManager().getUserDM().add(tempUser);
			tempUser.setLoggedIn(true);
			ApplicationController.instance().getDatabaseManager().getUserDM().saveCurrentUser(tempUser);
			
			gotoQrCode();
			
			// Called after the QR screen has been started; the kiosk process keeper decides
			// whether anything needs to be queued.
			OnlineRegistrationProcessKeeper.instance().pendIfNeeds();
		}
	}
	
	/**
	 * Uploads userImage and then finishes the flow. On error or a false result it shows the
	 * unknown-error message and stays on the form.
	 */
	private void uploadFoto(final User user){
		new UserPictureUploadService(userImage).performAsync(new AsyncTaskResultAction<Boolean>() {
			@Override
			public void action(AsyncTaskResult<Boolean> aAsyncTaskResult) {
				hideProgressDialog();
				if (aAsyncTaskResult.getError() != null) {
					showErrorMessage(getString("SLERRORUNKNOWN"));
				} else {
					if(aAsyncTaskResult.getResult()) {
						
						// Evicts the cached profile picture so the next load fetches the new
						// upload instead of the old image.
						ImageLoader.getInstance(self).removeImage(ImageUtil.getProfilePicUrl(self));
						user.setLoggedIn(true);
						
						// set current user and save user in db
						ApplicationController.instance().getDatabaseManager().getUserDM().saveCurrentUser(user);
						
						TrackerHelper.trackPageView("/signin/profilefound");
						
						
						// get all customer data
						new Thread(){
							// Customer data is refreshed on a separate thread without waiting for
							// it; failures are printed only in debuggable builds.
							@Override
							public void run(){
								try{
									ApplicationController.instance().getApiService().getAllCustomerData(true);
								}catch(ApiException e){
									if(App.DEBUGGABLE) e.printStackTrace();
								}
						 	}
						}.start();
						
						
						// if user is already registered show the result dialog
						if(user.isRegistered()){
							// Registered users see a result dialog whose title depends on the
							// mode; closing it finishes the screen in update mode or opens the QR
							// screen otherwise.
							resultDialog = new ResultDialog(RegisterActivity.this, true, getString(mOnlyUpdateUser ? "SLPROFILEUPDATED" : "SLPROFILEFOUND").toUpperCase(), 3000L, new ResultDialog.ResultDialogListener() {
								@Override
								public void OnClose() {
									// The reference is cleared after dismissing, so a second
									// OnClose does not dismiss it again.
									if(resultDialog != null)
									{
										resultDialog.dismiss();
										resultDialog = null;
									}
									if (mOnlyUpdateUser) {
										finish();
									}
									else{
										gotoQrCode();
									}
								}
							});
							resultDialog.show();
						}
						// else go to qr screen or finish activity when only updating existing user
						else if(mOnlyUpdateUser){
							// An unregistered user in update mode leaves the screen without the
							// dialog; a new one goes straight to the QR screen.
							finish();
						}
						else{
							gotoQrCode();	
						}
					} else {
						showErrorMessage(getString("SLERRORUNKNOWN"));
					}
				}
			}
		});
	}
	
	/**
	 * Reuses the existing dialog and shows it only if it is not already showing, so repeated
	 * submits do not stack dialogs.
	 */
	private void showProgressDialog() {
		if (this.loadingDialog == null) {
			this.loadingDialog = new LoadingDialog(this, getString("SLCONNECTINGSERVERS"));
		}
		if (!this.loadingDialog.isShowing()) {
			this.loadingDialog.show();
		}
	}
	
	/**
	 * Safe to call when no dialog exists; after dismissing, the field is cleared so the next show
	 * creates a new dialog.
	 */
	private void hideProgressDialog() {
		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
			this.loadingDialog = null;
		}
	}
	
/***********************************************************************************************************************
** (ON-)ACTIVITY RESULT FUNCTIONS
***********************************************************************************************************************/
	
	// start take picture activity
	private void takePicture(){	
		// The captured image comes back through onActivityResult with CAM_REQUEST.
		this.startActivityForResult(UserImageHelper.getTakePictureIntent(RegisterActivity.this), CAM_REQUEST);
	}
	
	// start select picture activity
	private void selectPicture(){
		this.startActivityForResult(UserImageHelper.getSelectPictureIntent(RegisterActivity.this), SELECT_IMAGE);
	}
	
	// finish intent to process data
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Only RESULT_OK is handled. An OK result with any other request code leaves userImage
        // unchanged but still passes it to setPicture and sets pictureTaken.
        super.onActivityResult(requestCode, resultCode, data);
        
        // return success
        if (resultCode == RESULT_OK)
        { 
        	if (requestCode == CAM_REQUEST)
        	{
        		userImage = UserImageHelper.handleTakePictureResult(data, this);
			}
        	else if (requestCode == SELECT_IMAGE)
        	{
        		userImage = UserImageHelper.handleSelectPictureResult(data, this);
			}		
        	// The new picture is also handed to the kiosk, whose getPicture is read by
        	// preFillValues when online registration is needed.
        	TelroRio kiosk = new TelroRio();
			kiosk.setPicture(userImage);
        	
        	mPhotoButton.setImageBitmap(userImage);
        	// Marks an unsaved change for onBackPressed, even when the form fields match the
        	// stored user.
        	pictureTaken = true;
        }
    }
	
	/**
	 * With a stored user, the form is rebuilt into a User the same way doRegister builds one and
	 * compared against the stored user; without one, back behaves normally.
	 */
	@Override
	public void onBackPressed() 
	{
		if (this.currentUser != null)
		{
			// get date => if date is not set use default date
			Date useBirthday;
			if (this.mYear == 0){
				useBirthday = new Date(0);
			}
			else{
				useBirthday = new Date(mYear - 1900, mMonth, mDay);
			}
			
			// country id
			String countryId;
			if(countries != null){
				String[] country = countries.get(this.countrySpinner.getSelectedItemPosition());
				// The column equal to how the stored user records its country is chosen, so an
				// unchanged selection compares equal whichever column was stored.
				countryId = country[0].equals(this.currentUser.getCountryId()) ? country[0] : country[1];
			}
			else{
				countryId = null;
			}
			
			final User tempUser = new User(firstNameEditText.getText().toString(), lastNameEditText.getText().toString(), 
					lastName2EditText.getText().toString(), nickNameEditText.getText().toString(), 
					emailEditText.getText().toString(), mobileEditText.getText().toString(), 
					phoneEditText.getText().toString(), idpassportEditText.getText().toString(), this.selectedGender, 
					useBirthday, this.streetEditText.getText().toString(), 
					this.houseNumberEditText.getText().toString(), this.boxEditText.getText().toString(), 
					this.postalCodeEditText.getText().toString(), this.cityEditText.getText().toString(), 
					countryId, sendEmailCheckBox.isChecked(), postTimelineCheckBox.isChecked(), 
					null, Visibility.parse(this.visibilitySpinner.getSelectedItemPosition()), ""); 

			// No changed fields and no new picture means there is nothing to save, so the screen
			// just closes.
			if (this.currentUser.equalsUserForRegistration(tempUser) && !pictureTaken){		
				// if there are no changes, finish the activity
				this.finish();
			}
			else{
				// if there are changes, show alertdialog
				pictureTaken = false;
				
				// pictureTaken was already reset before this dialog, so a new picture is offered
				// for saving once. Yes runs handleSubmit, which may still stop on validation; No
				// finishes without saving.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(getString(Res.string("SLSAVECHANGES")));
				// Not cancelable, so the user must answer yes or no.
				builder.setCancelable(false);
				builder.setPositiveButton(getString(Res.string("SLYES")), new YesOnClickListener());
				builder.setNegativeButton(getString(Res.string("SLNO")), new NoOnClickListener());
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else
		{
			// if there is no currentUser, do the normal action
			super.onBackPressed();
		}
	}
	
	/**
	 * Closes the screen and discards the form's changes.
	 */
	private final class NoOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	/**
	 * Runs the normal submit, including validation and the progress dialog.
	 */
	private final class YesOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			handleSubmit();
		}
	}
	
	/**
	 * Opened after a local registration, or after an API update for a user who is not yet
	 * registered.
	 */
	private void gotoQrCode(){					
		Intent i = new Intent(this, QrCodeActivity.class);
		startActivity(i);
	}
	
	private void gotoDashboard(){					
		Intent i = new Intent(this, ProfileActivity.class);
		// Marks the profile screen as not opened from the dashboard.
		i.putExtra("fromDashboard", false);
		startActivity(i);
	}
	
	/**
	 * Opens the terms screen on top of the form; the form stays in place behind it.
	 */
	private void gotoTerms(){
		Intent i = new Intent(this, TermsActivity.class);
		startActivity(i);
	}
	
	/***********************************************************************************************************************
	** FIELDS
	***********************************************************************************************************************/
	// Buttons
	private ImageButton mPhotoButton;
	private Button mBirthdayButton;
	private Button mMaleButton;
	private Button mFemaleButton;
	
	// Image
	private ImageView genderImage;
	
	// general
	private TextView errorText;
	private ScrollView contentScroll;
	/**
	 * Filled by a camera or gallery result, the Facebook download, the cache load or the kiosk
	 * picture. handleSubmit requires it and uploadFoto uploads it.
	 */
	private Bitmap userImage; 										// fields used when user selected or take picture
	/**
	 * Kept in a field so the dialog's own callbacks can cancel it and drop the reference.
	 */
	private ChoosePictureSourceDialog pictureDialog;
	
	// EditTexts
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText lastName2EditText;
	private EditText nickNameEditText;
	private EditText emailEditText;
	private EditText mobileEditText;
	private EditText phoneEditText;
	private EditText idpassportEditText;
	private EditText streetEditText;
	private EditText houseNumberEditText; 
	private EditText boxEditText; 
	private EditText postalCodeEditText;
	private EditText cityEditText;
	
	// Spinners
	private Spinner countrySpinner;
	/**
	 * Position 0 to 2 maps through Visibility.parse; see loadVisibilityList.
	 */
	private Spinner visibilitySpinner;
	
	// Checkboxes
	private CheckBox postTimelineCheckBox; 		// checkbox (post on timeline)
	/**
	 * Its checked state is saved as the user's mail consent; preFillValues restores it in update
	 * mode.
	 */
	private CheckBox sendEmailCheckBox;			// checkbox (send email)
	private CheckBox acceptTermsCheckBox;
	
}
