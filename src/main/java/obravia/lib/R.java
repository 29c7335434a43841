package obravia.lib;

public final class R {

	public static final class style {
		/** Dragreload style options **/
		public static final int dragreload_header = 0x7f050001;
		public static final int dragreload_headerContainer = 0x7f050000;
		public static final int dragreload_spinner = 0x7f050003;
		public static final int dragreload_text = 0x7f050004;
		public static final int dragreload_arrow = 0x7f050002;
		
		/** Obravia theme **/
		public static final int Theme_Obravia = 0x7f050005;
	    public static final int Obravia_SpinnerItem = 0x7f050006;
	    public static final int Obravia_ProgressBar = 0x7f050007;
	   
	    /** Obravia style options */
	    public static final int Obravia_EditText = 0x7f05000c;
	    
	    /** Facebook dialog theme **/
	    public static final int facebook_dialog_popupstyle = 0x7f050008;
	    public static final int facebook_dialog_windowTitle = 0x7f050009;
	    public static final int facebook_dialog_windowTitleText = 0x7f05000a;
	    
	    /** Twitter dialog theme **/
	    public static final int twitter_dialog_popupstyle = 0x7f05000b;
	}

	public static final class layout {
		/**
		 * Pull to Refresh
		 */
		public static final int dragreload_header = 0x7f030005;
		
		
		/**
		 * Facebook comment dialog layout file
		 */
		public static final int facebook_dialog_comment = 0x7f030006;
	
		/**
		 * Twitter login dialog layout file
		 */
		public static final int twitter_dialog_login = 0x7f03003f;
		
		/**
		 * Twitter tweet dialog layout file
		 */
		public static final int twitter_dialog_tweet = 0x7f030040;	
	}

	public static final class drawable {
		/**
		 * Pull to Refresh
		 */
		public static final int dragreload_arrow = 0x7f020065;

		/**
		 * Facebook comment dialog button background
		 */
		public static final int facebook_dialog_btn = 0x7f020068;

		/**
		 * Facebook comment dialog edittext background
		 */
		public static final int facebook_dialog_edittext = 0x7f020069;

		/**
		 * Twitter login dialog background (content)
		 */
		public static final int twitter_popup_bg_content = 0x7f0200ad;

		/**
		 * Twitter login dialog background (footer)
		 */
		public static final int twitter_popup_bg_footer = 0x7f0200ae;

		/**
		 * Twitter login dialog background (header)
		 */
		public static final int twitter_popup_bg_header = 0x7f0200af;

		/**
		 * Twitter login dialog background (input field)
		 */
		public static final int twitter_popup_bg_inputfield = 0x7f0200b0;

		/**
		 * Twitter login dialog cancel button background
		 */
		public static final int twitter_popup_btn_cancel = 0x7f0200b1;

		/**
		 * Twitter login dialog sign in button background
		 */
		public static final int twitter_popup_btn_signin = 0x7f0200b2;

	}

	public static final class id {
		
		public static final int header = 0x7f080021;
		public static final int image = 0x7f080022;
		public static final int spinner = 0x7f080023;
		public static final int text = 0x7f080024;


		/**
		 * Facebook comment dialog button id (comment_button)
		 */
		public static final int comment_button = 0x7f080025;

		/**
		 * Facebook comment dialog loading indicator id (comment_loading)
		 */
		public static final int comment_loading = 0x7f080026;

		/**
		 * Facebook comment dialog edittext id (comment_text)
		 */
		public static final int comment_text = 0x7f080027;

		/**
		 * Twitter login dialog cancel button id
		 */
		public static final int twitter_cancel = 0x7f080154;

		/**
		 * Twitter login dialog login button id
		 */
		public static final int twitter_login = 0x7f080155;

		/**
		 * Twitter login dialog password field id
		 */
		public static final int twitter_password = 0x7f080153;

		/**
		 * Twitter login dialog username field id
		 */
		public static final int twitter_username = 0x7f080152;

		/**
		 * Twitter tweet dialog tweet button id
		 */
		public static final int tweet_button = 0x7f080158;

		/**
		 * Twitter tweet dialog remaining characters id
		 */
		public static final int tweet_remaining = 0x7f080157;

		/**
		 * Twitter tweet dialog tweet text field id
		 */
		public static final int tweet_text = 0x7f080156;
	}

	public static final class string {

		
		/**
		 * Facebook commenting dialog hint (facebook_dialog_comment_textHint)
		 */
		public static final int facebook_dialog_comment_textHint = 0x7f040003;

		/**
		 * Facebook commenting dialog button text (facebook_dialog_comment_btnSend)
		 */
		public static final int facebook_dialog_comment_btnSend = 0x7f040004;

		/**
		 * Twitter login dialog title (twitter_dialog_login_title)
		 */
		public static final int twitter_dialog_login_title = 0x7f040005;

		/**
		 * Twitter login dialog username hint (twitter_dialog_login_username)
		 */
		public static final int twitter_dialog_login_username = 0x7f040006;

		/**
		 * Twitter login dialog password hint (twitter_dialog_login_password)
		 */
		public static final int twitter_dialog_login_password = 0x7f040007;

		/**
		 * Twitter login dialog cancel button text (twitter_dialog_login_cancel)
		 */
		public static final int twitter_dialog_login_cancel = 0x7f040008;

		/**
		 * Twitter login dialog sigin button text (twitter_dialog_login_signin)
		 */
		public static final int twitter_dialog_login_signin = 0x7f040009;

		/**
		 * Twitter tweet dialog remaining characters payload (twitter_dialog_tweet_remaining)
		 */
		public static final int twitter_dialog_tweet_remaining = 0x7f04000a;

		/**
		 * Twitter tweet dialog tweet button text (twitter_dialog_tweet_btnTweet)
		 */
		public static final int twitter_dialog_tweet_btnTweet = 0x7f04000b;
		
		public static final int dragreload_pull_to_refresh = 0x7f040000;
	    public static final int dragreload_release_to_refresh = 0x7f040001;
	    public static final int dragreload_refreshing = 0x7f040002;
	}

}
