/*
 * Keeps per-holder flat view instances in step with file ids and answers collection requests from
 * them. feed pushes one id into every write-compatible instance, deleteId removes it, and
 * processRequest serves a request or starts recreating a stale instance. Instances are found
 * through the file-system connector by matching the definition id among a holder's connected
 * instances. Creation runs through IQueuedCreator, and m_statusMap, read and written only in
 * synchronized methods, records pairs that are being created. feed, the three-argument addOrUpdate
 * and deleteId take this manager's S3 lock; processRequest and deleteId also lock the holder
 * through S4.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.server.plugins.kernel.CustomDataset.CDResponse;
import com.beldevex.server.plugins.kernel.CustomDataset.ResSet;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.ISrvSmartTranExtenders.ILocker;
import com.beldevex.server.srvapi.ISrvSmartTranExtenders.ILocker.ILockableObject;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.flatviews.IFlatViewDef;
import com.beldevex.server.srvapi.flatviews.IFlatViewFileSystemConnector;
import com.beldevex.server.srvapi.flatviews.IFlatViewFileSystemConnector.InstanceInfo;
import com.beldevex.server.srvapi.flatviews.IFlatViewInstance;
import com.beldevex.server.srvapi.flatviews.IFlatViewsManager;
import com.beldevex.server.srvapi.flatviews.IQueuedCreator;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IProfiler;
import com.beldevex.utils.IProfilerStack.PSI;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlatViewsManager implements IFlatViewsManager{
	
	/**
	 * Pushes the transaction before switching to the system user; popTransaction undoes these in
	 * reverse order, so every push must be followed by exactly one pop.
	 */
	protected void pushSystemTransaction(){
		ISrvSmartTranFactory.Helper.push();
		ICurrentUser.Helper.pushSystem();
	}

	protected void commitTransaction() {
		ISrvSmartTranFactory.Helper.commit();
	}

	protected void popTransaction() {
		ICurrentUser.Helper.popUser();
		ISrvSmartTranFactory.Helper.pop();
	}
	
	/**
	 * Holds only statuses other than NONE, because setOnlineStatus removes the key for NONE and
	 * getOnlineStatus maps a missing key back to NONE.
	 */
	protected Map<OnlineKey, OnlineStatus> m_statusMap = new HashMap<OnlineKey, OnlineStatus>();

	public void feed(long id){
		IProfiler prof = ApiStack.getInterface(IProfiler.class);
	
		// The lock is taken before the existence check, so it is held even when the id turns out
		// to be missing.
		S3TransactionLock();

		PSI psi = ApiAlgs.getProfItem("flatviews", "feed");
		try {
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			// An unknown id is logged and skipped; the finally block still closes the profiler
			// item.
			if(null == gen.queryFileFields(id, TFile.id)){
				ApiAlgs.getLog(this).warn("Id doesn't exists " + id);
				return;
			}
			
			IFlatViewFileSystemConnector fsc = ApiStack.getInterface(IFlatViewFileSystemConnector.class);
			List<IFlatViewDef> defs = fsc.getRegisteredFlatViewDefs();
			
			List<InstanceInfo> infos = fsc.getAssociatedInstances(id);
			// Instance ids already associated with this id, collected once and reused for every
			// definition so addOrUpdate can tell update from add without asking the connector
			// again.
			Set<Long> associatedInstances = new HashSet<Long>();
			for(InstanceInfo info : infos){
				associatedInstances.add(info.instanceId);
			}
			
			for(IFlatViewDef def : defs){
				Set<Long> potentialHolders = new HashSet<Long>();
				// The set merges wanted holders with holders of existing instances and removes
				// duplicates, e.g. wanted {5,7} and existing {7,9} give {5,7,9}.
				potentialHolders.addAll(def.getWantedHolders(id));
				
				//Add holders of existing instances. Should be rechecked up to def if holders are compatible
				for(InstanceInfo info : infos){
					potentialHolders.add(info.holderId);
				}
				
				IFlatViewsManager fvm = ApiStack.getInterface(IFlatViewsManager.class);
				Set<Long> compatibleHolders = fvm.getWriteCompatibleHolders(potentialHolders, def.getClass());
				for(Long holderId : compatibleHolders){
					// Each holder gets its own system transaction and commit. An exception skips
					// the commit, is rethrown after the pop, and stops the remaining holders,
					// while earlier commits remain.
					pushSystemTransaction();
					try {
						addOrUpdate(holderId, def.getClass(), id, associatedInstances);
						commitTransaction();
					}finally{
						popTransaction();
					}
				}
			}
		} finally {
			ApiAlgs.closeProfItem(psi);
		}
	} 
	
	/**
	 * Lock key for an id; equals also compares the runtime class, so an S4 and another IdLock
	 * subclass with the same id are different keys.
	 */
	public static class IdLock implements ILockableObject{

		private Long m_id;

		/**
		 * Per-holder lock, taken by processRequest and deleteId before they touch that holder's
		 * instance.
		 */
		public static class S4 extends IdLock{

			public S4(Long id) {
				super(id);
			}
			
			public static class Helper{
				public static void lock(Long id){
					ILocker locker = ApiStack.getInterface(ILocker.class);
					locker.lock(new S4(id));
				}
			}
		}
		
		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			// A null id hashes to 31, and any other id to 31 plus its hash.
			result = PRIME * result + ((m_id == null) ? 0 : m_id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final IdLock other = (IdLock) obj;
			if (m_id == null) {
				if (other.m_id != null)
					return false;
			} else if (!m_id.equals(other.m_id))
				return false;
			return true;
		}

		protected IdLock(Long id){
			m_id = id;
		}
		
		public Long getId(){
			return m_id;
		}
		
		@Override
		public String toString() {
			// Prints the subclass name and id, e.g. "S4:42".
			return getClass().getSimpleName()+":"+m_id;
		}
	}
	
	/**
	 * Keeps the identity equals of Object, so the single m_S3Locker of this manager is the only
	 * key that matches it.
	 */
	public static class S3Lock implements ILockableObject{}
	protected S3Lock m_S3Locker = new S3Lock(); 
	public void S3TransactionLock(){
		ILocker locker = ApiStack.getInterface(ILocker.class);
		locker.lock(m_S3Locker);
	}
	
	/**
	 * Does nothing when the holder has no instance for this definition; otherwise it updates or
	 * adds the id.
	 */
	public void addOrUpdate(long holderId, Class flatViewDefClass, long id, Set<Long> associatedInstances){
		IFlatViewInstance instance = queryFlatViewInstance(holderId,
				flatViewDefClass);
		if(null == instance){
			return;
		}
		
		IFlatViewFileSystemConnector fcs = ApiStack.getInterface(IFlatViewFileSystemConnector.class);
		String info = MessageFormat.format("instanceId:{0} id:{1}", instance.getInstanceId(), id);
		// A non-empty set decides on its own. An empty set, which the three-argument overload
		// always passes, makes the connector's isAssociated decide. So set {12} with instance 12
		// updates, while set {4} with instance 12 adds without asking the connector.
		if(associatedInstances.contains(instance.getInstanceId()) || (associatedInstances.size() == 0 && fcs.isAssociated(instance.getInstanceId(), id))){
			ApiAlgs.getLog(this).trace(FlatViewsCreator.getTraceText("update "+info, holderId, flatViewDefClass));
			PSI psi2 = ApiAlgs.getProfItem("flatviews", "instance.update");
			try{
				instance.update(id);
			}finally{
				ApiAlgs.closeProfItem(psi2);
			}
		}else{
			ApiAlgs.getLog(this).trace(FlatViewsCreator.getTraceText("add "+info, holderId, flatViewDefClass));
			PSI psi2 = ApiAlgs.getProfItem("flatviews", "instance.add");
			try{
				// The association is recorded only after add returns, so a failed add leaves no
				// association behind.
				instance.add(id);
				fcs.associateInstance(id, instance.getInstanceId());
			}finally{
				ApiAlgs.closeProfItem(psi2);
			}
		}
	}
	
	@Override
	public void addOrUpdate(long holderId, Class flatViewDefClass, long id) {
		PSI psi = ApiAlgs.getProfItem("flatviews", "addOrUpdate");
		try{
			S3TransactionLock();
			
			addOrUpdate(holderId, flatViewDefClass, id, new HashSet<Long>());
		} finally {
			ApiAlgs.closeProfItem(psi);
		}
	}

	/**
	 * Compares by class name rather than by Class object, so two classes with the same name share
	 * a status entry.
	 */
	public static class OnlineKey{
		public OnlineKey(long aholderId, Class flatViewDefClass) {
			holderId = aholderId;
			className = flatViewDefClass.getName();
		}
		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result
					+ ((className == null) ? 0 : className.hashCode());
			// Folds the long into an int by XORing its two halves, e.g. holderId 1 contributes 1.
			result = PRIME * result + (int) (holderId ^ (holderId >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final OnlineKey other = (OnlineKey) obj;
			if (className == null) {
				if (other.className != null)
					return false;
			} else if (!className.equals(other.className))
				return false;
			if (holderId != other.holderId)
				return false;
			return true;
		}
		
		public long holderId;
		public String className;
	}
	
	
	@Override
	public synchronized void ensureInstanceExistence(long holderId, Class flatViewDefClass) {
		if(null != queryFlatViewInstance(holderId, flatViewDefClass)){
			return;
		}
		OnlineStatus status = getOnlineStatus(holderId, flatViewDefClass);
		if(OnlineStatus.NONE != status){
			return;
		}
		FlatViewsCreator fvc = new FlatViewsCreator(holderId, flatViewDefClass);
		IQueuedCreator qc = ApiStack.getInterface(IQueuedCreator.class);
		setOnlineStatus(holderId, flatViewDefClass, OnlineStatus.BEING_CREATED);
		qc.submit(fvc, null);
	}
	
	@Override
	public synchronized void setOnlineStatus(long holderId, Class flatViewDefClass, OnlineStatus status) {
		OnlineKey key = new OnlineKey(holderId, flatViewDefClass);
		if(OnlineStatus.NONE == status){
			m_statusMap.remove(key);
		}else{
			m_statusMap.put(key, status);
		}
	}

	@Override
	public synchronized OnlineStatus getOnlineStatus(long holderId, Class flatViewDefClass) {
		OnlineStatus res = m_statusMap.get(new OnlineKey(holderId, flatViewDefClass));
		if(null == res){
			return OnlineStatus.NONE;
		}
		return res;
	}

	@Override
	public IFlatViewInstance queryFlatViewInstance(long holderId, Class flatViewDefClass) {
		IFlatViewFileSystemConnector fvc = ApiStack.getInterface(IFlatViewFileSystemConnector.class);
		
		long flatViewDefId = fvc.getFlatViewDefId(flatViewDefClass);
		List<InstanceInfo> instances = fvc.getConnectedInstances(holderId);
		for(InstanceInfo instance : instances){
			if(instance.flatViewDefId == flatViewDefId){
				IFlatViewDef def = fvc.getById(flatViewDefId);
				return def.getExistingFlatViewInstance(instance.instanceId, holderId, instance.instanceVersion);
			}
		}
		return null;
	}

	@Override
	public CDResponse processRequest(long holderId, Class flatViewDefClass, CollectionViewRequest req) {
		IdLock.S4.Helper.lock(holderId);

		IFlatViewInstance instance = queryFlatViewInstance(holderId, flatViewDefClass);
		CDResponse res = new CDResponse();
		if(null != instance){
			IFlatViewDef fvd = instance.getFlatViewDef();
			// An instance persisted under a different definition version is never queried. It is
			// dropped and creation is requeued, so the response then usually reports 1.
			if(instance.getPersistedVersion() == fvd.getVersion()){
				res.resSet = new ResSet(instance.processRequest(req));
				res.sourceStatus = 0;
				return res;
			}else{
				//Drop instance if version differs
				ApiAlgs.getLog(this).trace(FlatViewsCreator.getTraceText("Instance will be recreated", holderId, flatViewDefClass, instance.getInstanceId()));
				dropInstance(holderId, flatViewDefClass);
				ensureInstanceExistence(holderId, flatViewDefClass);
			}
		}
		res.resSet = null;
		if(getOnlineStatus(holderId, flatViewDefClass) == OnlineStatus.BEING_CREATED){
			res.sourceStatus = 1;
		}else{
			res.sourceStatus = 2;
		}
		return res;
	}

	@Override
	public void dropInstance(long holderId, Class flatViewDefClass) {
		IFlatViewInstance instance = queryFlatViewInstance(holderId, flatViewDefClass);
		if(null == instance){
			return;
		}
		IFlatViewDef def = instance.getFlatViewDef();
		IFlatViewFileSystemConnector fsc = ApiStack.getInterface(IFlatViewFileSystemConnector.class);
		fsc.disconnectInstance(holderId, fsc.getFlatViewDefId(flatViewDefClass));
		def.dropInstance(instance.getInstanceId());
	}
	
	@Override
	public Set<Long> getWriteCompatibleHolders(Set<Long> holders, Class flatViewDefClass) {
		IFlatViewFileSystemConnector fsc = ApiStack.getInterface(IFlatViewFileSystemConnector.class);
		IFlatViewDef def = fsc.getByClass(flatViewDefClass);
		
		long defId = fsc.getFlatViewDefId(flatViewDefClass);
		Set<Long> res = new HashSet<Long>();
		for(long holderId : holders){
			List<InstanceInfo> infos = fsc.getConnectedInstances(holderId);
			for(InstanceInfo info : infos){
				if(info.flatViewDefId == defId && info.instanceVersion >= def.getVersion()){
					res.add(holderId);
				}
			}
		}
		return res;
	}
	
	@Override
	public void deleteId(long holderId, Class flatViewDefClass, long id) {
		// Locks the holder before the manager-wide S3 lock.
		IdLock.S4.Helper.lock(holderId);
		S3TransactionLock();

		IFlatViewInstance instance = queryFlatViewInstance(holderId,
				flatViewDefClass);
		if(null == instance){
			ApiAlgs.getLog(this).trace(FlatViewsCreator.getTraceText("skip deletion", holderId, flatViewDefClass, id));
			return;
		}
		
		IFlatViewFileSystemConnector fcs = ApiStack.getInterface(IFlatViewFileSystemConnector.class);
		String info = MessageFormat.format("instanceId:{0} id:{1}", instance.getInstanceId(), id);
		// Unassociated ids are only traced; an associated id is deleted from the instance first
		// and only then deassociated.
		if(fcs.isAssociated(instance.getInstanceId(), id)){
			ApiAlgs.getLog(this).trace(FlatViewsCreator.getTraceText("delete id "+info, holderId, flatViewDefClass));
			PSI psi2 = ApiAlgs.getProfItem("flatviews", "instance.delete");
			try{
				instance.delete(id);
				fcs.deassociateInstance(id, instance.getInstanceId());
			}finally{
				ApiAlgs.closeProfItem(psi2);
			}
		}else{
			ApiAlgs.getLog(this).trace(FlatViewsCreator.getTraceText("id not associated", holderId, flatViewDefClass, id));
		}
	}
}
