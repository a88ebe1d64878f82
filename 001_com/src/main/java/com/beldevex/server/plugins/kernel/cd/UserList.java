/*
 * Serves a read-only list of users as a custom dataset: the constructor registers the columns and
 * their read access, and populateRawResponse runs one of two prepared queries and copies each
 * result row into the response. Users are file rows joined to their parent collection and kept
 * only when that collection's type id equals the user file type. An optional first request
 * argument narrows them to names starting with it. The static IDX_ constants are the result-set
 * positions the row loop reads, so they must stay in step with the column order the query classes
 * produce.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.utils.Api;

import java.util.ArrayList;
import java.util.Arrays;

public class UserList extends DBOCustomDataset

{
	public final static FTF_LONG f_id = new FTF_LONG("id");
	public final static FTF_LONG f_parent_id = new FTF_LONG("parent_id"); 
	public final static FTF_NVARCHAR f_name = new FTF_NVARCHAR("name", 256);
	public final static FTF_NVARCHAR f_email = new FTF_NVARCHAR("email", 256);
	public final static FTF_LONG f_created = new FTF_LONG("created");
	public final static FTF_LONG f_modified = new FTF_LONG("modified");
	public final static FTF_INT f_is_active = new FTF_INT("is_active");
	static
	{
		f_id.setIsWriteDenied(true);
		f_parent_id.setIsWriteDenied(true);
		f_name.setIsWriteDenied(true);
		f_email.setIsWriteDenied(true);
        f_created.setIsWriteDenied(true);
		f_modified.setIsWriteDenied(true);
        f_is_active.setIsWriteDenied(true);
	}

	public static class Table extends TableDef {}
	
	public static class PQSelectUsersWithOrder extends FTUser.DbUser.PQSelectDbRecNoWhere
	{
		/**
		 * Sorts by the file name under alias "f" and inner-joins each file's parent_id to
		 * collection "C".id, so only files that sit in a collection are returned. It also adds
		 * created, modified and is_active to the selected file columns.
		 */
		@Override
		public QSelect buildSelect() {
			QSelect qSel = super.buildSelect(false);
			qSel.orderBy(new OrderByClause().addCol("f", TFile.name.getName()));
			qSel.joinByPrefix(QSelect.JoinType.INNER, "f", TFile.parent_id.getName(), 
					TCollection.id.getName(), 
					new SrvTable(TCollection.class,"C").addCol(TCollection.parent_id.getName()));
			qSel.where(buildWhere());
			qSel.getTable("f")
			.addCol(TFile.created)
			.addCol(TFile.modified)
			.addCol(TFile.is_active)
			;
			return qSel;
		}
		
		protected WhereClause buildWhere()
		{
			// Leaves one placeholder: parameter 1 is the collection type id, which
			// populateRawResponse binds to the user file type key.
			return new WhereClause().andCompare("C", TCollection.type_id.getName(), "=");
		}
	}

	public static class PQSelectUsersWithLike extends PQSelectUsersWithOrder
	{
		@Override
		protected WhereClause buildWhere() {
			// Adds a LIKE on the file name as parameter 2. populateRawResponse binds it with a
			// trailing percent, so "jo" becomes "jo%" and matches names starting with "jo".
			return super.buildWhere().and(new Expr.Like("f", TFile.name.getName(), false));
		}
		
	}

	public UserList()
	{
        // Every column but email gets a READ entry for the everyone group under item key "item0";
        // email is registered with no column entry of its own.
        addColumn(Table.class,f_id).
		addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end(); 
		addColumn(Table.class,f_parent_id).
		addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
		addColumn(Table.class,f_name).
		addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
		addColumn(Table.class,f_email);
		addColumn(Table.class,f_created).
		addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
		addColumn(Table.class,f_modified).
		addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
		acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey()), Consts.AccessType.READ).drop("item0").end();
		addColumn(Table.class,f_is_active,SrvApiConsts.Groups.Everyone,Consts.AccessType.READ);		
	}
    @Override
    public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
        
        // Names are set before the access check, so a guest still gets an empty result with the
        // expected columns; their order matches the order values are added to each row below.
        res.res.setColNames(Arrays.asList(
                TFile.id.getName(),
                TFile.name.getName(),
                TUser.email.getName(),
                TBase.parent_id.getName(),
                TFile.created.getName(),
                TFile.modified.getName(),
                TFile.is_active.getName()
        ));
        
        // The guest SID skips the query entirely.
        if(isGACAllowed(SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey())){
	        IStmtContainer sc = SrvApiAlgs.getStmtContainer();
	        try{
		        // An empty argument list, or a null or empty first argument, selects the
		        // unfiltered query. A first argument that is not a String fails the cast.
		        String pattern = null;
		        if(!req.getArgs().isEmpty()){
		            pattern = (String)req.getArgs().get(0); 
		        }
	            PrepStmt ps;
		        if( null == pattern || pattern.length() == 0){
		            ps = sc.prepareStatement(PQSelectUsersWithOrder.class);
		            ps.setLong(1, SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());
		        }
		        else{
		            ps = sc.prepareStatement(PQSelectUsersWithLike.class);
		            ps.setLong(1, SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey());
		            ps.setObject(2, pattern+'%');
		        }
		        ResSet rs = ps.executeQuery();
		        ArrayList<Object> row = new ArrayList<Object>();
		        while(rs.next()){
		            // Values are read by IDX_ position rather than in response order. parent_id,
		            // created, modified and is_active go through wasNull, so SQL NULL becomes a
		            // Java null rather than 0.
		            row.add(Long.valueOf(rs.getLong(IDX_ID)));
		            row.add(rs.getObject(IDX_NAME));
		            row.add(rs.getObject(IDX_EMAIL));
		            long val = rs.getLong(IDX_PARENT_ID);
		            row.add(rs.wasNull()?null:Long.valueOf(val));
		            val = rs.getLong(IDX_CREATED);
		            row.add(rs.wasNull()?null:Long.valueOf(val));
		            val = rs.getLong(IDX_MODIFIED);
		            row.add(rs.wasNull()?null:Long.valueOf(val));
		            val = rs.getLong(IDX_IS_ACTIVE);
		            row.add(rs.wasNull()?null:Long.valueOf(val));
		            // The same list object is cleared and refilled for every row.
		            res.res.addRow(row);
		            row.clear();
		        }
	        }finally{
	        	// Closing in finally releases the statement container even when preparing or
	        	// reading throws.
	        	sc.close();
	        }
        }
        
    }
    /**
     * The result depends only on the current user's SID: any SID other than the reserved guest key
     * passes, whatever ftId is.
     */
    private boolean isGACAllowed(long ftId){
        return SrvApiAlgs.getICurrentUser().getCurrentUserSID() != SrvApiConsts.ReservedKeys.GUEST.getKey();
    }
    
    /**
     * These are 1-based result-set positions; ENABLED, AUTHENTICATOR, PASSWORD and SALT are
     * assigned but not read in this class.
     */
    static int IDX_ID;
    static int IDX_NAME;
    static int IDX_CREATED;
    static int IDX_MODIFIED;
    static int IDX_IS_ACTIVE;
    static int IDX_EMAIL;
    static int IDX_ENABLED;
    static int IDX_AUTHENTICATOR;
    static int IDX_PASSWORD;
    static int IDX_SALT;
    static int IDX_PARENT_ID;

    static {
        // Positions follow the order of the statements below: ID=1, NAME=2, CREATED=3, MODIFIED=4,
        // IS_ACTIVE=5, EMAIL=6 and so on up to PARENT_ID=11. Moving or inserting a line shifts
        // every later index.
        int idx = 1;
        IDX_ID = idx++;
        IDX_NAME = idx++;
        IDX_CREATED = idx++;
        IDX_MODIFIED = idx++;
        IDX_IS_ACTIVE = idx++;
        IDX_EMAIL = idx++;
        IDX_ENABLED = idx++;
        IDX_AUTHENTICATOR = idx++;
        IDX_PASSWORD = idx++;
        IDX_SALT = idx++;
        IDX_PARENT_ID = idx++;
    }
}
