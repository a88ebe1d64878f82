/*
 * Describes the columns of a filetype's collection-view dataset, and gates and loads that dataset
 * for the current user. The constructor fixes the column names from the filetype's fields and
 * captures the current user's SID. check() must run before load(), because it resolves the parent
 * tree node that load() uses for its access lookups. load() works out filetype and per-field
 * access, hands the query to a subclass's loadRS(), then realigns and masks the result columns.
 */
package com.beldevex.server.plugins.kernel.ep.provider;

import com.beldevex.db.dml.IResSet;
import com.beldevex.dbo.datasets.DSMetadata;
import com.beldevex.dbo.datasets.FieldFunction;
import com.beldevex.dbo.datasets.TruncResSet;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.ITreeCache.ENodeIsOutOfTree;
import com.beldevex.server.srvapi.ITreeCache.ITreeNode;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.IActualFileSecretLevel;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.ac.IDirectAccessRights.Access;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.server.srvapi.filesystem.IFileApi.ParentsInfo;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public
abstract
class RequestMD extends DSMetadata
{
	protected IFiletype m_ft;
	/**
	 * SID of the user current at construction; matching the reserved SYSTEM key bypasses every
	 * access check below.
	 */
	protected long m_userSID;
	/**
	 * Parent tree node set by check(); it is reset at the start of each check() and stays null
	 * until then.
	 */
	protected ITreeNode m_node;
	private Map<String, Object> m_headers = new HashMap<String, Object>();
	private int m_sourceStatus = 0;
	
	public RequestMD(long DSFlags,IFiletype ft) {
		super(DSFlags,fieldsStringRep(ft.getFields()));
		m_ft = ft;
		m_userSID = SrvApiAlgs.getICurrentUser().getCurrentUserSID();
	}
	
	/**
	 * Returns the field names in the collection's iteration order. The anonymous view reports the
	 * source size and maps each field to its name while iterating, so the ArrayList copy pulls the
	 * names in one pass; the view's remove() asserts, but the copy never calls it.
	 */
	static List<String> fieldsStringRep( final Collection<IField> fields)
	{
		return new ArrayList<String>(new AbstractCollection<String>() {

			@Override
			public Iterator<String> iterator() {
				final Iterator<IField> inner = fields.iterator();
				return new Iterator<String>() {

					@Override
					public boolean hasNext() {
						return inner.hasNext();
					}

					@Override
					public String next() {
						return inner.next().getName();
					}

					@Override
					public void remove() {
						ApiAlgs.assertTrue(false, "not implemented");
					}


				};
			}

			@Override
			public int size() {
				return fields.size();
			}
			
		});
	}
	
	
	/**
	 * Returns true when the current user may read this filetype under the requested parent, and
	 * stores that parent's node in m_node. A parentOf id is first replaced by its parent's id,
	 * overwriting parentId when parent info is found.
	 */
	public boolean check(CollectionViewRequest req)
	{
		m_node = null;

		IGeneral gen = (IGeneral) ApiStack.getInterface(IGeneral.class);
		
		if (null != req.getParentOf())
		{
			ParentsInfo parentInfo = gen.queryParentsInfo(req.getParentOf());
			if(null != parentInfo){
				req.setParentId(parentInfo.getParentFileId());
			}
		}

		// With no parent id, a non-system user is refused unless the filetype is a classifier;
		// such classifiers and the system user both fall back to the ROOT node.
		if(null==req.getParentId()){
			if( ReservedKeys.SYSTEM.getKey() != m_userSID ){
				if(!m_ft.containsFlag(IFiletype.FF_CLASSIFIER))
					throw new CollectionViewRequest.EParentIdMustHaveValue();
				m_node = SrvApiAlgs.getITreeCache().getNode(ReservedKeys.ROOT.getKey());
			}else{
				m_node = SrvApiAlgs.getITreeCache().getNode(ReservedKeys.ROOT.getKey());
			}
		}
		else
		{
			m_node = SrvApiAlgs.getITreeCache().getNode(req.getParentId());
		}
		

		try {
			// Non-system users pass only when the node's file secret level is no higher than their
			// access level: file 2 against user 3 passes, 4 against 3 fails.
			boolean bAllowSecretLevel = m_userSID == ReservedKeys.SYSTEM.getKey(); 
			if( ! bAllowSecretLevel ){
				// check security level
				IActualUserAccessLevel usl = (IActualUserAccessLevel) m_node.getNodeItem(IActualUserAccessLevel.class, 0).getInterface();
				IActualFileSecretLevel fsl = (IActualFileSecretLevel) m_node.getNodeItem(IActualFileSecretLevel.class, 0).getInterface();
				bAllowSecretLevel = fsl.getValue() <= usl.getValue(m_userSID);
			}

			// Groups as SYSTEM || (level allowed && not read-denied), so the system user passes
			// even on a read-denied filetype.
			if( ReservedKeys.SYSTEM.getKey() == m_userSID || bAllowSecretLevel && !m_ft.containsFlag(IFiletype.FF_READ_DENIED))
			{
				return true;
			}
			
			return false;
		} catch (ENodeIsOutOfTree e) {
			// ENodeIsOutOfTree raised inside the try becomes a refusal instead of propagating.
			return false;
		}
		
	}
	
	
	/**
	 * Loads the requested columns for the node chosen by check(); only non-system users get a
	 * computed filetype-level access, the system user gets ALLOWED.
	 */
	public
	IResSet load(List<String> reqColumns, CollectionViewRequest req, List<FieldFunction> ffs) {
		Access dirAcc = Access.ALLOWED;
		if(m_userSID != ReservedKeys.SYSTEM.getKey()){
			dirAcc = CollectionViewRequestHandler.getDirectAccess(m_node, m_ft.getId(), ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey());
		}
		
		ArrayList<IField> reqFields = new ArrayList<IField>();
		// reqFields lines up index by index with reqColumns, and so with fieldsAccess.
		for(String colName : reqColumns)
			reqFields.add(m_ft.getField(colName));
		
		//create field access
		List<Boolean> fieldsAccess = createFieldDirectAccess(m_node, m_ft, reqFields, m_userSID);
		
		//req save/set
		List<String> requestedColumns = req.getColumns();
		// The request's column list is replaced for loadRS and restored in finally, even if loadRS
		// throws.
		req.setColumns(reqColumns);
		
		try {
			IResSet rs = loadRS(reqFields, req, ffs, dirAcc, fieldsAccess);
			// Columns are realigned to reqColumns: the caller reads them by position, and each
			// position in fieldsAccess must match a result column.
			boolean restricted = fieldsAccess.indexOf(false)>=0;
			// Rebuilds column order when the result differs and either some field is restricted or
			// every requested column exists; a result of [b,a,c] for [a,b] becomes [a,b].
			if (!rs.getColumns().equals(reqColumns) && (restricted || rs.getColumns().containsAll(reqColumns)))
			{
				TruncResSet trs = new TruncResSet(rs);
				for(String column : reqColumns)
					trs.addColumn(column);
				rs = trs;
			}
			//prepare
			if(restricted){

				// Only false entries count as restricted; null entries alone leave the set
				// unwrapped.
				DirrectAccResSet rset = new DirrectAccResSet(rs, fieldsAccess);
				rs = rset;
			}
			return rs;
		} finally {
			req.setColumns(requestedColumns);
		}
	}

