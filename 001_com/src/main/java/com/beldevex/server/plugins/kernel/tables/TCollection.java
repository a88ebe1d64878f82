/*
 * Defines the collection table and its prepared queries. A collection row hangs under a file row
 * through parent_id and carries its type, size, creator, modifier and timestamps; creator,
 * modifier and type also reference file rows. The nested statements fetch a collection header for
 * a file and type, list the id, type and size of the collections under a node, find the collection
 * that contains a file, and insert a row. updateCollection adjusts size by a delta and records
 * modification data. Each exec that takes no container opens one from SrvApiAlgs and closes it in
 * a finally block.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.filesystem.CollectionHeaderFactory;
import com.beldevex.server.plugins.kernel.filesystem.CollectionHeadersFactory;
import com.beldevex.server.plugins.kernel.procedures.InitializeFilesystem;
import com.beldevex.server.srvapi.IDatabaseInfo;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;
import java.util.ArrayList;

public class TCollection extends TableDef {
	public static class PQGetCollectionHeader extends PrepSql{

		@Override
		public QStatement buildSql() {
			// Inner-joins file row F to collection rows C whose parent id equals the file id.
			// Column 1 is the file owner, and columns 2 to 9 are the collection fields in the
			// order they are added.
			QSelect res = new QSelect()
			.joinLast(new SrvTable(TFile.class, "F").addCol(TFile.owner)
					)
			.joinByPrefix(QSelect.JoinType.INNER, "F", TFile.id.getName(), 
					parent_id.getName(),
					new SrvTable(TCollection.class, "C")
						.addCol(id)
						.addCol(parent_id)
						.addCol(size)
						.addCol(type_id)
						.addCol(creator)
						.addCol(created)
						.addCol(modifier)
						.addCol(modified)
					)
			.where(new WhereClause()
					.andCompare("F", TFile.id.getName(), "=")
					.andCompare("C", type_id.getName(), "=")
					)
		;
			return res;
		}
		
		/**
		 * Returns null when the file has no collection of the given type; if several rows match,
		 * only the first one read is used.
		 */
		static public CollectionHeaderFactory.CollectionHeader exec(long idFile, long typeId) {
			CollectionHeaderFactory.CollectionHeader res = null;
			IStmtContainer sc= SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQGetCollectionHeader.class);
				ps.setLong(1, idFile	);
				ps.setLong(2, typeId);
				ResSet rs = ps.executeQuery();
				if (rs.next()) {
					// Positions are reordered for the constructor: id, parent id, size and type (2
					// to 5), then owner (1), then creator, created, modifier and modified (6 to
					// 9).
					res = new CollectionHeaderFactory.CollectionHeader(rs.getLong(2), rs.getLong(3), 
							rs.getLong(4), rs.getLong(5), 
							rs.getLong(1), 
							rs.getLong(6), rs.getLong(7), 
							rs.getLong(8), rs.getLong(9));
				}
			} finally {
				sc.close();
			}
			return res;
		}


	}

	/**
	 * prepared SQL
	 * 
	 * for given parent node id select id, type and size
	 *
	 */
	public static class PQGetCollectionHeaderAttrs extends PrepSql{

		@Override
		public QStatement buildSql() {
			QSelect res = new QSelect()
			.joinLast(new SrvTable(TCollection.class, "C")	
						.addCol(id)	
						.addCol(type_id)	
						.addCol(size)	
			)
			.where(new WhereClause()
					.andCompare("C", parent_id.getName(), "=")
			)
		;
			return res;
		}
		
		static public CollectionHeadersFactory.CollectionHeaders.CHAttr[] exec(ITreeCache.ITreeNode node) {
			return exec(node.getNodeId());
		}
		
		/**
		 * Collects every collection whose parent is the given id, reading id, type and size in
		 * select order; an id with no children yields an empty array.
		 */
		static public CollectionHeadersFactory.CollectionHeaders.CHAttr[] exec(long id) {
			CollectionHeadersFactory.CollectionHeaders.CHAttr[] res = null;
			IStmtContainer sc= SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQGetCollectionHeaderAttrs.class);
				ps.setLong(1, id);
				ResSet rs = ps.executeQuery();
				ArrayList<CollectionHeadersFactory.CollectionHeaders.CHAttr> chAttrs = new ArrayList<CollectionHeadersFactory.CollectionHeaders.CHAttr>();
				while (rs.next()) {
					CollectionHeadersFactory.CollectionHeaders.CHAttr chattr = new CollectionHeadersFactory.CollectionHeaders.CHAttr(rs.getLong(1), rs.getLong(2), rs.getLong(3));
					chAttrs.add(chattr );
				}
				res = chAttrs.toArray(new CollectionHeadersFactory.CollectionHeaders.CHAttr[chAttrs.size()]);
			} finally {
				sc.close();
			}
			return res;
		}


	}

	
	public static class PQGetCollectionTypeByFileId extends PrepSql{

		@Override
		public QStatement buildSql() {
			// Joins collection C to the file F whose parent id is C's id, so for a given file id
			// the row holds the containing collection's parent id, its type and its own id.
			QSelect res = new QSelect()
			.joinLast(new SrvTable(TCollection.class, "C")	
						.addCol(parent_id)	
						.addCol(type_id)	
						.addCol(id)	
						)
			.joinByPrefix(QSelect.JoinType.INNER, "C", id.getName(), TFile.parent_id.getName() , 
					new SrvTable(TFile.class, "F")
			)						
			.where(new WhereClause()
					.andCompare("F", TFile.id.getName(), "="))
			;
			return res;
		}
		
		/**
		 * The result set depends on the caller's container, so the caller must read it before
		 * closing sc.
		 */
		static public ResSet exec(IStmtContainer sc, long id) {
			PrepStmt ps = sc.prepareStatement(PQGetCollectionTypeByFileId.class);
			ps.setLong(1, id);
			ResSet res = ps.executeQuery();
			return res;
		}
	}
	
	public static class PQInsertCollection extends PrepSql {

		@Override
		public QStatement buildSql() {
			return 
				new QInsert(new SrvTable(TCollection.class)
					.addCol(id)
					.addCol(parent_id)
					.addCol(type_id)
					.addCol(creator)
					.addCol(created)
					.addCol(modifier)
					.addCol(modified)
					.addCol(size)
				);
		}
		
		/**
		 * Fills creator and modifier with the reserved SYSTEM key, both timestamps with the
		 * current time and size with 0.
		 */
		public static long exec(Long id, Long idParent, Long idType)
		{
			return exec(id, idParent, idType, SrvApiConsts.ReservedKeys.SYSTEM.getKey(), System.currentTimeMillis(), SrvApiConsts.ReservedKeys.SYSTEM.getKey(),
					System.currentTimeMillis(), 0L);
		}

		/**
		 * When id is null, a fresh one is taken from InitializeFilesystem.getId() and returned, so
		 * a caller that passes null learns the new row's id.
		 */
		public static long exec(Long id, Long idParent, Long idType, long creator, long created, long modifier, long modified, long size)
		{
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQInsertCollection.class);
				if (null == id)
					id = InitializeFilesystem.getId();
				ps.setObject(1, id);
				// A null parent or type is bound with setNull, using TFile's key SQL type.
				if (null == idParent)
					ps.setNull(2, TFile.getKeySqlType());
				else
					ps.setObject(2, idParent);
				if (null == idType)
					ps.setNull(3, TFile.getKeySqlType());
				else
					ps.setObject(3, idType);
				ps.setLong(4, creator);
				ps.setLong(5, created);
				ps.setLong(6, modifier);
				ps.setLong(7, modified);
				ps.setLong(8, size);
				ps.execute();
			}finally{
				sc.close();
			}
			return id;
		}

	}

	
	public static final FieldDef id = TFile.createIdField();
	public static final FieldDef parent_id = TFile.createRefParentField();
	public static final FieldDef created = 
		FieldDef.createScalarField("created", FieldDef.ColumnType.LONG, false, null);
	public static final FieldDef modified = 
		FieldDef.createScalarField("modified", FieldDef.ColumnType.LONG, false, null);
	public static final FieldDef creator = TFile.createRefField("creator");
	public static final FieldDef modifier = TFile.createRefField("modifier");
	public static final FieldDef type_id = TFile.createRefField("type_id");
	public static final FieldDef size =
			FieldDef.createScalarField("size", FieldDef.ColumnType.LONG, false, 0);

	/**
	 * Positions number the definition steps: fields 1 to 7, the standard primary key at 8, the
	 * parent key to the file table at 9, the creator, modifier and type keys to the file table's
	 * pk_id at 10 to 12, and size last at 13.
	 */
	public TCollection() {
		super(TCollection.class.getName());
		
		addField(1, id);
		addField(2, parent_id);
		addField(3, created);
		addField(4, creator);
		addField(5, modified);
		addField(6, modifier);
		addField(7, type_id);
		
		TFile.addStdPrimaryKey(8, this);
		TFile.addStdForeignKey(9, this, TFile.class.getName());
		addForeignKey(10,
				"fk_creator", 
				new String[]{creator.getName()}, 
				TFile.FILE_TABLE_NAME, 
				"pk_id", false);			
		addForeignKey(11,
				"fk_modifier", 
				new String[]{modifier.getName()}, 
				TFile.FILE_TABLE_NAME, 
				"pk_id", false);			
		addForeignKey(12,
				"fk_type", 
				new String[]{type_id.getName()}, 
				TFile.FILE_TABLE_NAME, 
				"pk_id", false);			
	
		addField(13, size);
	}
	
	/**
	 * Builds the update text directly from quoted, upper-cased column names and the database's
	 * table name, then binds the delta, the time and the id. Size is incremented inside SQL, so
	 * with size 100 and dSz -30 the row ends at 70 without a prior read. The caller's container is
	 * not closed here.
	 */
	public static void updateCollection(IStmtContainer sc, long collectionId, int dSz, long vmodified) {
		IDatabaseInfo dbInfo = (IDatabaseInfo) ApiStack.getInterface(IDatabaseInfo.class);
		String quoteString = dbInfo.getIdentifierQuoteString();
		String qSize = quotedName(TCollection.size, quoteString);
		String qModified = quotedName(TCollection.modified, quoteString);
		String qId = quotedName(TCollection.id, quoteString);
		PrepStmt ps = sc.prepareStatement(MessageFormat.format("update {0} set {1}={1}+?, {2}=? where {3} = ?",
				SrvApiAlgs.getISODbInfo().getTableDbName(TCollection.class.getName()),
				qSize, qModified, qId));
		ps.setLong(1, dSz);
		ps.setLong(2, vmodified);
		ps.setLong(3, collectionId );
		ps.execute();
	}

	/**
	 * Wraps the upper-cased field name in the database's identifier quote string; with quote " and
	 * field size this gives "SIZE".
	 */
	private static String quotedName(FieldDef fldDef, String quoteString) {
		return String.format("%s%s%s", quoteString, 
				fldDef.getName().toUpperCase(), quoteString);
	}

	/**
	 * Works like the other overload but also sets modifier; placeholders {2} and {3} take modifier
	 * and modified, matching binds 2 and 3.
	 */
	public static void updateCollection(IStmtContainer sc, long collectionId, int dSz, 
			long vModifier, long vModified) 
	{
		IDatabaseInfo dbInfo = (IDatabaseInfo) ApiStack.getInterface(IDatabaseInfo.class);
		String quoteString = dbInfo.getIdentifierQuoteString();
		String qSize = quotedName(TCollection.size, quoteString);
		String qModified = quotedName(TCollection.modified, quoteString);
		String qModifier= quotedName(TCollection.modifier, quoteString);
		String qId = quotedName(TCollection.id, quoteString);
		PrepStmt ps = sc.prepareStatement(MessageFormat.format("update {0} set {1}={1}+?, {2}=?, {3}=? where {4} = ?",
				SrvApiAlgs.getISODbInfo().getTableDbName(TCollection.class.getName()),
				qSize, qModifier , qModified, qId));
		ps.setLong(1, dSz);
		ps.setLong(2, vModifier);
		ps.setLong(3, vModified );
		ps.setLong(4, collectionId );
		ps.execute();
		
	}
	

}
