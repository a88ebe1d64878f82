/*
 * Records which member file belongs to which group file; each row is tied to a holding file
 * through the TBase id column. Two queries start from active files under a given parent and inner
 * join the membership rows on the file id. Membership rows whose holding file is not active, or
 * not under that parent, are therefore left out.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.ac.IGroupMembership;

import java.util.ArrayList;
import java.util.List;

public class TGroupMembership extends TBase {

	public static final TableDef.FieldDef group_id = TFile.createRefField("group_id");
	public static final TableDef.FieldDef member_id = TFile.createRefField("member_id");

	public static final String FK_GROUP = "fk_group";
	public static final String FK_MEMBER = "fk_member";



	public static class PQGetGroupMembers extends PrepSql
	{
		@Override
		public QStatement buildSql() {
			return new QSelect()
			.joinLast(new FTFile.ActiveFiles("F"))
			.joinByPrefix(QSelect.JoinType.INNER, "F", TFile.id.getName(), TBase.id.getName(), 
					new SrvTable(TGroupMembership.class, "GM").addCol(group_id.getName()).addCol(member_id.getName()))
					.where(new WhereClause().andCompare("F", TFile.parent_id.getName(), "="));
		}
		
		/**
		 * Lists membership rows held by active files whose parent_id equals colId. The file alias
		 * selects no columns, so result column 1 is group_id and 2 is member_id. The list is empty
		 * when no active holder matches.
		 */
		public static List<IGroupMembership.GroupMember> exec(long colId)
		{
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			ArrayList<IGroupMembership.GroupMember> res = new ArrayList<IGroupMembership.GroupMember>();
			try {
				PrepStmt ps = sc.prepareStatement(PQGetGroupMembers.class);
				ps.setLong(1, colId);
				ResSet rs = ps.executeQuery();
				while (rs.next()){
					IGroupMembership.GroupMember rec = new IGroupMembership.GroupMember();
					rec.setGroup(rs.getLong(1));
					rec.setMember(rs.getLong(2));
					res.add(rec);
				}
			} finally {
				sc.close();
			}
			return res;
		}
	}

	public static class PQGetGroupMembersWithOrder extends PrepSql
	{
		@Override
		public QStatement buildSql() {
			// Binds two parameters in where order: the parent id, then the group id. It returns
			// the holder file id, the member id and the member's file name, taken from a second
			// TFile join aliased MN. Rows are sorted by that name.
			QSelect res = new QSelect()
			.joinLast(new FTFile.ActiveFiles("F").addCol(TFile.id.getName()))
			.joinByPrefix(QSelect.JoinType.INNER, "F", TFile.id.getName(), TBase.id.getName(), 
					new SrvTable(TGroupMembership.class, "GM").addCol(member_id.getName()))
			.joinByPrefix(QSelect.JoinType.INNER, "GM",  member_id.getName(), TFile.id.getName(), 
					new SrvTable(TFile.class, "MN").addCol(TFile.name))
			.where(new WhereClause()
			.andCompare("F", TFile.parent_id.getName(), "=")
			.andCompare("GM", group_id.getName(), "="))
			.orderBy(new OrderByClause().addCol("MN", TFile.name.getName())); 
			return res;
		}
	}



	public TGroupMembership() {
		// Steps are numbered on from getVersion(). Both foreign keys point at TFile's pk_id, so
		// group and member ids must name existing files.
		int v = getVersion();
		addField(++v, group_id);
		addField(++v, member_id);
		
		addForeignKey(++v, FK_GROUP, new String[]{group_id.getName()}, TFile.class.getName(), "pk_id", false);
		addForeignKey(++v, FK_MEMBER, new String[]{member_id.getName()}, TFile.class.getName(), "pk_id", false);
	}
}
