/*
 * Defines an access-control table whose rows link a resource and a principal, both foreign keys to
 * TFile's pk_id, with an access type and a grant type stored as enum ordinals. The constructor
 * registers the columns and keys at successive schema versions. PQInsert writes one row through a
 * statement container it closes itself. PQGet reads grants for active files under a parent
 * directory that match either a specific resource or the "everyone" resource, ordered by grant
 * type, and leaves the container open for the caller.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.ac.ResourceAccessFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.ac.Consts;

import java.sql.ResultSet;

public class TIACL extends TBase {
	public static final TableDef.FieldDef resource_id = TFile.createRefField("resource_id");
	public static final TableDef.FieldDef principal_id = TFile.createRefField("principal_id");
	public static final TableDef.FieldDef access_type = TableDef.FieldDef.createScalarField("access_type", TableDef.FieldDef.ColumnType.INT, false);
	public static final TableDef.FieldDef grant_type = TableDef.FieldDef.createScalarField("grant_type", TableDef.FieldDef.ColumnType.INT, false);
	static public final String FK_RESOURCE = "fk_resource";
	static public final String FK_PRINCIPAL = "fk_principal";	
	
	public TIACL(){
		// Each change gets the next version after the base table's version, so the order of these
		// steps fixes which version introduces each column and key.
		int version = getVersion();
		
		++version;
		addField(version, resource_id);
		++version;
		addField(version, principal_id);
		++version;
		addField(version, access_type);
		++version;
		addField(version, grant_type);
		
		++version;
		addForeignKey(version, FK_RESOURCE, new String[]{resource_id.getName()}, 
				TFile.class.getName(), "pk_id", false);
		++version;
		addForeignKey(version, FK_PRINCIPAL, new String[]{principal_id.getName()}, 
					TFile.class.getName(), "pk_id", false);

	}
	
	static public class PQInsert extends PrepSql {

		@Override
		public QStatement buildSql() {
			return new QInsert(
					new SrvTable(TIACL.class)
						.addCol(TIACL.id)
						.addCol(TIACL.parent_id)
						.addCol(TIACL.principal_id)
						.addCol(TIACL.resource_id)
						.addCol(TIACL.grant_type)
						.addCol(TIACL.access_type)
					);
		}
		
		static public void exec(long aId, long aParentId, long aPrincipal, long aResource, Consts.GrantType aGrantType, Consts.AccessType aAccessType)
	    {
			IStmtContainer stmtContainer = SrvApiAlgs.getStmtContainer();
			try {
				// Parameters 1 to 6 follow the addCol order in buildSql, where grant_type comes
				// before access_type, the reverse of the exec argument order.
				PrepStmt pst = stmtContainer.prepareStatement(PQInsert.class);
				pst.setLong(1, aId);
				pst.setLong(2, aParentId);
				pst.setLong(3, aPrincipal);
				pst.setLong(4, aResource);
				// Ordinals are stored, so reordering constants in Consts.GrantType or
				// Consts.AccessType changes the meaning of existing rows.
				pst.setObject(5, aGrantType.ordinal());
				pst.setObject(6, aAccessType.ordinal());
				
				pst.execute();
			} finally {
				// Runs even when prepare or execute throws.
				stmtContainer.close();
			}
			
	    }
	}

	static public class PQGet extends PrepSql {

		@Override
		public QStatement buildSql() {
			QSelect select = new QSelect()
			.joinLast(new FTFile.ActiveFiles("F"))
			.joinByPrefix(QSelect.JoinType.INNER, "F", TFile.id.getName(), TBase.id.getName(), 
					new SrvTable(TIACL.class, "AC")
						.addCol(TIACL.principal_id.getName())
						.addCol(TIACL.grant_type.getName()));
			
			// These placeholders become parameters 1 (F.parent_id) and 2 (AC.access_type).
			WhereClause where = new WhereClause()
				.andCompare("F", TFile.parent_id.getName(), "=")
				.andCompare("AC", TIACL.access_type.getName(), "=");
			
			// resource matches either the exact resource or the "everyone" resource
			Expr.Brackets be = new Expr.Brackets();
			// Parameters 3 and 4 sit inside one bracket, so the OR cannot bypass the parent and
			// access-type conditions.
			be.and(new Expr.Compare("AC", TIACL.resource_id.getName(), "=", null, null));
			be.or(new Expr.Compare("AC", TIACL.resource_id.getName(), "=", null, null));
			where.and(be);
			
			select.where(where );
			select.orderBy(new OrderByClause().addCol("AC", TIACL.grant_type.getName()));

			return select;
		}
		
		static public ResSet exec(IStmtContainer aStmtContainer, long aParentDirId, ResourceAccessFactory.KeyType aKeyType)
		{
			// The container stays open here because the returned result set reads through it.
			PrepStmt pst = aStmtContainer.prepareStatement(
					PQGet.class
					, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			pst.setLong(1, aParentDirId);
			// Passes the ordinal as a long to match the INT value that PQInsert stores.
			pst.setLong(2, aKeyType.getAccessType().ordinal());
			pst.setLong(3, aKeyType.getResourceId());
			pst.setLong(4, aKeyType.getEveryId());
			return pst.executeQuery();
		}
	}
		
}
