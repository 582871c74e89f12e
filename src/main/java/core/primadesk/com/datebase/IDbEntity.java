package core.primadesk.com.datebase;

/**
 * Marks the model classes stored in the local database (see DatabaseTables).
 */
public interface IDbEntity {
}
