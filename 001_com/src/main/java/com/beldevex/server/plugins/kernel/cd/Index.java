/*
 * Exposes a read-only view of active files, mostly with their own columns, plus the filetype id
 * and key reached through each file's parent collection. The constructor registers the columns and
 * read access. populateRawResponse turns a CollectionViewRequest into one SQL select, binds the
 * name pattern and filter values, and reads each row back through per-column getters into a flat
 * value list. processRequestEx hands the request to the flat-views manager for the FVDIndex view.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.Expr.IsNull;
import com.beldevex.db.qbuilder.Expr.Like;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QSelect.JoinType;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.CustomDataset.CDResponse;
import com.beldevex.server.plugins.kernel.CustomDataset.RawResponse;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Filetype.Field.VersionedBLOB;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.fv.FVDIndex;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.flatviews.IFlatViewsManager;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Custom dataset for Index
 */
public class Index extends DBOCustomDataset {
	
	public static class Table extends TableDef{}
	
	public static final FTF_LONG f_created = new FTF_LONG( "created" );
	public static final FTF_LONG f_modified = new FTF_LONG( "modified" );
	public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR( "name", 255 );
	public static final FTF_LONG f_descr = new FTF_LONG( "descr" );
	public static final FTF_SMALLINT f_is_active = new FTF_SMALLINT( "is_active" );
	public static final FTF_INT f_ordno = new FTF_INT( "ordno" );
	public static final FTF_SMALLINT f_status = new FTF_SMALLINT( "status" );
	public static final FTF_SMALLINT f_secret_level = new FTF_SMALLINT( "secret_level" );
	public static final FTF_NVARCHAR f_filetype = new FTF_NVARCHAR( "filetype", 255 );
	public static final FTF_FILETYPEREF f_parent_id = new FTF_FILETYPEREF( "parent_id", FTFile.class.getName());
	public static final FTF_FILETYPEREF f_filetype_id = new FTF_FILETYPEREF( "filetype_id", FTFiletype.class.getName());
	public static final FTF_FILETYPEREF f_owner = new FTF_FILETYPEREF( "owner", FTUser.class.getName());
	public static final FTF_FILETYPEREF f_creator = new FTF_FILETYPEREF( "creator", FTUser.class.getName());
	public static final FTF_FILETYPEREF f_modifier = new FTF_FILETYPEREF( "modifier", FTUser.class.getName());
	
	
	public static final FTF_LONG f_id = new FTF_LONG( "id");
	