	/**
	 * Query hook for subclasses; it sees the request with its columns already replaced by
	 * reqColumns.
	 */
	abstract
	IResSet loadRS(List<IField> reqFields, CollectionViewRequest req,List<FieldFunction> ffs, Access dirAcc, List<Boolean> fieldsAccess);
	
	/**
	 * One entry per field: true for the system user or any direct access, false if read-denied,
	 * and on NONE access false for custom datasets, otherwise null.
	 */
	private	List<Boolean> createFieldDirectAccess(ITreeNode node, IFiletype filetype, List<IField> reqFields, long userSID) {
		ArrayList<Boolean> res = new ArrayList<Boolean>();
		for(IField field : reqFields)
		{
			Boolean v;
			if( userSID==ReservedKeys.SYSTEM.getKey() ) {
				v = true;
			} else if (field.isReadDenied() ) {
				v = false;
			} else {
				Access dirAcc = CollectionViewRequestHandler.getDirectAccess(node, field.getId(), ReservedKeys.EVERY_FIELD.getKey());
				if (dirAcc.equals(Access.NONE)) {
					if (filetype.containsFlag(IFiletype.FF_CUSTOM_DATASET)) {
						v = false;
					} else {
						v = null;
					}
				} else {
					v = true;
				}
			}
			res.add(v);
		}
		return res;
	}

	Map<String, Object> getResponseHeaders() {
		return m_headers;
	}

	void setSourceStatus(int ss) {
		this.m_sourceStatus = ss;
	}

	/**
	 * putAll overwrites headers with matching keys; the source status is 0 unless setSourceStatus
	 * was called.
	 */
	public void setLLRAttrs(LongListResponse res) {
		res.getHeaders().putAll(m_headers);
		res.setSourceStatus(m_sourceStatus);
	}
}
