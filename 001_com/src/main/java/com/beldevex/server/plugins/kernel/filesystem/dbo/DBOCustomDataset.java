/*
 * Base for datasets declared as filetype database objects. The constructor registers a
 * non-extending filetype whose default table is the class named by getKey. populateResponse builds
 * an empty response whose columns are the filetype's field names, lets the subclass fill the rows,
 * and then applies where-filtering, ordering and start/limit, depending on flags set on the raw
 * response, with hook methods between the steps. The hooks return their input unchanged unless a
 * subclass overrides them.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.Collection;
import java.util.Map;

public abstract class DBOCustomDataset extends DBOFiletype implements CustomDataset.ICDWithContext{
	
	/**
	 * False by default. A subclass sets it to true so that CustomDatasetFT calls this class's
	 * processRequestEx.
	 */
	protected boolean m_bProcessRequestEx = false;

    public DBOCustomDataset() {
		super(null, null, IFiletype.ExtensionMode.NOT_EXTENDER, 7424L);
		try {
			// The key must name a loadable class. A ClassNotFoundException is passed to
			// ApiAlgs.rethrowException.
			setDefaultTable(Class.forName(getKey()));
		} catch (ClassNotFoundException e) {
			ApiAlgs.rethrowException(e);
		}
	}

    /**
     * Runs the no-argument setup first, then adds an
     * ACL entry.
     */
    public DBOCustomDataset(SrvApiConsts.Group group, Consts.AccessType acc) {
    	this();
    	acl().addAccessEnd(group, acc);
    }
    

    /**
     * The subclass adds rows to res and sets its must* flags here. populateResponse reads those
     * flags only after this returns, so they decide which later steps run.
     */
    public abstract void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res);
	

	void populateRawResponse(CollectionViewRequest req, CustomDataset.RawResponse res) {
    	TFUtils.assertTrue(false, "Not implemented");
    }

    /**
     * Runs the full pipeline and packages its result with sourceStatus 0. The headers and the
     * isLLRRowBeg flag are taken from the raw response.
     */
    public CustomDataset.CDResponse processRequestEx(CollectionViewRequest req){
    	CustomDataset.CDResponse res = new CustomDataset.CDResponse();
    	CustomDataset.RawResponse rr = populateResponse(req);
    	res.headers = rr.res.getHeaders();
    	res.resSet = new CustomDataset.ResSet(rr.res, rr.isLLRRowBeg);
    	res.sourceStatus = 0;
    	return res;
    }

	/**
	 * Identity hook, run after start/limit and before postProcess.
	 */
	public LongListResponse postProcessFilteredAndOrdered(Api ctx, CollectionViewRequest req, LongListResponse res){
    	return res;
    }
    
    public LongListResponse postProcess(Api ctx, CollectionViewRequest req, LongListResponse res){
    	return res;
    }
    
    /**
     * Identity hook, run after ordering and before start/limit, so it sees every row.
     */
    public LongListResponse postProcessOrdered(Api ctx, CollectionViewRequest req, LongListResponse res){
    	return res;
    }
    
    boolean isProcessRequestEx(){
    	return m_bProcessRequestEx;
    }


	/**
	 * Order of steps: populate, optional where filter, optional sort, postProcessOrdered, optional
	 * start/limit, postProcessFilteredAndOrdered, postProcess. All columns stay: RequestMD picks
	 * the requested ones, and isLLRRowBeg may read others (CDOutline's level).
	 */
	public CustomDataset.RawResponse  populateResponse(CollectionViewRequest req) {    	
    	CustomDataset.RawResponse rawRes = createRawResponse(req);
    	// One context per request, shared by populateRawResponse and all three hooks.
    	Api ctx = new Api();
    	
		// Always true for this class, since it implements ICDWithContext, so rows are filled
		// through the overload that takes a context.
		if(this instanceof CustomDataset.ICDWithContext)
    		((CustomDataset.ICDWithContext)this).populateRawResponse(ctx, req, rawRes);
		else 
			populateRawResponse(req, rawRes);
		
    	LongListResponse res = rawRes.res;

    	// Saved before the steps and reattached at the end, so the returned response carries the
    	// headers the subclass set.
    	Map<String, Object> headers = res.getHeaders();
    	
		// Each step runs only when the raw response asks for it.
		if(rawRes.mustBeFilteredByWhere)
			res = CustomDataset.filterByWhere(req, res);
		if(rawRes.mustBeOrdered)
    		res = CustomDataset.order(req, res);
    	
    	res = postProcessOrdered(ctx, req, res);
    	if(rawRes.mustBeFilteredbyStartLimit)
    		res = CustomDataset.filterByStartLimit(req, res);
    	
    	res = postProcessFilteredAndOrdered(ctx, req, res);
    	res = postProcess(ctx, req, res);
    	
    	res.setHeaders(headers);
    	
    	rawRes.res = res;
    	
		return rawRes;
	}


	public CustomDataset.RawResponse createRawResponse(CollectionViewRequest req) {
		return createRawResponse(getDatasetName());
	}
	
	/**
	 * Columns follow the iteration order of the filetype's fields: fields id and name give
	 * colNames ["id", "name"]. The response starts with no rows and all flags at their defaults.
	 */
	public static CustomDataset.RawResponse createRawResponse(String datasetName) {
		String[] colNames = null;
    	IFileApi.IMeta meta= (IFileApi.IMeta) ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
        IFiletype ft = meta.getFiletype(datasetName);
        Collection<IField> fields = ft.getFields();
    	colNames = new String[fields.size()];
    	int idx = 0;
    	for(IField fld: fields)
    		colNames[idx++] = fld.getName();
    
    	CustomDataset.RawResponse rawRes = new CustomDataset.RawResponse();
        rawRes.res = new LongListResponse( new LongListRequest() );
        rawRes.res.setColNames(colNames);
		return rawRes;
	}
	
	public String getDatasetName(){
		// The fully qualified name of the runtime class, so each subclass gets its own name.
		return getClass().getName();
	}

}
