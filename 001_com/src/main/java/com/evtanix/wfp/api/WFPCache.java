/*
 * Implements IWFPCache by loading every workflow package on first use and indexing it in in-memory
 * maps. loadWFPs runs once, as the system user: it queries workflow-package files, deserialises
 * each JSON payload and hands it to refreshWFP. refreshWFP records the package, its script methods
 * and every status it contains. Most lookups call loadWFPs first and are synchronized on the
 * cache, so the maps are filled before they are read.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.DefaultWFP;
import com.evtanix.wfp.intf.WFP;
import com.evtanix.wfp.intf.WFPStatus;
import com.evtanix.wfp.intf.WFPWorkflow;
import com.evtanix.wfp.scripts.IWFPScriptRunner;
import com.evtanix.wfp.scripts.WFPScriptMethods;
import com.evtanix.wfp.scripts.WFPScriptRunnerFactory;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.i18n.IL10nFile;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFPCache implements IWFPCache {

	/**
	 * Packages keyed by the id of the file that stores them.
	 */
	private Map<Long, WFP> m_cache = new HashMap<Long, WFP>();
	/**
	 * Maps a status id to its status and owning workflow, filled from every workflow of every
	 * refreshed package. A status id seen again overwrites the earlier entry.
	 */
	private Map<Long, WfStatus> m_id2Status = new HashMap<Long, WfStatus>();
	/**
	 * Maps a package's own id back to the id of its storing file.
	 */
	private Map<Long, Long> m_wfp2File = new HashMap<Long, Long>();
	private Map<Long, WFPScriptMethods> m_wfpScriptMethods = new HashMap<Long, WFPScriptMethods>();
	
	/**
	 * Set before loading begins, so if loading fails it stays true and loadWFPs will not try
	 * again.
	 */
	boolean m_isLoaded;
	
	@Override
	public synchronized void refreshWFP(Object a_isActive, Long wfpFileId, WFP wfp) {
		Integer isActive = TFUtils.asInteger(a_isActive);
		// a package is active when its is_active mark equals 1
		wfp.ssetActive(TFUtils.equals(isActive, Integer.valueOf(1)));
		m_cache.put(wfpFileId, wfp);
		m_wfp2File.put(wfp.getId(), wfpFileId);
		// Builds a fresh script runner from the package library on each refresh, replacing any
		// earlier script methods for that package id.
		IWFPScriptRunner sr = WFPScriptRunnerFactory.createWFPScriptRunner(wfp.getLibrary());
		m_wfpScriptMethods.put(wfp.getId(), new WFPScriptMethods(sr));
		
		for (WFPWorkflow wf : wfp.getWorkflows().values())
			for (WFPStatus st : wf.getStatuses().values()) 
				m_id2Status.put(st.getId(), new WfStatus(wf, st ));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	synchronized void loadWFPs() {
		if (m_isLoaded)
			return;
		m_isLoaded = true;
		ICurrentUser.Helper.runAsSystem(new Runnable() {
			@Override
			public void run() {
				CollectionViewRequest cvr = new CollectionViewRequest();
				cvr.setParentId(null);
				cvr.setTarget(FTWorkflowPackage.class.getName());
				cvr.getWhere().put(TFile.is_active.getName(), 2);
				// The column order fixes the cell indexes read below: 0 is id, 1 is wf_data, 2 is
				// is_active.
				cvr.getColumns().add(TFile.id.getName());
				cvr.getColumns().add(FTWorkflowPackage.wf_data.getName());
				cvr.getColumns().add(TFile.is_active.getName());
		
				IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
				
				LongListResponse lrr = gen.view(cvr);
				
				for (int i=0; i<lrr.getRowsNumber(); i++){
					Long id = (Long) lrr.getCell(i, 0);
					CLOBValue cv = (CLOBValue) lrr.getCell(i, 1);
					// wf_data arrives as a CLOB holding the package serialised as JSON.
					WFP wfp = (WFP) StringSerializer.JSON2Object(cv.getValue());
					refreshWFP(lrr.getCell(i, 2), id, wfp);
				}
			}
		});
	}

	@Override
	public synchronized WFP getWFPByFileId(Long wfpFileId) {
		loadWFPs();
		WFP res = m_cache.get(wfpFileId);
		if (null == res)
			throw new EWFPNotFound(wfpFileId);
		return res;
	}
	
	@Override
	public synchronized List<Long> getWFPFileIds() {
		loadWFPs();
		return new ArrayList<Long>(m_cache.keySet());
	}

	@Override
	public synchronized WFPWorkflow getWorkflowById(Long id) throws EWorkflowNotFound {
		loadWFPs();
		// Scans every workflow of every package in turn; the first id match wins.
		for (WFP wfp : m_cache.values())
			for (WFPWorkflow wf : wfp.getWorkflows().values())
				if (TFUtils.equals(id, wf.getId()))
					return wf;
		throw new EWorkflowNotFound(id);
	}

	@Override
	public synchronized Long getFileIdByWFPId(Long wfpId) throws EWorkflowNotFound {
		// Unlike most lookups, this does not call loadWFPs. It finds a package only after another
		// call has loaded the cache or refreshWFP has registered it.
		Long res = m_wfp2File.get(wfpId);
		if (null == res)
			throw new EWFPNotFound(wfpId);
		return res;
	}
	

	@Override
	public WFPWorkflow getDefaultWorkflow() {
		// Throws EWFPNotFound if the reserved default package file is not in the cache.
		return getWFPByFileId(SrvApiConsts.ReservedKeys.WFP_DEFAULT.getKey()).getWorkflows().get(DefaultWFP.DEFAULT_WORKFLOW_KEY);
	}

	@Override
	public void loadWFPLocalizations() {
		List<Long> ids = getWFPFileIds();
		IServerBundleCache sbc = ApiStack.getInterface(IServerBundleCache.class);
		for (Long id : ids){
			WFP wfp = getWFPByFileId(id);
			
			// Localisation files are generated per package and registered under that package's
			// file id.
			List<IL10nFile> files = WFPLocalizationHelper.generateAllWFPL10nFiles(wfp);
			sbc.registerL10nFiles(files, id);
		}
	}

	@Override
	public WFPStatus getStatusById(WFPWorkflow wf, Long statusId) throws EWFPStatusNotFound {
		// Searches only the given workflow, not the global status index, so a status belonging to
		// another workflow is not found here.
		for (WFPStatus status : wf.getStatuses().values())
			if (TFUtils.equals(statusId, status.getId()))
				return status;
		throw new EWFPStatusNotFound(wf, statusId);
	}
	
	@Override
	public synchronized WFPScriptMethods getWFPScriptMethods(Long wfpId) throws EWFPNotFound {
		// Like getFileIdByWFPId, this does not trigger loading first.
		WFPScriptMethods m = m_wfpScriptMethods.get(wfpId);
		if (null == m)
			throw new EWFPNotFound(wfpId);
		return m;
	}

	@Override
	public synchronized int getActiveWFCount() {
		loadWFPs();
		int res = 0;
		// Counts workflows, not packages. For example, an active package with three workflows adds
		// 3 and an inactive one adds 0.
		for (WFP wfp : m_cache.values())
			if (wfp.iisActive())
				res += wfp.getWorkflows().size();
		return res;
	}

	@Override
	public WfStatus queryWfStatus(Long issueId) {
		loadWFPs();
		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		IWFPCache wCache = ApiStack.getInterface(IWFPCache.class);
		Object[] fields = gen.getFileFields(issueId, TFileWorkflow.wf_id, TFileWorkflow.wf_status_id);
		if (null != fields){
			// An issue with no workflow id or no status id yields null instead of an exception. An
			// unknown workflow or status id still throws.
			if (null != fields[0] && null != fields[1]) { 
				WFPWorkflow wf = wCache.getWorkflowById((Long)fields[0]);
				WFPStatus status = wCache.getStatusById(wf, (Long) fields[1]);
				return new WfStatus(wf, status);
			}
		}
		return null;
	}


	@Override
	public WfStatus getWfStatus(Long issueId) {
		loadWFPs();
		WfStatus res = queryWfStatus(issueId);
		if (null == res) {
			throw new IllegalArgumentException(
					"Could not determine workflow fields for " + issueId);
		}
		return res;
	}

	@Override
	public synchronized WFPStatus getStatusById(Long statusId) throws EWFPStatusNotFound {
		loadWFPs();
		WfStatus res = m_id2Status.get(statusId);
		if (null == res) {
			throw new EWFPStatusNotFound(statusId);
		}
		return res.status;
	}
	
	@Override
	public synchronized int getImportanceByStatusId(Long statusId) {
		loadWFPs();
		WfStatus res = m_id2Status.get(statusId);
		if (null == res) {
			// An unknown status id falls back to the default importance instead of throwing,
			// unlike getStatusById.
			return WFPStatus.DEFAULT_IMPORTANCE;
		}
		return res.status.getImportance();
	}

}
