/*
 * Opens the app's SQLite database through ORMLite and keeps one shared helper, created lazily with
 * the application context, so that context must exist before the first call. A fresh database gets
 * a table for each class listed in DatabaseTables. Any version change drops all those tables and
 * recreates them, so stored rows do not survive an upgrade.
 */
package core.primadesk.com.datebase;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import core.primadesk.com.PrimadeskCoreApplication;

import java.sql.SQLException;
import java.util.List;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run on the next open, which empties the tables.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_NAME = "favorites.db";
	
	private static DataBaseHelper helper;

	public DataBaseHelper() {
		super(PrimadeskCoreApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	protected static DataBaseHelper getDataBaseHelper() {
		if (helper == null) helper = new DataBaseHelper();
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		createTables();
	}

    private void createTables()
    {
    	try {
    		List<Class<? extends IDbEntity>> allTbalesList = DatabaseTables.getAllClasses();

			for (Class<? extends IDbEntity> table : allTbalesList) {
				// An exception stops the loop, so tables after the failing class are not created.
				TableUtils.createTable(connectionSource, table);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		dropTables();
		onCreate(database, connectionSource);
	}

	private void dropTables()
	{
		try {
			List<Class<? extends IDbEntity>> allTbalesList = DatabaseTables.getAllClasses();

			for (Class<? extends IDbEntity> table : allTbalesList) {
				// The true flag ignores errors, so a missing table does not abort the remaining
				// drops.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		super.close();
	}
}
