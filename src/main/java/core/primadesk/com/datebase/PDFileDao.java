/*
 * Data access for stored file records, reached through one lazily built instance on the shared
 * helper's connection source. It adds lookups by local path and by id to the exception-catching
 * base DAO, and can drop the table.
 */
package core.primadesk.com.datebase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import core.primadesk.com.datebase.model.PDFile;

import java.sql.SQLException;

public class PDFileDao extends BaseDao<PDFile> {
    private static PDFileDao instance;

    public PDFileDao(ConnectionSource connectionSource, Class<PDFile> parObjectClass) throws SQLException {
        super(connectionSource, parObjectClass);
    }

    public static PDFileDao getInstance() {
        if (instance == null) {
            try {
                // If construction throws, instance stays null, null is returned, and the next call
                // tries again.
                instance = new PDFileDao(DataBaseHelper.getDataBaseHelper().getConnectionSource(), PDFile.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public PDFile getPDFileByPath(String local_file) {

        try {

            // queryForFirst gives the first matching row or null; null also comes back on a SQL
            // error.
            return queryBuilder().where()
                    .eq("localPath", local_file)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public PDFile getPDFileById(long id) {

        try {

            return queryBuilder().where()
                    .eq("id", id)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteTable() {
        try {
            // Only drops the table; nothing here creates it again.
            TableUtils.dropTable(connectionSource, PDFile.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
