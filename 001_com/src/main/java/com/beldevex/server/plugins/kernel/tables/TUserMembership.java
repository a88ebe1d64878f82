/*
 * Stores group membership as rows linking a group file to a member file, both referencing TFile,
 * and lists a group's members sorted by name.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QSelect.JoinType;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile.ActiveFiles;

public class TUserMembership extends TBase {

	/**
	 * Lists the members of one group. F are active files under parameter 1 (the parent id), UM
	 * their membership rows with group_id equal to parameter 2, and MN each member's file. Returns
	 * F.id, UM.member_id and MN.name sorted by member name; membership rows whose own file is not
	 * active are left out.
	 */
	public static class PQGetUserMembersWithOrder extends PrepSql{

		@Override
		public QStatement buildSql() {
			QSelect res = new QSelect()
			.joinLast(new ActiveFiles("F")
						.addCol(TFile.id.getName()))
			.joinByPrefix(JoinType.INNER, "F", TFile.id.getName(), id.getName(), 
					new SrvTable(TUserMembership.class, "UM")
						.addCol(member_id.getName()))
			.joinByPrefix(JoinType.INNER, "UM", member_id.getName(), TFile.id.getName(),
					new SrvTable(TFile.class, "MN")
						.addCol(TFile.name))
			.where(new WhereClause()
						.andCompare("F", TFile.parent_id.getName(), "=")
						.andCompare("UM", group_id.getName(), "=")
				)
			.orderBy(new OrderByClause().addCol("MN", TFile.name.getName()))
			;
			return res;
		}
		
	}

	public static final String FK_MEMBER = "fk_member";
	public static final String FK_GROUP = "fk_group";
	static public final FieldDef group_id = TFile.createRefField("group_id");
	static public final FieldDef member_id = TFile.createRefField("member_id");
	/**
	 * Both references get a foreign key to TFile's pk_id, numbered after the two fields, so a
	 * membership cannot point at a file that does not exist.
	 */
	public TUserMembership() {
		int v = getVersion();
		addField(++v, group_id);
		addField(++v, member_id);
		addForeignKey(++v, FK_GROUP, new String[]{group_id.getName()}, TFile.class.getName(), "pk_id", false);
		addForeignKey(++v, FK_MEMBER, new String[]{member_id.getName()}, TFile.class.getName(), "pk_id", false);
	}
}
