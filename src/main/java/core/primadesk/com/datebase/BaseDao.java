/*
 * Wraps ORMLite's DAO for Long-keyed entities so callers never see SQLException: each wrapper
 * calls the library method, prints the stack trace on failure and returns a fallback value
 * instead. The file DAO extends it and adds its own queries on the same connection source.
 */
package core.primadesk.com.datebase;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BaseDao <T extends IDbEntity> extends BaseDaoImpl<T, Long> {

	public BaseDao(ConnectionSource connectionSource , Class<T> parObjectClass ) throws SQLException {
        
		super(connectionSource , parObjectClass );
         
    }      
	
    @Override
    public List<T> queryForAll() {
    	List<T> list = new ArrayList<T>();
    	try {
    		list = super.queryForAll();
        } 
    	catch ( SQLException e ) 
    	{
			e.printStackTrace();
			// A fresh empty list comes back on failure, so callers can iterate without a null
			// check.
			return new ArrayList<T>();
		}
        return list;
    }
    
    @Override
    public T queryForId (Long id) {
    	try {    		
    		return super.queryForId(id);
        } 
    	catch ( SQLException e ) 
    	{
			e.printStackTrace();
			// Null means either no row with this id or a failed query.
			return null;
		}
    }
    
    public Dao.CreateOrUpdateStatus save(T parObject)
    {
    	try { 
			// Inserts when no row has the entity's id and updates that row otherwise; null here
			// signals the SQLException.
			return super.createOrUpdate(parObject);
		} 
    	catch (SQLException e) {		
			e.printStackTrace();
			return null;
		}
    }
    
    @Override
    public int delete( T parObject )
    {
    	
    	int returnValue = 0;
		try {
			
			returnValue = super.delete(parObject);
		} 
		catch (SQLException e) {		
			e.printStackTrace();
		}
		// Stays 0 on failure, the same value as deleting nothing.
		return returnValue;
    }
    
    @Override
    public long countOf()
    {
    	long nrObjects = 0;
	    try {
	    	nrObjects = super.countOf();		
		} 
	    catch (SQLException e) {
			e.printStackTrace();
		}
	    return nrObjects;
	}
}
