/*
 * Computes outline statistics. The constructor registers a fixed set of named aggregate kinds,
 * callers install the ones they want, feed every outline row through all installed ones, and then
 * call toSOAPResult for the results. Each kind reads the row's fields at the shared OlMeta indices
 * to decide whether the row counts and under which key, and it supplies the AggrDef that folds the
 * values. The Aggregates instance holds the per-key results. Every kind skips rows whose
 * can-be-assigned field is not 1.
 */
package com.beldevex.server.plugins.kernel.outline;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OlAggregates {

	/**
	 * meta is set at registration, while olAggrName and the aggregate instance are set only by
	 * installOlAggregate, so feed and toSOAPResult depend on installation having run first.
	 */
	public static abstract class OlAggregate{
		protected OlMeta meta;
		String olAggrName;

		public abstract OlAggregateKeys.OlEntryKey getEntryKey(OlRow row, int level);

		/**
		 * Defaults to null, which the counting definitions ignore.
		 */
		public Object getFeedValue(OlRow row) {
			return null;
		}
		
		private Aggregates.AggrInstance m_aggrInst;
		
		public abstract Aggregates.AggrDef getAggrDef();

		public Aggregates.AggrInstance getAggrInstance() {
			return m_aggrInst;
		}

		public void setAggrInstance(Aggregates.AggrInstance aggrInst) {
			m_aggrInst = aggrInst;
		}

		// Only rows that can be assigned are aggregated
		public void feed(OlRow row, int level) {
			// Compared with equals against the Integer 1, so a value of another type, such as Long
			// 1, does not match and the row is skipped.
			if(!row.m_fields[meta.idx_can_be_assigned].equals(1))
				return;
			
			OlAggregateKeys.OlEntryKey ek = getEntryKey(row, level);
			if(null != ek)
				m_aggrInst.feed(ek, getFeedValue(row));
		}
		
	}
	
	public static class OlAggregate_ALL_USER_OVERDUE extends OlAggregate {

		@Override
		public Aggregates.AggrDef getAggrDef() {
			return new Aggregates.AggrDefCount();
		}

		@Override
		public OlAggregateKeys.OlEntryKey getEntryKey(OlRow row, int level) {
			Object[] fields = row.m_fields;
			Long dueDatetime = (Long) fields[meta.idx_due_datetime];
			// A row counts as overdue when it has a due time earlier than the clock at feed time
			// and its status is not CLOSED; such rows are counted per assignee.
			if(null != dueDatetime && dueDatetime < System.currentTimeMillis() && !FTFile.State.CLOSED.equals(FTFile.State.fromDbValue(fields[meta.idx_status])) ){
				return new  OlAggregateKeys.OlEKUser((Long)row.m_fields[meta.idx_assignee]);
			}
			return null;
		}
	}

	public static class OlAggregate_ALL_HOURS_USER_STATUS extends OlAggregate {

		@Override
		public Object getFeedValue(OlRow row) {
			// The estimate is the value summed per key.
			return row.m_fields[meta.idx_est];
		}
		
		@Override
		public Aggregates.AggrDef getAggrDef() {
			return new Aggregates.AggrDefIntegerSum();
		}

		@Override
		public OlAggregateKeys.OlEntryKey getEntryKey(OlRow row, int level) {
			Object[] fields = row.m_fields;
			Object field = fields[meta.idx_est];
			// Rows with no estimate or a zero estimate get no key, so they are left out; estimates
			// 3 and 5 for the same assignee and status sum to 8.
			if( null != field && 0 != (Integer)field ){
				return new  OlAggregateKeys.OlEKUserStatus((Long)row.m_fields[meta.idx_assignee], fields[meta.idx_status]);
			}
			return null;
		}
	}

	public static class OlAggregate_TL_USER_STATUS extends OlAggregate {

		@Override
		public Aggregates.AggrDef getAggrDef() {
			return new Aggregates.AggrDefCount();
		}

		@Override
		public OlAggregateKeys.OlEntryKey getEntryKey(OlRow row, int level) {
			Object[] fields = row.m_fields;
			// Counts only topmost tasks, per assignee and status.
			if(Utils.equals(1, fields[meta.idx_is_topmost_task])){
				return new  OlAggregateKeys.OlEKUserStatus((Long)row.m_fields[meta.idx_assignee], row.m_fields[meta.idx_status]);
			}
			return null;
		}
	}

	public static class OlAggregate_TL_TYPE_STATUS extends OlAggregate {

		@Override
		public Aggregates.AggrDef getAggrDef() {
			return new Aggregates.AggrDefCount();
		}

		@Override
		public OlAggregateKeys.OlEntryKey getEntryKey(OlRow row, int level) {
			Object[] fields = row.m_fields;
			// Counts topmost tasks per status and issue subtype, without regard to the assignee.
			if(Utils.equals(1, fields[meta.idx_is_topmost_task])){
				return new  OlAggregateKeys.OlEKStatusType(row.m_fields[meta.idx_status], row.m_fields[meta.idx_issue_subtype_id]);
			}
			return null;
		}
	}

	public static class OlAggregate_ALL_USER_STATUS extends OlAggregate{

		@Override
		public Aggregates.AggrDef getAggrDef() {
			return new Aggregates.AggrDefCount();
		}

		@Override
		public OlAggregateKeys.OlEntryKey getEntryKey(OlRow row, int level) {
			// Counts every assignable row per assignee and status; two open rows for user 7 and
			// one closed row for user 9 give entries of 2 and 1.
			return new  OlAggregateKeys.OlEKUserStatus((Long)row.m_fields[meta.idx_assignee], row.m_fields[meta.idx_status]);
		}

	}
	
	Map<String, OlAggregate> m_availableOlAggregates = new HashMap<String, OlAggregate>();
	Set<OlAggregate> m_installedOlAggregates = new HashSet<OlAggregate>();
	Aggregates m_aggrs = new Aggregates();

	/**
	 * Registers the kind under its name and gives it the index layout it reads rows with;
	 * installation happens separately.
	 */
	protected void instantiateAvailableOlAggregate(String olAggrName, OlAggregate olAggr, OlMeta meta){
		olAggr.meta = meta;
		m_availableOlAggregates.put(olAggrName, olAggr);
	}
	
	public OlAggregates(OlMeta meta) {
		instantiateAvailableOlAggregate("TL_USER_STATUS", new OlAggregate_TL_USER_STATUS(), meta);
		instantiateAvailableOlAggregate("TL_TYPE_STATUS", new OlAggregate_TL_TYPE_STATUS(), meta);
		instantiateAvailableOlAggregate("ALL_USER_STATUS", new OlAggregate_ALL_USER_STATUS(), meta);
		instantiateAvailableOlAggregate("ALL_USER_OVERDUE", new OlAggregate_ALL_USER_OVERDUE(), meta);
		instantiateAvailableOlAggregate("ALL_HOURS_USER_STATUS", new OlAggregate_ALL_HOURS_USER_STATUS(), meta);
	}
	
	/**
	 * The registered object itself is installed, so installing a name again gives it a new, empty
	 * instance and restarts its results, while the set still holds it once.
	 */
	public void installOlAggregate(String alAggrName){
		OlAggregate olAggr = m_availableOlAggregates.get(alAggrName);
		if(null == olAggr){
			throw new IllegalArgumentException("Wrong aggregate name: "+alAggrName);
		}
		
		olAggr.setAggrInstance(m_aggrs.installAggregate(alAggrName, olAggr.getAggrDef()));
		olAggr.olAggrName = alAggrName;
		
		m_installedOlAggregates.add(olAggr);
	}
	
	public void feed(OlRow row, int level){
		// Each installed aggregate sees each row once; the set gives no fixed order, which does
		// not change the per-key results.
		for(OlAggregate aggr: m_installedOlAggregates)
			aggr.feed(row, level);
	}

	/**
	 * Returns aggregate name mapped to a map whose "rows" entry lists one map per key, holding the
	 * key's fields plus "value", for example "ALL_USER_STATUS" with rows of user_id, user_name,
	 * the state field and value 2.
	 */
	Object toSOAPResult() {
		Map resAggrs = new HashMap();
		for(OlAggregate olAggr: m_installedOlAggregates){
			Aggregates.AggrInstance aggrInst = olAggr.getAggrInstance();
			List rows = new ArrayList();
			
			for(Map.Entry entry: aggrInst.getEntries().entrySet()){
				Map row = new HashMap();
				OlAggregateKeys.OlEntryKey ek = (OlAggregateKeys.OlEntryKey) entry.getKey();
				row.putAll(ek.getEntryFields());
				row.put("value", entry.getValue());
				rows.add(row);
			}

			Map resAggr = new HashMap();
			resAggr.put("rows", rows);
			
			resAggrs.put(olAggr.olAggrName, resAggr);
		}
		return resAggrs;
	}

}
