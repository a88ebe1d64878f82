/*
 * Lists the version history of one versioned blob field of one file, newest first. A single static
 * factory built from BlobFields serves the creator, created and ver columns.
 * BlobFields.getIterator takes the field name from arg 0 and the file from the view's parent id.
 * It finds the blob head id by viewing the field's stored value, fetches the version records and
 * sorts them by version, highest first. It then flattens them into three-value rows, and a missing
 * parent id, a non-versioned field or a missing row gives an empty result.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.view.CViewDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSCustomDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSFactoryCreator;
import com.beldevex.server.plugins.kernel.cd.view.DSView;
import com.beldevex.server.plugins.kernel.cd.view.DSViewFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IVersionedBlob;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.IVersionedField;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * To use this view you need 
 * <br>1. Specify history field name in arg 0 (starting from 0)
 * <br>2. Set parent_id to ID of the FTFile containing the field
 * <br>Arg0 should be the name of a versioned field
 * <br>Each returned row holds creator, date and version, newest version first
 */

public class BLOBHistory extends DSCustomDataset{

	public static class Table extends TableDef {
	}
	public static final FTF_SMALLINT f_ver = new FTF_SMALLINT("ver");
	public static final FTF_SYSTEMDATETIME f_created = new FTF_SYSTEMDATETIME("created");
	public static final FTF_FILETYPEREF f_creator = 
		new FTF_FILETYPEREF("creator", FTFile.class.getName());
	static {
		f_ver.setIsWriteDenied(true);
		f_created.setIsWriteDenied(true);
		f_creator.setIsWriteDenied(true);
	}
	/**
	 * The factory is built once and shared by every instance. Its column order, creator then
	 * created then ver, must match the order in which getIterator appends the values of each
	 * record.
	 */
	final static DSViewFactory factory = new DSFactoryCreator(BLOBHistory.class.getName())
		.setGetter(new String[]{f_creator.getName(), f_created.getName(), f_ver.getName()},
				new BlobFields())
		.getFactory();
	
	public BLOBHistory(){
		super(factory);
		addColumn(Table.class, f_ver).
		addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_created).
		addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_creator).
		addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		
		acl()
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
           .end();
	}
	
	/**
	 * Thrown by getIterator when the request has no arg 0. The message carries the argument name
	 * "fieldName".
	 */
	static class EArgumentNotFound extends RuntimeException {
		private static final long serialVersionUID = -8901354095525245965L;

		public EArgumentNotFound(String argName){
			super(argName);
		}
	}
	
	public static class BlobFields implements DSDataset{
		
		@Override
		public DSDataset.DSIterator getIterator(DSView view, int[] reqFields,
				Collection<DSViewFactory.WhereEntry> where) {
			Long blobHeadId;
			
			Long fileId = view.getParentId();
			
			// A missing field name fails the request instead of returning an empty list.
			if(view.getRequest().getArgs().size() == 0)
				throw new EArgumentNotFound("fieldName");
			
			String fieldName = (String)view.getRequest().getArgs().get(0);
			
			List<Object> res;
			
			// The head id is assigned inside the condition. Because of short-circuiting,
			// getBlobHeadId runs only when the parent id is not null, and the Long is unboxed into
			// its long parameter.
			if(null != fileId && null != (blobHeadId = getBlobHeadId(fileId, fieldName))){
				res = new ArrayList<Object>();
				IVersionedBlob.BlobVerRec[] recs = getBlobRecs(blobHeadId);
				
				sortInReverseOrder(recs);
				
				for(int i=0; i<recs.length; i++){
					IVersionedBlob.BlobVerRec rec = recs[i];
					res.add(rec.creator);
					// The creation time is stored as the value returned by getTime(), not as the
					// object itself.
					res.add(rec.created.getTime());
					res.add(rec.ver);
				}
			}else
				res = Collections.emptyList();

			// The flat list is cut into rows of three values mapped to columns 0, 1 and 2. For
			// example, two records give six values and therefore two rows.
			return CViewDataset.list2DSIterator(res, 3, new int[]{0,1,2});
		}

		private void sortInReverseOrder(IVersionedBlob.BlobVerRec[] recs) {
			Arrays.sort(recs, new Comparator<IVersionedBlob.BlobVerRec>() {

				@Override
				public int compare(IVersionedBlob.BlobVerRec arg0, IVersionedBlob.BlobVerRec arg1) {
					// Subtracting the first version from the second sorts in descending order. For
					// example, the versions 1, 3, 2 come out as 3, 2, 1.
					return arg1.ver - arg0.ver;
				}
			});
		}

		private IVersionedBlob.BlobVerRec[] getBlobRecs(Long blobHeadId) {
			IVersionedBlob vb = SrvApiAlgs.getIVersionedBlob();
			IVersionedBlob.BlobVerRec[] recs = vb.getBlobVerRecs(blobHeadId);
			return recs;
		}
		
		/**
		 * Gets the file's collection type from getParentsInfo and takes the field from that
		 * filetype. Only an IVersionedField goes on to the lookup, which views the parent
		 * collection for the row whose id is the file id. The first returned value, cast to Long,
		 * is the head id. The method returns null when the field is not versioned or no row comes
		 * back.
		 */
		public Long getBlobHeadId(long fileId, String fieldName){
			Long res;
			IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
			IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
			IFileApi.ParentsInfo parentInfo = gen.getParentsInfo(fileId);
			IFiletype ft = meta.getFiletype(parentInfo.getCollectionType());

			
			IField fieldType = ft.getField(fieldName);
			if(fieldType instanceof IVersionedField){
				CollectionViewRequest req = new CollectionViewRequest();
				req.setParentId(parentInfo.getParentFileId());
				req.setTarget(ft.getName());
				// The view asks for the stored database value, which is then read as the head id
				// that getBlobVerRecs expects.
				req.setDbValue(true);
				req.getColumns().add(fieldName);
				req.getWhere().put(TFile.id.getName(), fileId);
				
				List<Object> resp = gen.view(req).getValues();
				res = resp.isEmpty()?null:(Long)resp.get(0);
			}else
				res = null;
			return res;
		}
	}
}
