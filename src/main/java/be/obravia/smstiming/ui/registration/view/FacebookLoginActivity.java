/*
 * Signs the user in through FacebookHelper authentication, then builds a User from the cached
 * "jsonme" profile JSON and asks the API service to log in with the profile id and the token. The
 * API result ends the activity with result code OK (111) or NOT_FOUND (444). When the API reports
 * several possible matching accounts, it shows them as a selectable list, and the confirm button
 * sends the chosen id to confirmFacebookAccount. Network work runs in AsyncTasks whose
 * onPostExecute updates dialogs and views on the UI thread, while selectedId and personViews are
 * shared between the list builder and the row click handlers.
 */
package be.obravia.smstiming.ui.registration.view;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import obravia.helper.FacebookHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.NetworkManager;
import obravia.util.Res;

import be.obravia.smstiming.data.models.Gender;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.ui.general.dialog.LoadingDialog;
import be.obravia.smstiming.ui.general.dialog.ResultDialog;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.CountriesUtil;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.web.api.FacebookLoginException;
import be.obravia.smstiming.widget.PageHeader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginActivity extends STActivity
{
    /**
     * Result codes handed to the caller through setResult: gotoQrCode returns OK and gotoRegister
     * returns NOT_FOUND; cancel and error paths finish without setting either.
     */
    private static final int OK = 111;
    private static final int NOT_FOUND = 444;

    private LinearLayout personsPanel;

    /**
     * Id of the chosen candidate account, read from the row's tag; it stays null until the
     * candidate list is shown, and the confirm button refuses to send while it is null.
     */
    private String selectedId;

    private TextView errorText;
    private ScrollView multipleUserScroll;
    private RelativeLayout facebookPanel;

    private ResultDialog resultDialog;

    /**
     * Formats a candidate's last race date as day/month/year, e.g. 5 March 2014 becomes
     * "05/03/2014".
     */
    SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * One holder per inflated candidate row, in the order the rows were added to personsPanel;
     * setDefaultSelection looks holders up by that position.
     */
    private ArrayList<PersonHolder> personViews = new ArrayList<PersonHolder>();
    LoadingDialog loadingDialog;
    /**
     * Filled from the cached profile once authentication succeeds; it stays null if the profile
     * JSON could not be parsed.
     */
    User facebookUser;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(Res.layout("registration_activity_facebooklogin"));


        PageHeader ph = (PageHeader) findViewById("page_header");
        ph.setText(getString(Res.string("SLSIGNIN")));

        initializeViews();

        // Everything after this point is driven by the authentication callbacks, so the views must
        // already be bound.
        authFacebook();

    }

    private void initializeViews()
    {
        errorText = (TextView) findViewById("error_text");
        facebookPanel = (RelativeLayout) findViewById("facebook_panel");
        multipleUserScroll = (ScrollView) findViewById("multipleusers_scroll");
        personsPanel = (LinearLayout) findViewById("persons_panel");

        Button confirmB = (Button) findViewById("confirm_button");
        confirmB.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // showPossibleUsers preselects the first candidate, so this is normally non-null
                // once the list is visible.
                if (selectedId != null)
                {
                    hideErrorMessage();
                    TrackerHelper.trackPageView("/signin/multipleusersfound/confirm");
                    confirmFacebook();
                }
                else
                {
                    showErrorMessage(getString("SLNOUSERSELECTED"));
                }
            }
        });

        Button nextB = (Button) findViewById("notinlist_button");
        nextB.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                TrackerHelper.trackPageView("/signin/multipleusersfound/notfound");
                // Saved only when the profile was parsed, so that the not-in-list path stores the
                // user built from the profile; registration follows either way.
                if (FacebookLoginActivity.this.facebookUser != null)
                {
                    ApplicationController.instance().getDatabaseManager().getUserDM()
                                    .saveCurrentUser(facebookUser);
                }
                gotoRegister();
            }
        });

    }

    private void authFacebook()
    {
        // Without a connection the no-internet dialog is shown, and closing it finishes the
        // activity through onNoInternetDialogClossed.
        if (NetworkManager.hasDataConnection(this))
        {
            FacebookHelper.Auth.authenticate(FacebookLoginActivity.this, new FacebookHelper.Auth.AuthListener()
            {
                @Override
                public void onAuthenticated()
                {
                    showLoadingDialog();
                    // The profile JSON is cached under the key "jsonme" in these preferences; the
                    // background task fetches it only when the cache is empty.
                    final SharedPreferences prefs = getSharedPreferences("facebookhelper", MODE_PRIVATE);
                    new AsyncTask<Void, Void, Void>()
                    {

                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            // An empty string means nothing is cached yet.
                            String res = prefs.getString("jsonme", "");
                            if (res.length() == 0)
                            {
                                FacebookHelper.Request.me(FacebookLoginActivity.this);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result)
                        {
                            try
                            {
                                // If the cache is still empty here, new JSONObject("") throws
                                // JSONException, which leads to the unknown-error dialog below.
                                JSONObject r = new JSONObject(prefs.getString("jsonme", ""));
                                FacebookHelper.Request.me(FacebookLoginActivity.this);
                                facebookUser = new User();
                                if (r.has("id"))
                                    facebookUser.setId(r.getString("id"));
                                if (r.has("first_name"))
                                    facebookUser.setFirstname(r.getString("first_name"));
                                if (r.has("last_name"))
                                    facebookUser.setLastname(r.getString("last_name"));
                                if (r.has("email"))
                                    facebookUser.setEmail(r.getString("email"));

                                if (r.has("birthday"))
                                {
                                    String string = r.getString("birthday");
                                    try
                                    {
                                        // The birthday is read as month/day/year; "07/21/1990"
                                        // gives year 1990, month 7 and day 21, stored as Date(90,
                                        // 6, 21) because Date counts years from 1900 and months
                                        // from 0. Fewer than three pieces or a non-number leaves
                                        // the birthday unset.
                                        String[] birthdaypieces = string.split("/");
                                        int year = Integer.parseInt(birthdaypieces[2]);
                                        int month = Integer.parseInt(birthdaypieces[0]);
                                        int day = Integer.parseInt(birthdaypieces[1]);
                                        facebookUser.setBirthday(new Date(year-1900,month-1,day));
                                    }
                                    catch (Exception ioe)
                                    {
                                        //only send if right birthday
                                    }
                                }

                                if (r.has("gender"))
                                {
                                    // Any value other than exactly "male", including an empty
                                    // string, maps to Female.
                                    facebookUser.setGender("male".equals(r.getString("gender")) ? Gender.Male : Gender.Female);
                                }

                                if (r.has("hometown") && r.getJSONObject("hometown").has("name"))
                                    facebookUser.setCity(r.getJSONObject("hometown").getString("name"));

                                if (r.has("gender"))
                                {
                                    facebookUser.setGender("male".equals(r.getString("gender")) ? Gender.Male : Gender.Female);
                                }

                                // Uses the null-returning helper, so a missing or JSON-null id
                                // reaches doFacebookLogin as null instead of throwing.
                                String id = getString(r, "id");
                                String token = FacebookHelper.getFacebookToken(FacebookLoginActivity.this);
                                doFacebookLogin(id, token);
                            }
                            catch (JSONException e)
                            {
                                
                                // Closing this failure dialog finishes the activity with no result
                                // set.
                                hideLoadingDialog();
                                showResultDialog(getString("SLERRORUNKNOWN"), false);
                            }
                        }

                    }.execute();
                }

                @Override
                public void onCancel()
                {
                    // Cancelling authentication ends the activity without a result code.
                    finish();
                }

                @Override
                public void onError()
                {

                    // Closing the dialog finishes the activity, as in any non-success case of
                    // showResultDialog.
                    showResultDialog(getString("SLERRORUNKNOWN"), false);
                }

            });
        }
        else
        {
            showNoInternetDialog();
        }
    }

    @Override
    protected void onNoInternetDialogClossed()
    {
        finish();
    }

    /**
     * Logs in with the profile id and token, or updates the profile of a user who is already
     * logged in; the outcome decides whether to finish, list candidates or go to registration.
     */
    private void doFacebookLogin(final String facebookId, final String token)
    {
        showLoadingDialog();

        new AsyncTask<Void, Void, AsyncTaskResult<User>>()
        {
            @Override
            protected AsyncTaskResult<User> doInBackground(Void... voids)
            {
                try
                {
                    User currentUser = ApplicationController.instance().getDatabaseManager()
                                    .getUserDM()
                                    .getCurrentUser();
                    // For a user who is already logged in, the profile is updated instead, and
                    // facebookId and token are not used on this branch.
                    if (currentUser != null && currentUser.isLoggedIn())
                    {
                        //user is already logged in, update the existing profile
                        try
                        {
                            // Each country entry is a String array: when the user's country id
                            // equals element 1, it is replaced by element 0 of that entry. Any
                            // exception here, such as a null country id, is swallowed and the user
                            // is sent unchanged.
                            CountriesUtil.load(self);
                            ArrayList<String[]> countries = CountriesUtil.getCountries();
                            String userCountry = currentUser.getCountryId();
                            int countries_length = countries.size();
                            for (int i = 0; i < countries_length; i++)
                            {
                                if (userCountry.equals(countries.get(i)[1]))
                                    currentUser.setCountryId(countries.get(i)[0]);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        return new AsyncTaskResult<User>(
                                        ApplicationController.instance().getApiService()
                                                        .updateUser(currentUser));
                    }
                    else
                    {
                        return new AsyncTaskResult<User>(ApplicationController.instance()
                                        .getApiService().facebookLogin(facebookId, token));
                    }
                }
                catch (ApiException ae)
                {
                    // The ApiException is wrapped into the result so that onPostExecute can handle
                    // it on the UI thread; other exceptions are not caught here.
                    return new AsyncTaskResult<User>(ae);
                }

            }

            @Override
            protected void onPostExecute(AsyncTaskResult<User> result)
            {
                // Hidden first so that every branch below starts without the loading dialog.
                hideLoadingDialog();

                if (result.getError() != null)
                {
                    if (result.getError() instanceof ApiException)
                    {
                        ApiException apiException = (ApiException) result.getError();
                        // Branch order: no connection shows the no-internet dialog; a NotFound
                        // FacebookLoginException lists candidates, or goes to registration when
                        // there are none; every other error shows the unknown-error dialog.
                        if (apiException.getExceptionType() == ApiExceptionType.NoInternetConnection)
                        {
                            showNoInternetDialog();
                        }
                        else if (apiException.getClass() == FacebookLoginException.class
                                        && ((FacebookLoginException) result.getError()).getExceptionType() == ApiExceptionType.NotFound)
                        {
                            //user not found
                            hideErrorMessage();
                            //possible users that may be the same user
                            ArrayList<User> users = ((FacebookLoginException) result.getError())
                                            .getPossibleUsers();
                            // A null or empty candidate list falls through to the registration
                            // path.
                            if (users != null && users.size() > 0)
                            {
                                showPossibleUsers(users);
                            }
                            else
                            {
                                // Stores the user carried by the exception, not the facebookUser
                                // field, as the current user before registration.
                                ApplicationController.instance().getDatabaseManager().getUserDM()
                                                .saveCurrentUser(((FacebookLoginException) result.getError())
                                                                .getFacebookUser());
                                gotoRegister();
                            }
                        }
                        else
                        {
                            showResultDialog(getString("SLERRORUNKNOWN"), false);
                        }
                    }
                    else
                    {
                        showResultDialog(getString("SLERRORUNKNOWN"), false);
                    }
                }
                else
                {
                    // No error means the wrapped User is the signed-in profile.
                    profileFound(result);
                }
            }
        }.execute();
    }

    /**
     * Links the selected candidate account to the authenticated profile and, on success, continues
     * exactly as a direct login does.
     */
    private void confirmFacebook()
    {

        showLoadingDialog();

        new AsyncTask<Void, Void, AsyncTaskResult<User>>()
        {
            @Override
            protected AsyncTaskResult<User> doInBackground(Void... voids)
            {
                try
                {
                    String possibleEmail = null;
                    // The email is taken from the cached profile when present; unparsable data
                    // simply sends a null email.
                    String userData = FacebookHelper.Data.getString(self, "jsonme");
                    try
                    {
                        JSONObject obj = new JSONObject(userData);
                        if (obj.has("email"))
                        {
                            possibleEmail = obj.getString("email");
                        }
                    }
                    catch (Exception e)
                    {
                        //do not send the e-mail
                    }
                    // Combines the user's choice (selectedId) with the id and token that
                    // FacebookHelper holds for the authenticated session.
                    return new AsyncTaskResult<User>(ApplicationController.instance()
                            .getApiService()
                            .confirmFacebookAccount(selectedId,
                                    possibleEmail,
                                    FacebookHelper.getFacebookId(FacebookLoginActivity.this),
                                    FacebookHelper.getFacebookToken(FacebookLoginActivity.this)));
                }
                catch (ApiException ae)
                {
                    return new AsyncTaskResult<User>(ae);
                }

            }

            @Override
            protected void onPostExecute(AsyncTaskResult<User> result)
            {
                hideLoadingDialog();
                // Failures are shown inline in the error text, so the candidate list stays visible
                // and the user can confirm again.
                if (result.getError() != null)
                {
                    // show error message
                    showErrorMessage(getString("SLERRORUNKNOWN"));
                }
                else if (result.getResult() != null)
                {
                    profileFound(result);
                }
                else
                {
                    // A response with neither an error nor a User is treated as a failure.
                    showErrorMessage(getString("SLERRORUNKNOWN"));
                }
            }

        }.execute();
    }

    /**
     * Expects result to hold a non-null User; it is marked logged in and saved as the current user
     * before any navigation.
     */
    private void profileFound(AsyncTaskResult<User> result)
    {
        hideErrorMessage();
        User u = result.getResult();
        u.setLoggedIn(true);
        ApplicationController.instance().getDatabaseManager().getUserDM().saveCurrentUser(u);

        // Customer data is fetched on a plain thread that is not awaited, so the activity may
        // finish before it completes; failures are only printed in debuggable builds.
        Thread getAllCustomerDataThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    ApplicationController.instance().getApiService().getAllCustomerData(true);
                }
                catch (ApiException ae)
                {
                    if (App.DEBUGGABLE)
                    {
                        ae.printStackTrace();
                    }
                }
            }
        };
        getAllCustomerDataThread.start();
        TrackerHelper.trackPageView("/signin/profilefound");

        // A registered user sees the success dialog, whose closing calls gotoQrCode; an
        // unregistered user goes there at once, with the same OK result.
        if (u.isRegistered())
        {
            showResultDialog(getString("SLPROFILEFOUND").toUpperCase(), true);
        }
        else
        {
            // go to next screen
            gotoQrCode();
        }

    }

    private void showPossibleUsers(ArrayList<User> possiblesUsers)
    {
        TrackerHelper.trackPageView("/signin/multipleusersfound");

        // Replaces the authentication panel with the scrollable candidate list.
        facebookPanel.setVisibility(View.GONE);
        multipleUserScroll.setVisibility(View.VISIBLE);

        int i = 0;

        // The running index and the total let each row pick a top, middle, bottom or single
        // background.
        for (User u : possiblesUsers)
        {
            personsPanel.addView(makePossibleUserView(u, i, possiblesUsers.size()));
            i++;
        }

        if (possiblesUsers.size() > 0)
        {
            // Preselects the first candidate so that confirm can be pressed without a tap.
            setDefaultSelection(possiblesUsers.get(0), 0);
        }

    }

    private View makePossibleUserView(User possibleUser, int place, int count)
    {
        // Inflated without a parent; the caller adds the returned view to personsPanel.
        View inflate = LayoutInflater.from(getBaseContext()).inflate(
                        Res.layout("widget_founduserlayout"), null);

        final PersonHolder holder = new PersonHolder();

        TextView pName = (TextView) inflate.findViewById(Res.id("personname_text"));
        holder.setNameText(pName);
        pName.setText(possibleUser.getFirstname() + " " + possibleUser.getLastname());

        TextView lastRace = (TextView) inflate.findViewById(Res.id("lastrace_text"));
        holder.setLastRaceText(lastRace);

        if (possibleUser.getLastRace() != null)
        {
            lastRace.setText(getString("SLLASTRACE") + " "
                            + curFormater.format((possibleUser.getLastRace())));
        }

        RelativeLayout checkView = (RelativeLayout) inflate.findViewById(Res.id("check_layout"));
        holder.setCheckView(checkView);

        final View v = inflate;
        // The candidate's id travels in the view tag, and the click handler reads it back into
        // selectedId.
        v.setTag(possibleUser.getId());

        OnClickListener clickListener = new OnClickListener()
        {
            public void onClick(View arg0)
            {
                // A click clears the check mark and highlight from every row, then highlights only
                // this row's holder.
                int inputColor = getResources().getColor(Res.color("app_inputtextcolor"));
                for (PersonHolder h : personViews)
                {
                    setColorAndVisibilityHolder(h, View.GONE, inputColor);
                }

                setColorAndVisibilityHolder(holder, View.VISIBLE, getResources().getColor(Res.color("app_highlightcolor")));

                selectedId = (String) v.getTag();
            }
        };

        v.setOnClickListener(clickListener);

        inflate.setBackgroundResource(getBackgroundResource(place, count));

        personViews.add(holder);

        return inflate;
    }

    private void setDefaultSelection(User userToSelect, int place)
    {

        // Applies the same reset and highlight as a row click, but picks the row by its position
        // in personViews.
        int inputColor = getResources().getColor(Res.color("app_inputtextcolor"));
        for (PersonHolder h : personViews)
        {
            setColorAndVisibilityHolder(h, View.GONE, inputColor);
        }

        setColorAndVisibilityHolder(personViews.get(place), View.VISIBLE, getResources().getColor(Res.color("app_highlightcolor")));

        selectedId = userToSelect.getId();
    }

    /**
     * Chooses the background by position. For count 3, places 0, 1 and 2 get top, middle and
     * bottom; for count 2 they get top and bottom; for count 1 the single field background is
     * used.
     */
    private int getBackgroundResource(int place, int count)
    {
        if (place == 0)
        {
            return count == 1 ? Res.drawable("bg_registration_field") : Res.drawable("bg_registration_inputfieldtop");
        }
        else
        {
            return ((place + 1) == count 
                        ? Res.drawable("bg_registration_inputfieldbottom") 
                                        : Res.drawable("bg_registration_inputfieldmiddle"));
        }
    }

    /**
     * visible is a View visibility constant applied to the check mark only; color is applied to
     * both texts.
     */
    private void setColorAndVisibilityHolder(PersonHolder holder, int visible, int color)
    {
        holder.getCheckView().setVisibility(visible);
        holder.getNameText().setTextColor(color);
        holder.getLastRaceText().setTextColor(color);
    }

    /**
     * Closing the dialog navigates: success calls gotoQrCode (result OK), failure finishes without
     * a result code.
     */
    private void showResultDialog(String message, boolean success)
    {
        final boolean isSuccess = success;

        resultDialog = new ResultDialog(this, isSuccess, message,
                        3000L, new ResultDialog.ResultDialogListener()
                        {
                            public void OnClose()
                            {
                                // Guards against dismissing a dialog that was already cleared.
                                if (resultDialog != null)
                                {
                                    resultDialog.dismiss();
                                    resultDialog = null;
                                }

                                if (isSuccess)
                                {
                                    gotoQrCode();
                                }
                                else
                                {
                                    finish();
                                }

                            }
                        });
        // Any exception from show is ignored, which leaves no dialog and so no navigation from it.
        try
        {
            resultDialog.show();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null when the key is absent, holds JSON null, or cannot be read as a string.
     */
    private static String getString(JSONObject json, String key)
    {
        String result = null;
        if ((json.has(key)) && (!json.isNull(key)))
        {
            try
            {
                result = json.getString(key);
            }
            catch (JSONException e)
            {
            }
        }
        ;
        return result;
    }

    private void gotoQrCode()
    {
        // Tells the caller that sign-in succeeded.
        setResult(FacebookLoginActivity.OK, null);
        finish();
    }

    private void gotoRegister()
    {
        // Tells the caller that no matching account was found or accepted, so registration should
        // follow.
        setResult(FacebookLoginActivity.NOT_FOUND, null);
        finish();
    }

    private void showErrorMessage(String errorMessageText)
    {
        // Shown inline in the layout, unlike showResultDialog, so the activity stays open.
        errorText.setText(errorMessageText);
        errorText.setVisibility(View.VISIBLE);
    }

    private void hideErrorMessage()
    {
        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    @Override
    protected void showNoInternetDialog()
    {
        // The base dialog is shown first, then the page view is tracked.
        super.showNoInternetDialog();
        TrackerHelper.trackPageView("/signin/no-connection");
    }

    /**
     * Keeps the three views of one candidate row together so that selection can recolor the texts
     * and toggle the check mark; the views are set once in makePossibleUserView.
     */
    private class PersonHolder
    {
        private TextView nameText;
        private TextView lastRaceText;

        public TextView getNameText()
        {
            return nameText;
        }

        public void setNameText(TextView nameText)
        {
            this.nameText = nameText;
        }

        public TextView getLastRaceText()
        {
            return lastRaceText;
        }

        public void setLastRaceText(TextView lastRaceText)
        {
            this.lastRaceText = lastRaceText;
        }

        public RelativeLayout getCheckView()
        {
            return checkView;
        }

        public void setCheckView(RelativeLayout checkView)
        {
            this.checkView = checkView;
        }

        private RelativeLayout checkView;

    }
}
