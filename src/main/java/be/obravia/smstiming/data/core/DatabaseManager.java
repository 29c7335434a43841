/*
 * Owns the open SQLite database and creates one data manager per table on demand, each built with
 * this manager so it reaches the database through getDatabase. reload closes any open database,
 * opens a new one through DatabaseHelper and drops every cached data manager, so later getter
 * calls build new ones for the new connection. restoreDatabase empties the tables of only those
 * data managers that already exist, holding the public lock so code that synchronizes on it waits
 * while rows are deleted. createDatabase calls every getter so that all data managers exist.
 */
package be.obravia.smstiming.data.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractDatabaseHelper;
import obravia.data.modelbased.AbstractDatabaseManager;

import be.obravia.smstiming.data.datamanagers.BestTimesDM;
import be.obravia.smstiming.data.datamanagers.DriverDM;
import be.obravia.smstiming.data.datamanagers.FacebookFriendDM;
import be.obravia.smstiming.data.datamanagers.HeatDM;
import be.obravia.smstiming.data.datamanagers.KioskDefinitionDM;
import be.obravia.smstiming.data.datamanagers.MessageDM;
import be.obravia.smstiming.data.datamanagers.PracticalItemDM;
import be.obravia.smstiming.data.datamanagers.TrackDM;
import be.obravia.smstiming.data.datamanagers.TrackInfoDM;
import be.obravia.smstiming.data.datamanagers.TranslationDM;
import be.obravia.smstiming.data.datamanagers.UserDM;

public class DatabaseManager extends AbstractDatabaseManager {
	
	// DM's
	private BestTimesDM mBestTimesDM;
	private DriverDM mDriverDM;
	private FacebookFriendDM mFacebookFriendDM;
	private HeatDM mHeatDM;
	private KioskDefinitionDM mKioskDefinitionDM;
	private MessageDM mMessageDM;
	private PracticalItemDM mPracticalItemDM;
	private TrackDM mTrackDM;
	private TrackInfoDM mTrackInfoDM;
	private TranslationDM mTranslationDM;
	private UserDM mUserDM;
	
	/**
	 * Replaced on every reload; it is null only between the close and the reopen.
	 */
	private SQLiteDatabase mDatabase;
	
	private AbstractDatabaseHelper mHelper;
	
	// locking if db is being restored
	public Object lock = new Object();
	
	/**
	 * Delegates to reload so first open and later reopen share one path; every field starts null,
	 * so nothing is closed the first time.
	 */
	public DatabaseManager(Context aContext) {
		reload(aContext);
	}
	
	/**
	 * The old database is closed before the new helper opens it, and cached managers are cleared
	 * last so the next getter call builds a fresh one after the reopen.
	 */
	@Override
	public void reload(Context aContext) {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
		mHelper = new DatabaseHelper(aContext);
		mDatabase = mHelper.getDatabase();
		removeDMInstances();
	}
	
	@Override
	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}
	
	/**
	 * The method-level lock serializes restores, and the inner lock is shared with outside code. A
	 * table whose manager was not requested since the last reload keeps its rows; calling
	 * createDatabase beforehand makes every manager exist, so every table is emptied.
	 */
	@Override
	public synchronized void restoreDatabase() {
		synchronized (lock) {
			// delete all entries in the tables of every created DM
			if (mBestTimesDM != null) {
				mBestTimesDM.deleteAll();
			}
			if (mDriverDM != null) {
				mDriverDM.deleteAll();
			}
			if (mFacebookFriendDM != null) {
				mFacebookFriendDM.deleteAll();
			}
			if (mHeatDM != null) {
				mHeatDM.deleteAll();
			}
			if (mKioskDefinitionDM != null) {
				mKioskDefinitionDM.deleteAll();
			}
			if (mMessageDM != null) {
				mMessageDM.deleteAll();
			}
			if (mPracticalItemDM != null) {
				mPracticalItemDM.deleteAll();
			}
			if (mTrackDM != null) {
				mTrackDM.deleteAll();
			}
			if (mTrackInfoDM != null) {
				mTrackInfoDM.deleteAll();
			}
			if (mTranslationDM != null) {
				mTranslationDM.deleteAll();
			}
			if (mUserDM != null) {
				mUserDM.deleteAll();
			}
		}
	}
	
	/**
	 * Drops references only; unlike restoreDatabase it deletes no rows.
	 */
	private void removeDMInstances() {
		mBestTimesDM = null;
		mDriverDM = null;
		mFacebookFriendDM = null;
		mHeatDM = null;
		mKioskDefinitionDM = null;
		mMessageDM = null;
		mPracticalItemDM = null;
		mTrackDM = null;
		mTrackInfoDM = null;
		mTranslationDM = null;
		mUserDM = null;
	}
	
	/**
	 * Every getter below follows this pattern: build the manager on first use after construction
	 * or reload, then return the cached instance.
	 */
	public BestTimesDM getBestTimesDM() {
		if (mBestTimesDM == null) {
			mBestTimesDM = new BestTimesDM(this);
		}
		return mBestTimesDM;
	}
	
	public DriverDM getDriverDM() {
		if (mDriverDM == null) {
			mDriverDM = new DriverDM(this);
		}
		return mDriverDM;
	}
	
	public FacebookFriendDM getFacebookFriendDM() {
		if (mFacebookFriendDM == null) {
			mFacebookFriendDM = new FacebookFriendDM(this);
		}
		return mFacebookFriendDM;
	}
	
	public HeatDM getHeatDM() {
		if (mHeatDM == null) {
			mHeatDM = new HeatDM(this);
		}
		return mHeatDM;
	}
	
	public KioskDefinitionDM getKioskDefinitionDM() {
		if (mKioskDefinitionDM == null) {
			mKioskDefinitionDM = new KioskDefinitionDM(this);
		}
		return mKioskDefinitionDM;
	}
	
	public MessageDM getMessageDM() {
		if (mMessageDM == null) {
			mMessageDM = new MessageDM(this);
		}
		return mMessageDM;
	}
	
	public PracticalItemDM getPracticalItemDM() {
		if (mPracticalItemDM == null) {
			mPracticalItemDM = new PracticalItemDM(this);
		}
		return mPracticalItemDM;
	}
	
	public TrackDM getTrackDM() {
		if (mTrackDM == null) {
			mTrackDM = new TrackDM(this);
		}
		return mTrackDM;
	}
	
	public TrackInfoDM getTrackInfoDM() {
		if (mTrackInfoDM == null) {
			mTrackInfoDM = new TrackInfoDM(this);
		}
		return mTrackInfoDM;
	}
	
	public TranslationDM getTranslationDM() {
		if (mTranslationDM == null) {
			mTranslationDM = new TranslationDM(this);
		}
		return mTranslationDM;
	}
	
	public UserDM getUserDM() {
		if (mUserDM == null) {
			mUserDM = new UserDM(this);
		}
		return mUserDM;
	}
	
	/**
	 * Calling a getter again does nothing more, because the second call returns the cached
	 * instance.
	 */
	public void createDatabase() {
		getBestTimesDM();
		getDriverDM();
		getFacebookFriendDM();
		getFacebookFriendDM();
		getHeatDM();
		getKioskDefinitionDM();
		getMessageDM();
		getPracticalItemDM();
		getTrackDM();
		getTrackInfoDM();
		getTranslationDM();
		getUserDM();
	}
}
