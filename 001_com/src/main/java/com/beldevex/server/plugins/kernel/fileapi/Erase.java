/*
 * Deletes one file: it finds the file's parent, collection and filetype, reads the database values
 * of all the filetype's fields as the system user, deletes the file's row from each filetype
 * table, lowers the collection's size by one, then lets each field erase its old value. The values
 * are read first, while the rows still exist to be viewed. The flat cache entries of the parent
 * and the file are invalidated last, only after the database work has succeeded.
 */
package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.QDelete;
import com.beldevex.db.qbuilder.QTable;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Erase implements IFileApi.IErase {
	
	/**
	 * getParentsInfo throws EFileNotFound for an unknown id, before anything is read or deleted.
	 */
	public void eraseFile(long id) {
		final IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
		IFileApi.ParentsInfo parentInfo = gen.getParentsInfo(id);
		IFiletype ft = ((IFileApi.IMeta)ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class)).getFiletype(parentInfo.getCollectionType());
		Collection<IField> fields = ft.getFields();
		
		List<Object> fieldsDbValues;
		// Only the read runs under the system sid; the finally restores the caller's identity even
		// if the view throws.
		SrvApiAlgs.getICurrentUser().getUserStack().pushSid(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
		try{
			fieldsDbValues = getFieldValues(parentInfo.getParentFileId(), ft,
					id, fields);
		}finally {
			SrvApiAlgs.getICurrentUser().getUserStack().popUser();
		}

		eraseTableRows(ft, id, parentInfo.getCollectionId());

		eraseFields(fields, fieldsDbValues);
		
		IFlatCache fc = SrvApiAlgs.getIFlatCache();

		fc.invalidateNode(parentInfo.getParentFileId());
		fc.invalidateNode(id);

	}

	
	private void eraseTableRows(IFiletype ft, long fileId, long collectionId) {
		
		List<String> tabs = Filetype.getFiletypeTables(ft);
		// binarySearch needs tabs sorted and holding TFile's class name; the swap moves that table
		// last so the TFile row is deleted after the others. Example: [A, TFile, Z] finds index 1,
		// swaps it with index 2, giving [A, Z, TFile].
		Collections.swap(tabs, Collections.binarySearch(tabs, TFile.class.getName()), tabs.size() - 1);
		StmtContainer sc = SrvApiAlgs.getStmtContainer();
		try {
			for(String tabName : tabs ) {
				String tabDbName = SrvApiAlgs.getISODbInfo().getTableDbName(tabName );

				PrepStmt ps = sc.prepareStatement(new QDelete(new QTable(tabDbName))
						.where(new WhereClause().andCompare("", TBase.id.getName(), "="))
						.toString());
				ps.setLong(1, fileId);
				ps.execute();
			}

			// Runs on the same statement container as the deletes, before the finally closes it.
			decCollectionSize(sc, collectionId);
		}finally {
			sc.close();
		}
		
	}


	/**
	 * Pairs values with fields by position, in the iteration order getFieldValues used when adding
	 * the columns; more values than fields makes next() throw.
	 */
	private void eraseFields(Collection<IField> fields, List<Object> fieldsDbValues) {
		Iterator<IField> iField = fields.iterator();
		for(Object value: fieldsDbValues) {
			iField.next().erase(value);
		}		
	}


	private List<Object> getFieldValues(long parentId, final IFiletype ft, final long id, final Collection<IField> fields) {
		final IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
		return gen.view(new CollectionViewRequest() {
			{
				setParentId(parentId);
				setTarget(ft.getName());
				setDbValue(true);
				for(IField field: fields)
					getColumns().add(field.getName());
				getWhere().put(TFile.id.getName(),id);
			}
		}).values();
	}


	private void decCollectionSize(StmtContainer sc, long collectionId) {
		TCollection.updateCollection(sc, collectionId, -1, ApiAlgs.getITime().currentTimeMillis());
	}

}
