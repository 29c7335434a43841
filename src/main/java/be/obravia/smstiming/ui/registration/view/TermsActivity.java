/*
 * Shows the terms-and-conditions screen: a translated header title above a WebView that renders a
 * translated HTML text.
 */
package be.obravia.smstiming.ui.registration.view;

import android.os.Bundle;
import android.webkit.WebView;

import obravia.util.Res;

import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.widget.PageHeader;

public class TermsActivity extends STActivity {

	public TermsActivity() {
		super("/signin/terms");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before the view lookups below, which would otherwise find
		// nothing.
		setContentView(Res.layout("registration_activity_terms"));

		((PageHeader) findViewById("page_header")).setText(getString("SLTERMSANDCONDITIONS"));
		
		initializeViews();
	}

	private void initializeViews() {

		WebView termsWebView = (WebView) findViewById("terms_web");
		// loadData renders the translated string as UTF-8 HTML, so any markup in it is shown
		// formatted rather than as raw text.
		termsWebView.loadData(TranslationHelper.getTranslation("SLMUDISCLAIMER"), "text/html; charset=utf-8", "UTF-8");
	}

}
