/*
 * Lists the files whose modifier is the id passed as the request's parent id, newest modification
 * first, as a read-only four-column dataset. populateRawResponse builds one SQL query that joins
 * collection entries to FTFile.ActiveFiles and to the filetype key table. It binds the modifier id
 * and the allowed filetype ids, then copies each result row into the response in column-name
 * order. Only filetypes registered as extenders of the base file type are included.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeader;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.utils.Api;

import java.util.Arrays;

public class RecentlyChangedDocsByUser extends DBOCustomDataset{


	public static final FTF_NVARCHAR f_filetype = new FTF_NVARCHAR("filetype",255) ;

	public static final FTF_LONG f_parent_id = new FTF_LONG("parent_id");

	public static final FTF_SYSTEMDATETIME f_modified = new FTF_SYSTEMDATETIME("modified");

	public static final FTF_FILETYPEREF f_id = new FTF_FILETYPEREF("id", FTFile.class.getName()) ;

	static {
		f_filetype.setIsWriteDenied(true);
		f_parent_id.setIsWriteDenied(true);
		f_modified.setIsWriteDenied(true);
		f_id.setIsWriteDenied(true);
	}

	public RecentlyChangedDocsByUser() {
		addColumn(Table.class, f_filetype)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
			.end();

		addColumn(Table.class, f_parent_id)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
			.end();

		addColumn(Table.class, f_modified)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
			.end();

		addColumn(Table.class, f_id)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
			.end();

		// Each column is readable by everyone, but the dataset itself is granted only to the users
		// group.
		acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ).end();
	}

	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
		res.res = new LongListResponse(req);
		// Offset and limit stay at 0 while every row of the query is added below, so the whole
		// result goes out in one response.
		res.res.setLimit(0);
		res.res.setStartFrom(0);
		
		// This order must match the order of values built in addRow below.
		res.res.setColNames(Arrays.asList(new String[]{f_id.getName(), f_parent_id.getName(), f_filetype.getName(), f_modified.getName()}));
		
		// Ids of the filetypes that extend the base file type, read from the ground headers item;
		// they fill the IN list on C.type_id.
		IFiletypeHeader[] inners = Helper.getTCItem(SrvApiConsts.ReservedKeys.GROUND.getKey(), IFiletypeHeaders.class)
				.getTypeExtenders(SrvApiConsts.ReservedKeys.FILETYPE_FILE.getKey());
		
		// The reads below take positions 1 to 4 as C.parent_id, F.id, F.modified and FT.key, in
		// the order the columns are added to the joined tables. F joins on C.id against
		// F.parent_id, and FT on C.type_id against FT.id. The placeholders are the modifier first,
		// then one for each filetype id.
		QSelect qSel = new QSelect()
			.joinLast(new SrvTable(TCollection.class, "C").addCol(TCollection.parent_id))
			
			.joinByPrefix(QSelect.JoinType.INNER, "C", TCollection.id.getName(), TFile.parent_id.getName(),
					new FTFile.ActiveFiles("F").addCol(TFile.id).addCol(TFile.modified))
					
			.joinByPrefix(QSelect.JoinType.INNER, "C",TCollection.type_id.getName(), TFile.id.getName(), 
					new SrvTable(TFileKey.class, "FT").addCol(TFileKey.key))
			.where(new WhereClause()
				.andCompare("F", TFile.modifier.getName(), "=")
				.and(new Expr.In("C", TCollection.type_id.getName(), inners.length, false)))
			.orderBy(new OrderByClause().add(new OrderByClause.DescColumn("F", TFile.modified.getName())));
		
		StmtContainer sc = SrvApiAlgs.getStmtContainer();
		try {
			PrepStmt ps = sc.prepareStatement(qSel.toString());
			// Binding follows placeholder order: the request's parent id fills the modifier
			// comparison, then each extender id fills the IN list.
			int ip =1;
			ps.setLong(ip++, req.getParentId());
			for (IFiletypeHeader header :inners)
				ps.setLong(ip++, header.getId());
			
			ResSet rs = ps.executeQuery();
			while (rs.next()) {
				// wasNull turns a NULL id into null instead of the number getLong returned.
				Long vId = rs.getLong(2);
				if (rs.wasNull())
					vId = null;
				Long vParentId = rs.getLong(1);
				if (rs.wasNull())
					vParentId = null;
				// Reorders result positions 2, 1, 4, 3 into id, parent_id, filetype and modified
				// to match the column names set above.
				res.res.addRow(Arrays.asList(new Object[] {vId, vParentId, rs.getObject(4), rs.getObject(3)}));
			}
		} finally {
			// Runs even when the query throws, so the statement container is released.
			sc.close();
		}
	}
	
	static public class Table extends TableDef {
	}	
}
