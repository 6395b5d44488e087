package sydavo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds one JDBC connection and statement to a PostgreSQL database, both opened in the
 * constructor.
 */
public class DbUtils 
{
	/** Hostname of the database. */
	private String _host = "db-host.example" ;
	/** The connection to the database */
	private Connection _conn;
	/** The SQL statement to execute to the database */
	private Statement _sql;
	/** While building it contains the SQL statement in format String */
	private String _sqlText = "" ;
	/** Database name */
	private String _database = "sydavo";
	/** Username in order to connect to the database */
	private String _username = "postgres" ;
	/** Password to connect to the database */
	private String _password = "";
	
    
    /** Default Constructor. */
    public DbUtils()
    {
	    try	    {

	      // Loads the PostgreSQL driver so DriverManager can resolve the jdbc:postgresql URL
	      // below.
	      Class.forName("org.postgresql.Driver");
	      _conn =  DriverManager.getConnection("jdbc:postgresql://"+_host+"/"+_database, _username, _password);
	      _sql = _conn.createStatement();
	    }
	    catch (Exception e)	    {
        	// Failures are only printed. _conn then stays null, so the query methods below throw
        	// on first use.
        	System.out.println("Exception occured :\n"+e.toString());
	    }
    }

    /**
     * The constructor
     * @param Host for the database
     * @param Database name
     * @param Username for the database
     * @param Password for the database
     */
    public DbUtils(String Host, String Database, String Username, String Password)
    {

    	// These fields are assigned before connecting because the connection URL is built from
    	// them.
    	_host = Host;
    	_database = Database;
    	_username = Username;
    	_password = Password;

    	try	    {

	      Class.forName("org.postgresql.Driver");
	      _conn =  DriverManager.getConnection("jdbc:postgresql://"+_host+"/"+_database, _username, _password);
	      _sql = _conn.createStatement();
	    }
	    catch (Exception e)	    {
	    	System.out.println("Exception occured :\n"+e.toString());
	    }
    }
    
    public String saveUrl(String fileUrl){
    	// Stays empty when insert_file returns no row or an SQLException is raised.
    	String uid = "";
    	
        try {                	        	
		    
			    	System.out.println(_conn.toString());
		        	System.out.println("select * from insert_file('"+fileUrl+"')");
		        	// the url is bound as a parameter, not spliced into the query
		        	CallableStatement cs = _conn.prepareCall("select * from insert_file(?)");
		        	cs.setString(1, fileUrl);
		        	ResultSet results = cs.executeQuery();
					// Only the first column of the first row is taken as the uid.
					if(results.next()) uid = results.getString(1);
					results.close();
		        	
		        } catch (SQLException e) {
		        	e.printStackTrace();
		        }
		        
		return uid;
    }
    
    /**
     * Returns an empty string when get_fileurlfromuid yields no row or raises an SQLException.
     */
    public String getUrlFromUid(int uid){
    	String url = "";
    	
    	try {
    		CallableStatement cs = _conn.prepareCall("select * from get_fileurlfromuid("+uid+")");
        	ResultSet results = cs.executeQuery();
			if(results.next()) url = results.getString(1);
			results.close();
    	} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	return url;
    }

}
