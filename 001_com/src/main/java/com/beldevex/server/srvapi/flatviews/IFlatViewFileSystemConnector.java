/*
 * Connector contract that looks up flat-view definitions by class or by id and records two
 * relations: instances connected to holders, and instances associated with ids. Each relation can
 * be removed for a single pair or for an instance as a whole. InstanceInfo is the value record
 * returned for both relations.
 */
package com.beldevex.server.srvapi.flatviews;

import com.beldevex.server.srvapi.IModeRunning;
import com.beldevex.server.srvapi.filesystem.EFiles;

import java.util.List;

/**
 * Stores info about instances. It should produce the same list of defs after reset.
 */
public interface IFlatViewFileSystemConnector extends IModeRunning{
	public class InstanceInfo{
		public long holderId;
		public long instanceId;
		public long flatViewDefId;
		public int instanceVersion;
		/**
		 * Folds each long into an int by XOR-ing its high and low halves, then combines the four
		 * fields with multiplier 31; for example, a holderId of 1L<<32 folds to 1.
		 */
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result
					+ (int) (flatViewDefId ^ (flatViewDefId >>> 32));
			result = PRIME * result + (int) (holderId ^ (holderId >>> 32));
			result = PRIME * result
					+ (int) (instanceId ^ (instanceId >>> 32));
			result = PRIME * result + instanceVersion;
			return result;
		}
		public String toString() {
			return "holderId:"+holderId+" instanceId:"+instanceId+" instanceVersion:"+instanceVersion+" flatViewDefId:"+flatViewDefId; 
		}
		/**
		 * Compares the same four fields that hashCode uses and requires exactly the same class, so
		 * a subclass instance never equals a plain InstanceInfo.
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final InstanceInfo other = (InstanceInfo) obj;
			if (flatViewDefId != other.flatViewDefId)
				return false;
			if (holderId != other.holderId)
				return false;
			if (instanceId != other.instanceId)
				return false;
			if (instanceVersion != other.instanceVersion)
				return false;
			return true;
		}
	}
	List<IFlatViewDef> getRegisteredFlatViewDefs();
	IFlatViewDef getByClass(Class flatViewClass) throws EFiles.EFileNotFound;
	public IFlatViewDef getById(long viewDefId) throws EFiles.EFileNotFound;
	long getFlatViewDefId(Class flatViewClass) throws EFiles.EFileNotFound;

	/**
	 * The two overloads connect either a live instance or its raw ids and version, which match the
	 * InstanceInfo fields.
	 */
	void connectInstance(long holderId, IFlatViewInstance instance);

	void connectInstance(long holderId, long instanceId, long viewDefId, int instanceVersion);

	/**
	 * 
	 * @param holderId
	 * @return May contain info for different defs.
	 */
	List<InstanceInfo> getConnectedInstances(long holderId);

	void disconnectInstance(long holderId, long instanceId);

	void disconnectInstance(long instanceId);

	void associateInstance(long id, long instanceId);
	void associateInstance(long id, long instanceId, boolean deferredSync);

	void flushPendingAssociations();

	/**
	 * 
	 * @param instanceId
	 * @return may contain info for different holders
	 */
	List<InstanceInfo> getAssociatedInstances(long instanceId);

	boolean isAssociated(long holderId, long instanceId);

	void deassociateInstance(long id, long instanceId);

	void deassociateInstance(long instanceId);
}
