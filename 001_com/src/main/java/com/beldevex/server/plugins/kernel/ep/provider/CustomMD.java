/*
 * Builds request metadata for filetypes served by a custom dataset. check rejects a parent that
 * cannot be resolved. loadRS hands the request to the DBOCustomDataset extension registered under
 * the filetype's name and copies the response headers. It returns an empty result set when access
 * is not directly allowed or when the dataset reports a non-zero source status.
 */
package com.beldevex.server.plugins.kernel.ep.provider;

import com.beldevex.db.dml.IResSet;
import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.dbo.datasets.DSMetadata;
import com.beldevex.dbo.datasets.FieldFunction;
import com.beldevex.dbo.datasets.SortResSet;
import com.beldevex.extensions.IPKRootExtensionPoint;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;

import java.util.List;

public class CustomMD extends RequestMD {

	public CustomMD(IFiletype ft) {
		// Only the CDOutline filetype advertises filtering and sorting; every other custom
		// filetype gets no capability flags (0).
		super(
			ft.getName().equals(CDOutline.class.getName()) ?
					(DSMetadata.CAN_FILTER | DSMetadata.CAN_SORT) : 0,
			ft);
	}
	
	public boolean check(CollectionViewRequest req) {
        if(!super.check(req))
            return false;
        IFileApi.ParentsInfo pi = null;
		// A null parent or the reserved GROUND key skips the lookup; any other parent must resolve
		// to parents info, or the request is rejected.
		if (null != req.getParentId()
	                && SrvApiConsts.ReservedKeys.GROUND.getKey() != req.getParentId()) {
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		    pi = gen.queryParentsInfo(req.getParentId());
		    if (null == pi)
		        return false;
	    }
	    return true;
	}
	
	public IResSet loadRS(List<IField> reqFields, CollectionViewRequest req, List<FieldFunction> ffs, IDirectAccessRights.Access directAccess, List<Boolean> fieldsAccess) {
		IResSet resSet = null;
        // Any value other than ALLOWED, null included, never runs the dataset and yields an empty
        // set of the requested columns.
        if (IDirectAccessRights.Access.ALLOWED.equals(directAccess)){
            DBOCustomDataset customDS = createCustomDataset(m_ft);
            CustomDataset.CDResponse cdsResponse = customDS.processRequestEx(req);
            // Headers are copied before the status check, so they reach the response even when the
            // rows are discarded.
            if (null != cdsResponse.headers) {
                getResponseHeaders().putAll(cdsResponse.headers);
            }
            // A non-zero source status is passed on through setSourceStatus, and the dataset's
            // rows are replaced by an empty set.
            if (0 != cdsResponse.sourceStatus){
                setSourceStatus(cdsResponse.sourceStatus);
                resSet = emptyRS(reqFields);
            } else {
                resSet =  cdsResponse.resSet;
            }
        }else{
            resSet = emptyRS(reqFields);
        }
        return resSet;
	}
	
	private IResSet emptyRS(List<IField> reqFields){
        // The empty set still carries the requested field names, so callers see the expected
        // columns with no rows.
        return new SortResSet(fieldsStringRep(reqFields));
    }
    
    private DBOCustomDataset createCustomDataset(IFiletype filetype)
    {
        IPKRootExtensionPoint rootEP = ApiStack.getInterface(IBasicServer.class);
        // The extension is looked up in the PKEPDBObjects point by filetype name and cast, so it
        // must be registered as a DBOCustomDataset.
        DBOCustomDataset dbo = (DBOCustomDataset)rootEP.getExtension(PKEPDBObjects.class.getName(), filetype.getName()).getInstance();
        DBOCustomDataset res = dbo;
        return res;
    }
}
