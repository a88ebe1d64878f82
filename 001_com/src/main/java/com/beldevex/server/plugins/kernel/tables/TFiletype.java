/*
 * Declares the filetype table, which extends file rows with an optional extendee, an extension
 * mode and flags, along with two prepared queries that turn those rows into FileTypeHeader arrays.
 * Each query class builds its SQL in buildSql and runs it in a static exec. That exec prepares the
 * statement from the class, binds its single parameter, maps each row and closes the statement
 * container in a finally block. The constructor adds the three columns and then the foreign key on
 * extendee_id, each at the next version.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.FiletypeHeadersFactory.FiletypeHeaders.FileTypeHeader;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;

import java.util.ArrayList;

public class TFiletype extends TBase {
    
	
	/**
	 * Lists the active files whose parent_id equals the bound parameter, left-joined to their
	 * filetype row and to the extendee file's name. Result columns come in the order added: 1 file
	 * id, 2 name, 3 extendee_id, 4 extension_mode, 5 flags, 6 extendee name.
	 */
	public static class PQGetFiletypeHeaders extends PrepSql{
	    
		public QStatement buildSql() {
			QSelect res = new QSelect()
			.joinLast(			
					new FTFile.ActiveFiles("FH")
					.addCol(TFile.id)
					.addCol(TFile.name))
					.joinByPrefix(QSelect.JoinType.LEFT_OUTER, "FH", TFile.id.getName(), TFiletype.id.getName(), 
							new SrvTable(TFiletype.class,"FT")
								.addCol(extendee_id)
								.addCol(extension_mode)
								.addCol(flags))
					.joinByPrefix(QSelect.JoinType.LEFT_OUTER, "FT", extendee_id.getName(), TFile.id.getName(), 
							new SrvTable(TFile.class,"FE")
								.addCol(TFile.name))
			.where(new WhereClause().andCompare("FH", TFile.parent_id.getName(), "="));
			
			return res;
		}
		
		/**
		 * Only collectionId is bound; ownerId does not reach the query. When no rows match, the
		 * result is an empty array.
		 */
		public static FileTypeHeader[] exec(long collectionId, long ownerId){
			FileTypeHeader[] res = null;
			
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQGetFiletypeHeaders.class);
				ps.setLong(1, collectionId);
				ResSet rs = ps.executeQuery();
				
				ArrayList<FileTypeHeader> extenders = new ArrayList<FileTypeHeader>(); 
				while(rs.next()){
					long fthId = rs.getLong(1);
					String name = rs.getString(2);
					long extendeeId = rs.getLong(3);
					FileTypeHeader fth;
					// wasNull refers to column 3, so a file with no filetype row or no extendee
					// gets a plain header. Otherwise mode 0 maps to INNER_TYPE, and any other
					// value, such as 1, maps to TYPE_MODIFIER.
					if(rs.wasNull()) fth = new FileTypeHeader(fthId,name);
					else {
						fth = new FileTypeHeader(fthId,name,extendeeId, rs.getString(6), rs.getInt(4) == 0 ? ExtensionMode.INNER_TYPE : ExtensionMode.TYPE_MODIFIER, rs.getLong(5));
					}
					extenders.add(fth);
				}
				res = extenders.toArray(new FileTypeHeader[extenders.size()]);  
			
			}finally{
				sc.close();
			}
			return res;						
		}	
	}
	
	/**
	 * Applies the same mapping to every active file held in collections whose type_id matches the
	 * bound key, but names come from the TFileKey key column instead of the file name. The inner
	 * join to FK drops files with no key row. Columns: 1 collection parent_id, 2 file id, 3 key, 4
	 * extendee_id, 5 extension_mode, 6 flags, 7 extendee key.
	 */
	public static class PQGetFiletypeHeadersGlobal extends PrepSql{
	    
		public QStatement buildSql() {
			QSelect res = new QSelect().joinLast(new SrvTable(TCollection.class, "C").addCol(TCollection.parent_id))
			.joinByPrefix(QSelect.JoinType.INNER, "C", TCollection.id.getName(), TFile.parent_id.getName(), 
					new FTFile.ActiveFiles("FH")
						.addCol(TFile.id))
			.joinByPrefix(QSelect.JoinType.INNER, "FH", TFile.id.getName(), TFiletype.id.getName(), 
					new SrvTable(TFileKey.class, "FK")
						.addCol(TFileKey.key))
					.joinByPrefix(QSelect.JoinType.LEFT_OUTER, "FH", TFile.id.getName(), TFiletype.id.getName(), 
					new SrvTable(TFiletype.class,"FT")
						.addCol(extendee_id)
						.addCol(extension_mode)
						.addCol(flags))
					.joinByPrefix(QSelect.JoinType.LEFT_OUTER, "FT", extendee_id.getName(), TFileKey.id.getName(), 
					new SrvTable(TFileKey.class, "FE")
						.addCol(TFileKey.key))
			.where(new WhereClause().andCompare("C", TCollection.type_id.getName(),"="));
			
			return res;
		}
		
		public static FileTypeHeader[] exec(){
			FileTypeHeader[] res = null;
			
			IStmtContainer sc = SrvApiAlgs.getStmtContainer();
			try{
				PrepStmt ps = sc.prepareStatement(PQGetFiletypeHeadersGlobal.class);
				// The one parameter compares against the collections' type_id, so only collections
				// of the reserved filetype-filetype key are scanned.
				ps.setLong(1, SrvApiConsts.ReservedKeys.FILETYPE_FILETYPE.getKey());
				ResSet rs = ps.executeQuery();
				
				ArrayList<FileTypeHeader> extenders = new ArrayList<FileTypeHeader>(); 
				while(rs.next()){
					// collection parent id, read but not used
					rs.getLong(1);
					long fthId = rs.getLong(2);
					String name = rs.getString(3);
					// extendeeId is boxed so it can be set to null when column 4 is null; the
					// extendee name and mode then stay null as well, while flags are read for
					// every row.
					Long extendeeId = rs.getLong(4);
					String extendeeName = null;
					IFiletype.ExtensionMode extMode = null;
					if(rs.wasNull()){
						extendeeId = null;
					} else {
						extendeeName = rs.getString(7);
						extMode = rs.getInt(5) == 0 ? ExtensionMode.INNER_TYPE : ExtensionMode.TYPE_MODIFIER;						
					}
					long flags = rs.getLong(6);
					extenders.add(new FileTypeHeader(fthId, name, extendeeId, extendeeName, extMode, flags));
				}
				res = extenders.toArray(new FileTypeHeader[extenders.size()]);  
			
			}finally{
				sc.close();
			}
			return res;						
		}	
	}	
	
	public final static FieldDef id = TFile.createIdField(); 
	public final static FieldDef parent_id = TFile.createRefParentField();
	public final static FieldDef extendee_id  = TFile.createRefField("extendee_id");
	public final static FieldDef extension_mode = FieldDef.createScalarField("extension_mode", ColumnType.INT, false, null);
	public final static FieldDef flags = FieldDef.createScalarField("flags", ColumnType.LONG, false, null);
	public final static FieldDef data = TFile.createRefField("data");
	
    public TFiletype() {
    	int v = getVersion();
		v++;
		addField(v, extendee_id);
		v++;
		addField(v, extension_mode);
		v++;
		addField(v, flags);
		v++;
		addForeignKey(v, "fk_extendee", new String[]{extendee_id.getName()}, TFile.FILE_TABLE_NAME, "pk_id", false);
    }

}
