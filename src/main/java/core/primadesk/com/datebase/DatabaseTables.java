/*
 * Lists the entity classes the database helper creates and drops tables for; adding a constant
 * with its class puts that table into both steps.
 */
package core.primadesk.com.datebase;

import core.primadesk.com.datebase.model.PDFile;

import java.util.ArrayList;
import java.util.List;

public enum DatabaseTables {

	PD_FILE(PDFile.class);

	private Class<? extends  IDbEntity> tableClass;

	public Class<? extends IDbEntity> getTableClass()
	{
		return tableClass;
	}

	DatabaseTables(Class<? extends IDbEntity> parClass)
	{
		tableClass = parClass;
	}

	public static List<Class<? extends IDbEntity>> getAllClasses()
	{
		// The list follows constant order, which also sets creation and drop order.
		List<Class<? extends IDbEntity>> list = new ArrayList<Class<? extends IDbEntity>>();

		for (DatabaseTables table : DatabaseTables.values()) {
			list.add(table.getTableClass());
		}
		return list;
	}
}
