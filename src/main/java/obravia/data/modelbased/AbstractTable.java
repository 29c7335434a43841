/*
 * Base for a SQLite table definition whose name is the subclass's simple class name; subclasses
 * supply create.
 */
package obravia.data.modelbased;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractTable {
  public static final String ID = "_id";
  private String mTableName;
  
  public final String getTableName() {
    if (mTableName == null) {
      String classname = getClass().getName();
      // For "a.b.Notes" this gives 4, so the name is "Notes"; with no dot it gives 0 and the whole
      // name is kept.
      int firstChar = classname.lastIndexOf('.') + 1;
      if (firstChar > 0) {
        classname = classname.substring(firstChar);
      }
      mTableName = classname;
    }
    return mTableName;
  }

  public static final String getStaticTableName(Class<? extends AbstractTable> tableClass) {
    String classname = tableClass.getName();
    int firstChar = classname.lastIndexOf('.') + 1;
    if (firstChar > 0) {
      classname = classname.substring(firstChar);
    }
    return classname;
  }
  
  public abstract void create(SQLiteDatabase db);
  
  public void empty(SQLiteDatabase db){
    // The where clause "1" is true for every row, so all rows are deleted.
    db.delete(getTableName(), "1", null);
  }
}
