/*
 * Shows Facebook friends from a cursor as list rows grouped into three sections: friends who raced
 * with the user, friends who use the app, and other friends, who get an invite button. getState
 * works out each row's state once from its cursor columns and caches it in mCellStates by cursor
 * position. testSectionHeader compares the states of neighbouring rows to place headers, and
 * fillData and updateViewState turn the state into visible widgets. The invite listener moves a
 * row from inviting to either invited or other, stores the invited flag and calls
 * notifyDataSetChanged so rows rebind. The cache is recreated whenever the cursor is swapped, so
 * every cached state is reset.
 */
package be.obravia.smstiming.ui.stats.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import obravia.helper.FacebookHelper;
import obravia.util.Res;
import obravia.view.NetworkImageView;
import obravia.widget.SectionedCursorAdapter;

import be.obravia.smstiming.data.datamanagers.FacebookFriendDM;
import be.obravia.smstiming.data.models.FacebookFriend;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.ImageUtil;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FriendsListAdapter extends SectionedCursorAdapter  {

	private FacebookFriendDM mFacebookFriendDM;
	private int mResDefaultPic;
	private Context mContext;
	/**
	 * One cached state per cursor position; 0 (STATE_UNKNOWN, the int default) means not yet
	 * computed. It is null while there is no cursor.
	 */
	private int[] mCellStates;
	
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_RACED = 1;
	private static final int STATE_USINGAPP = 2;
	private static final int STATE_OTHER = 3;
	/**
	 * The three "other" states all end in 3 because testSectionHeader compares state % 10, which
	 * keeps them in one section: 13 % 10 = 23 % 10 = 3 = STATE_OTHER.
	 */
	private static final int STATE_OTHER_INVITING = 13;
	private static final int STATE_OTHER_INVITED = 23;
	
	public FriendsListAdapter(Context context, Cursor c) {
		super(context, c, true);
		mContext = context;
		mFacebookFriendDM = ApplicationController.instance().getDatabaseManager().getFacebookFriendDM();
		mResDefaultPic = Res.drawable("default_pic");
		
		// The cache must have exactly one slot per cursor row because getState indexes it by
		// cursor position.
		mCellStates = (c == null ? null : new int[c.getCount()]);
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor){
		// Resize the cache before handing the cursor to the superclass so that positions index the
		// new rows and old states are not reused.
		mCellStates = (newCursor == null ? null : new int[newCursor.getCount()]);
		
		return super.swapCursor(newCursor);
	}
	
	/**
	 * Returns the cached state for the cursor's current row and computes it on first use. A
	 * non-empty F_FF_USER_ID means the friend uses the app, and the state is raced if
	 * F_FF_PREVRACETOGETHER is also non-empty. Otherwise F_FF_INVITED == 1 gives invited, and
	 * anything else gives other. Runtime states such as inviting are returned as they stand.
	 */
	private int getState(Cursor cursor){
		int position = cursor.getPosition();
    	switch(mCellStates[position]){
    		case STATE_RACED:
    		case STATE_USINGAPP:
    		case STATE_OTHER:
    		case STATE_OTHER_INVITING:
    		case STATE_OTHER_INVITED:
    			break;
    		default:
    			String userId = cursor.getString(cursor.getColumnIndex("F_FF_USER_ID"));
    			if(userId != null && userId.length() != 0){
    				String prevRaceTogether = cursor.getString(cursor.getColumnIndex("F_FF_PREVRACETOGETHER"));
    				if(prevRaceTogether != null && prevRaceTogether.length() != 0){
		    			mCellStates[position] = STATE_RACED;
    				}else{
		    			mCellStates[position] = STATE_USINGAPP;
    				}
    			}else{
    				if(cursor.getInt(cursor.getColumnIndex("F_FF_INVITED")) == 1){
		    			mCellStates[position] = STATE_OTHER_INVITED;
    				}else{
		    			mCellStates[position] = STATE_OTHER;
    				}
    			}
    			break;
    	}
    	return mCellStates[position];
    }
	
    @Override
    protected boolean testSectionHeader(Cursor cursor) {
    	boolean addHeader = false;
    	int currentState = getState(cursor);
    	if(cursor.moveToPrevious()){
    		int prevState = getState(cursor);
    		// Move back so the caller and the later column reads see the same row as before.
    		cursor.moveToNext();
    		
    		// states with the same last digit belong to the same section
    		if(currentState % 10 != prevState % 10){
    			addHeader = true;
    		}
    	}
    	return addHeader;
    }
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
		// Store the row position for the invite listener, because a recycled view is bound to a
		// different row each time.
		holder.position = cursor.getPosition();
		
		fillData(holder, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View newView = LayoutInflater.from(context).inflate(Res.layout("stats_listitem_friend"), parent, false);
		
		ViewHolder holder = new ViewHolder();
		holder.position = cursor.getPosition();
		holder.sectionHeader = (TextView)newView.findViewById(Res.id("txtSectionHeader"));
		holder.image = (NetworkImageView)newView.findViewById(Res.id("imgProfilePic"));
		holder.name = (TextView)newView.findViewById(Res.id("txtName"));
		holder.arrow = (ImageView)newView.findViewById(Res.id("imgArrow"));
		holder.invite = (Button)newView.findViewById(Res.id("btnInvite"));
		holder.invite.setTextSize(10);
		holder.invite.setText(holder.invite.getText().toString().toUpperCase());
		holder.invited = (TextView)newView.findViewById(Res.id("txtInvited"));
		holder.invited.setText(holder.invited.getText().toString().toUpperCase());
		holder.inviting = (ProgressBar)newView.findViewById(Res.id("pbInviting"));
		
		// The listener holds the holder, not a fixed position, so on click it reads whichever
		// position the holder was last bound to.
		holder.invite.setOnClickListener(new InviteClickListener(holder));
		
		newView.setTag(holder);

		fillData(holder, cursor);
		
		return newView;
	}
	
	private void fillData(ViewHolder holder, Cursor cursor) {
		if(hasSectionHeader(cursor)){
			// The header text follows this row's section, and all three "other" states share one
			// title.
			switch(getState(cursor)){
	    		case STATE_RACED:
					holder.sectionHeader.setText(Res.string("SLRACEDWITHYOU"));
	    			break;
	    		case STATE_USINGAPP:
					holder.sectionHeader.setText(Res.string("SLUSINGAPP"));
	    			break;
	    		case STATE_OTHER:
	    		case STATE_OTHER_INVITING:
	    		case STATE_OTHER_INVITED:
					holder.sectionHeader.setText(Res.string("SLOTHERFRIENDS"));
	    			break;
			}
			holder.sectionHeader.setVisibility(View.VISIBLE);
		}else{
			holder.sectionHeader.setVisibility(View.GONE);
		}
		
		FacebookFriend friend = mFacebookFriendDM.getObjectFromCursor(cursor);

		holder.id = friend.getId();
		
		// A friend without an app user id (null, empty or the literal string "null") gets the
		// Facebook profile image by Facebook id. Otherwise the app's profile picture is used, with
		// the default picture as a placeholder.
		if(friend.getUserId() == null || "".equals(friend.getUserId()) || "null".equals(friend.getUserId())){
			holder.image.setImageUrl(FacebookHelper.ProfileImage.getUrl(friend.getId()));
		}else{
			holder.image.setImageUrl(ImageUtil.getProfilePicUrl(mContext, friend.getUserId()), mResDefaultPic);
		}
		
		holder.name.setText(friend.getFirstname() + " " + friend.getLastname());

		updateViewState(holder, getState(cursor));
	}
	
	/**
	 * Shows exactly one of four widgets per state: the arrow for both app-user states, the invite
	 * button, the progress bar or the invited label.
	 */
	private void updateViewState(ViewHolder holder, int state){
		switch(state){
			case STATE_RACED:
			case STATE_USINGAPP:
				holder.arrow.setVisibility(View.VISIBLE);
				holder.invite.setVisibility(View.GONE);
				holder.inviting.setVisibility(View.GONE);
				holder.invited.setVisibility(View.GONE);
				break;
			case STATE_OTHER:
				holder.arrow.setVisibility(View.GONE);
				holder.invite.setVisibility(View.VISIBLE);
				holder.inviting.setVisibility(View.GONE);
				holder.invited.setVisibility(View.GONE);
				break;
			case STATE_OTHER_INVITING:
				holder.arrow.setVisibility(View.GONE);
				holder.invite.setVisibility(View.GONE);
				holder.inviting.setVisibility(View.VISIBLE);
				holder.invited.setVisibility(View.GONE);
				break;
			case STATE_OTHER_INVITED:
				holder.arrow.setVisibility(View.GONE);
				holder.invite.setVisibility(View.GONE);
				holder.inviting.setVisibility(View.GONE);
				holder.invited.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	private class InviteClickListener implements android.view.View.OnClickListener {
		
		private ViewHolder mHolder;
		public InviteClickListener(ViewHolder holder){
			mHolder = holder;
		}
		
		@Override
		public void onClick(View v) {
			// Show the progress bar straight away, before the dialog opens, by caching the
			// inviting state for this row.
			mCellStates[mHolder.position] = STATE_OTHER_INVITING;
			updateViewState(mHolder, mCellStates[mHolder.position]);
			
			Facebook.DialogListener requestListener = new Facebook.DialogListener() {
				@Override
				public void onFacebookError(FacebookError e) {
					// Errors, cancels and empty results put the row back to other, which shows the
					// invite button again. notifyDataSetChanged rebinds the row from the cache.
					mCellStates[mHolder.position] = STATE_OTHER;
					notifyDataSetChanged();
				}

				@Override
				public void onError(DialogError e) {
					mCellStates[mHolder.position] = STATE_OTHER;
					notifyDataSetChanged();
				}

				@Override
				public void onComplete(Bundle values) {
					// A non-empty result bundle counts as a sent request. The friend is then
					// marked invited in the database as well as in the cache, so the state
					// survives a reload.
					if(!values.isEmpty()){
						mCellStates[mHolder.position] = STATE_OTHER_INVITED;
						FacebookFriend friend = mFacebookFriendDM.getById(mHolder.id);
						friend.setInvited(true);
						mFacebookFriendDM.update(friend);
					}else{
						mCellStates[mHolder.position] = STATE_OTHER;
					}
					notifyDataSetChanged();
				}

				@Override
				public void onCancel() {
					mCellStates[mHolder.position] = STATE_OTHER;
					notifyDataSetChanged();
				}
			};
			
			String friendId = mHolder.id;
			String invitationText = mContext.getString(Res.string("SLMOBILEINVITATIONMESSAGETEXT"));
			Bundle parameters = new Bundle();
			parameters.putString("to", friendId);
			parameters.putString("message", invitationText);
			
			FacebookHelper.Dialog.dialogAppRequest(mContext, friendId, invitationText, requestListener);
		}

	}

	/**
	 * position stays -1 until newView or bindView sets it from the cursor.
	 */
	private class ViewHolder{
		String id;
		int position = -1;
		TextView sectionHeader;
		NetworkImageView image;
		TextView name;
		ImageView arrow;
		Button invite;
		ProgressBar inviting;
		TextView invited;
	}
	
}
