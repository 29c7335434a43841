/*
 * Opens a per-language SQLite file named db_<lang>.sqlite in the app's database directory, seeding
 * it from bundled assets when it cannot be opened. getDatabase first tries a read-write open. If
 * that fails, it writes the files in the asset folder database-<lang> into the database file and
 * reopens it, creating it if necessary. It then calls the subclass's onUpgrade whenever the stored
 * version differs from the constructor's version. onCreate is empty, so the schema comes from the
 * copied asset or from onUpgrade.
 */
package obravia.data.modelbased;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import obravia.util.App;
import obravia.util.Logcat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractDatabaseHelper extends SQLiteOpenHelper{
	private Context mContext;
	private int mDatabaseVersion;

	private String mDatabasePath;
	private String mDatabaseName;
	private String mDatabaseLang;
	
	abstract public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	
	public AbstractDatabaseHelper(Context context, int version, String lang) {
		super(context,"db_"+lang+".sqlite", null, version);
		mContext = context;
		mDatabaseVersion = version;
		mDatabaseLang = lang;
		mDatabaseName = "db_" + mDatabaseLang + ".sqlite";
		// Kept with a trailing slash because openDatabase, copyDatabase and deleteDatabase append
		// the file name directly.
		mDatabasePath = context.getDatabasePath(mDatabaseName).getParent() + "/";
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	public SQLiteDatabase getDatabase(){
		// Yields null when the file is missing or unreadable, which triggers the asset copy.
		SQLiteDatabase db = openDatabase(false);
		if (db == null){
			try {
				copyDatabase();
				
			} catch (Exception e) {
				if (Logcat.enabled()){
					e.printStackTrace();
				}
			}
			// Creating if necessary means an empty database is still returned when the copy failed
			// or no assets exist.
			db = openDatabase(true);
			// Outside production the version is left as found, so a freshly created file has
			// version 0 and reaches onUpgrade(db, 0, version) below.
			if(db != null && App.RELEASE == App.ReleaseType.PRODUCTION){
				// FIXME only set version in production?
				db.setVersion(mDatabaseVersion);
			}
		}
		if (db != null && db.getVersion() != mDatabaseVersion){
			try{
				// If onUpgrade throws, the version is not written, so the upgrade is attempted
				// again on the next getDatabase call.
				onUpgrade(db, db.getVersion(), mDatabaseVersion);
				db.setVersion(mDatabaseVersion);
			} catch (Exception Ex){
				
			}
		}
		return db;	
	}
	
	private SQLiteDatabase openDatabase(boolean tryToCreate) {
		SQLiteDatabase checkDB = null;
		String myPath = mDatabasePath + mDatabaseName;

		try {
			new File(mDatabasePath).mkdirs();
		} catch(Exception e){
		}
		
		try{
			if(tryToCreate){
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			} else {
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			}
		} catch(SQLiteException e){
			Logcat.e("DBERROR", "openDatabase() {" + myPath + "} "+e.getClass().toString());
		}
		return checkDB;
	}
	
	private void copyDatabase() throws IOException {
		String[] dbFiles = mContext.getAssets().list("database-"+mDatabaseLang);
		// Every listed asset is appended to the same output in the order list returns them. For
		// example, files a and b yield a's bytes followed by b's.
		if(dbFiles.length != 0) {
			String outFileName = mDatabasePath + mDatabaseName;
			OutputStream myOutput = new FileOutputStream(outFileName);

			AssetManager am = mContext.getAssets();
			for(int i = 0, count = dbFiles.length; i < count; i++){
				InputStream myInput = am.open("database-"+mDatabaseLang+"/"+dbFiles[i]);
				
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0){
					myOutput.write(buffer, 0, length);
				}
				myInput.close();
			}
			myOutput.flush();
			myOutput.close();
		}
	}
	
	public void deleteDatabase() {
		try {
			// getDatabase may itself copy the assets first if the file is missing; the handle is
			// closed before the file is removed.
			this.getDatabase().close();
		} catch (Exception e) {}
		String dbfile = mDatabasePath + mDatabaseName;
		File f = new File(dbfile);
		try {
			f.delete();
		} catch (SecurityException e) {}
	}
	
}