	static {
		// Every column is read-only, and id is the one column that must carry a value.
		f_created.setIsWriteDenied( true );
		f_modified.setIsWriteDenied( true );
		f_name.setIsWriteDenied( true );
		f_descr.setIsWriteDenied( true );
		f_is_active.setIsWriteDenied( true );
		f_ordno.setIsWriteDenied( true );
		f_status.setIsWriteDenied( true );
		f_secret_level.setIsWriteDenied( true );
		f_filetype.setIsWriteDenied( true );
		f_parent_id.setIsWriteDenied( true );
		f_filetype_id.setIsWriteDenied( true );
		f_owner.setIsWriteDenied( true );
		f_creator.setIsWriteDenied( true );
		f_modifier.setIsWriteDenied( true );
		
		f_id.setIsWriteDenied( true );
		f_id.setMustHaveValue( true );
				
	}
	
	
	
	
	public Index(){
		
		addColumn(Table.class, f_created)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_modified)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_name)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_descr)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_is_active)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_ordno)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_status)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_secret_level)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_filetype)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_parent_id)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_filetype_id)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_owner)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_creator)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		addColumn(Table.class, f_modifier)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		
		addColumn(Table.class ,f_id 			)
		.addAccess("item0", ReservedKeys.GRP_EVERYONE.getKey(), AccessType.READ)
		.end();
		
		// Dataset-level access goes only to project readers, while each column above grants read
		// to everyone.
		acl().addAccess("item0", ReservedKeys.GRP_PROJECT_READERS.getKey(), AccessType.READ)
			.end();
		
		// Inherited flag named for processRequestEx, which this class overrides below.
		m_bProcessRequestEx = true;
	}
	
	/**
	 * Reads one value from a fixed 1-based select-list position. populateRawResponse keeps one
	 * getter per requested column in request order, so output order can differ from SQL column
	 * order.
	 */
	static class ObjectGetter
	{
		int m_index;

		public ObjectGetter(int idx) {
			m_index = idx;
		}
		
		Object get(ResSet rs)
		{
			return rs.getObject(m_index);
		}
	};
	
	/**
	 * Used for the descr column, which the query returns as a Long. The descr field of the file
	 * filetype turns that Long into a CLOB value, and the getter returns the value's text cut to
	 * MAX_SIZE characters.
	 */
	static class BlobGetter extends ObjectGetter
	{
		static final int MAX_SIZE = 255;
		Filetype.Field.VersionedBLOB m_verBlb;
		
		@SuppressWarnings("unchecked")
		public BlobGetter(int idx) {
			super(idx);
			m_verBlb = (VersionedBLOB) Helper.getFiletype(FTFile.class)
				.getField(TFile.descr.getName());
		}

		@Override
		Object get(ResSet rs) {
			// A null descr stays null. Text of 300 characters comes back as its first 255, and
			// text of 255 or fewer is returned whole.
			Object res = (Long)super.get(rs);
			if(null!=res)
			{
				CLOBValue clob = (CLOBValue)m_verBlb.getResponseValue(res);
				String strRes = VersionedBLOB.clobValue2Text(clob);
				res = strRes.length()>=MAX_SIZE?strRes.substring(0, MAX_SIZE):strRes;
			}
			
			return res;
		};
	}
	
	/**
	 * Filters in SQL rather than afterwards, which is why mustBeFilteredByWhere is cleared at the
	 * end. Files are aliased F, their parent collections C and the filetype keys FT.
	 */
	@Override
	public void populateRawResponse( Api ctx, CollectionViewRequest req, RawResponse res )
	{
		
		QSelect qSel = new QSelect();
		// Objects
		FTFile.ActiveFiles tfile = new FTFile.ActiveFiles("F");
		WhereClause where = new WhereClause();
		SrvTable tcol = null;
		SrvTable tfiletype = null;
		
		// Fill colummns list
		ObjectGetter[] objGetters = new ObjectGetter[req.getColumns().size()];
		// iCol is the 1-based SQL position and advances only for file columns, while iReqPos
		// follows the request list. The two filetype columns get their getters later, after all
		// file columns. For columns [name, filetype, id], name reads position 1, id position 2,
		// and filetype position 3 into slot 1.
		int iCol = 1;
		int iReqPos = 0;
		for(String fName : req.getColumns() )
		{
			// filetype_id and filetype are not file columns; they come from the collection and
			// filetype-key tables, so only those tables are prepared here.
			if(fName.equals(f_filetype_id.getName()))
			{
				tcol = new SrvTable(TCollection.class, "C");
				tcol.addCol(TCollection.type_id);
			}
			else if(fName.equals(f_filetype.getName()))
			{
				tfiletype= new SrvTable(TFileKey.class, "FT");
				tfiletype.addCol(TFileKey.key);
			}
			else
			{
				tfile.addCol(fName);
				
				ObjectGetter objGetter =  (fName.equals(TFile.descr.getName()))?
					new BlobGetter(iCol):new ObjectGetter(iCol);
				objGetters[iReqPos]  = objGetter;
				
				
				++iCol;
			}
			++iReqPos;
		}
				
		// Any request argument turns into a LIKE on the file name, but only the first argument is
		// bound, wrapped as %arg%.
		if(!req.getArgs().isEmpty())
			where.and(new Like("F", TFile.name.getName(), false));

		// Fill where
		Iterator<Entry<String, Object>> itWhere = req.getWhere().entrySet().iterator();
		while(itWhere.hasNext()){
			
			
			Entry<String, Object> entry = itWhere.next();
			
			String prefix;
			String colName;
			// A filter on a filetype column may need the C or FT table even when that column was
			// not requested. Such a table is joined without selecting anything.
			if(entry.getKey().equals(f_filetype_id.getName()))
			{
				if(null==tcol)
					tcol = new SrvTable(TCollection.class, "C");
				prefix = "C";
				colName = TCollection.type_id.getName();
			}
			else if(entry.getKey().equals(f_filetype.getName())){
				if(null==tfiletype)
					tfiletype = new SrvTable(TFileKey.class, "FT");
				prefix = "FT";
				colName = TFileKey.key.getName();
			}
			else{
				prefix = "F";
				colName = entry.getKey();
			}

			// A null filter value becomes an IS NULL test with no placeholder. Any other value
			// adds one '=' placeholder, bound in the second pass below.
			if(null==entry.getValue())
				where.and( new IsNull(prefix, colName, true)  );
			else
				where.andCompare( prefix, colName, "=" );
		}
		
		
		qSel.joinLast( tfile );
		// FT is joined through C.type_id, so C is joined whenever either filetype column is used.
		// Both joins are inner, so files whose parent has no collection row, or whose collection
		// type has no key row, drop out.
		if(null!=tcol || null != tfiletype)
		{
			if(null==tcol)
				tcol = new SrvTable( TCollection.class, "C" );
			qSel.joinByPrefix(JoinType.INNER, 
					"F", TFile.parent_id.getName(),						
					TCollection.id.getName(), tcol);
			
			// Positions continue after the file columns, with C first and then FT, the same order
			// in which the tables are joined.
			if(!tcol.getCols().isEmpty())
			{
				// Add filetype get
				objGetters[req.getColumns().indexOf(f_filetype_id.getName())] = new ObjectGetter(iCol++);
			}
		}
		
		if(null!=tfiletype)
		{
			qSel.joinByPrefix(JoinType.INNER, 
					"C", TCollection.type_id.getName(),						
					TFileKey.id.getName(), tfiletype);
			
			if(!tfiletype.getCols().isEmpty())
			{
				// Add filetype get
				objGetters[req.getColumns().indexOf(f_filetype.getName())] = new ObjectGetter(iCol++);
			}
		}
	
		qSel.where(where);
		
		ArrayList<Object> values = new ArrayList<Object>();
		StmtContainer sc = SrvApiAlgs.getStmtContainer();
		try {
			String strReq = qSel.toString();
			PrepStmt ps = sc.prepareStatement(strReq);
			// Placeholders are bound in the order they were added: the name pattern first, then
			// the non-null filter values. This pass must walk the entries in the same order and
			// skip nulls as the first pass did; otherwise values land on the wrong placeholders.
			int iArg = 1;
			if(!req.getArgs().isEmpty())
				ps.setObject(iArg++, "%"+req.getArgs().get(0)+"%");
			
			itWhere = req.getWhere().entrySet().iterator();
			while(itWhere.hasNext())
			{
				Entry<String, Object> entry = itWhere.next();
				if(null != entry.getValue())
					ps.setObject(iArg++, entry.getValue());
			}

			ResSet rs = ps.executeQuery();
			// Values are appended row by row in request column order into one flat list, so 3
			// columns and 2 rows give 6 values.
			while(rs.next())
			{
				for(int i=0; i<objGetters.length; ++i)
				{
					Object obj = objGetters[i].get(rs);
					values.add(obj);
				}
			}
			
		} finally {
			sc.close();
		}
		
		res.res.setColNames(req.getColumns());
		res.res.setValues(values);
		res.mustBeFilteredByWhere = false;
	}
	
	/**
	 * Ensures the FVDIndex flat view exists under the root key before delegating the request to
	 * it.
	 */
	@Override
	public CDResponse processRequestEx(CollectionViewRequest req)
	{
		IFlatViewsManager man = ApiStack.getInterface(IFlatViewsManager.class);
		man.ensureInstanceExistence(ReservedKeys.ROOT.getKey(),FVDIndex.class);
		return man.processRequest(ReservedKeys.ROOT.getKey(), FVDIndex.class, req);
	}
}
