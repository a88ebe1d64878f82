/*
 * Describes a spent-time record type with minutes, a date, a user reference, an optional start/end
 * interval within a day, and a hidden active flag. The constructor registers the default table,
 * the type-level access list and per-column access, while BL reads records back by id or by user
 * and date range. The triggers act on writes in two stages. At PRE_PROCESSING they rewrite the
 * date, validate the interval and fill in a missing user. At PRE_FLUSH they mirror the file's
 * active flag into f_spent_is_active and push minute deltas to the parent through
 * TFileWorkflowBL.addSpent.
 */
package com.evtanix.tm;

import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ISmartTran;
import com.beldevex.db.dml.ResSet;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow.TFileWorkflowBL;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.FTFilterByTypes;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFTFilter;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.IFileTrigger;
import com.beldevex.server.srvapi.filesystem.IFileTriggers.Loc;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.util.Collection;

public class FTTMSpentTime extends DBOFiletype{

    /**
     * Empty marker class that serves as the table key for both getTable and setDefaultTable.
     */
    public static class Table{}
    
	public static FTF_INT f_spent_minutes = new FTF_INT("spent_minutes");
    public static FTF_INT f_spent_date = new FTF_INT("spent_date");
    public static FTF_FILETYPEREF f_spent_user_id = new FTF_FILETYPEREF("spent_user_id", FTUser.class);
    /**
     * Interval bounds are minute-of-day values; TrgCheckInterval caps each at 1439 and requires
     * end to be greater than start.
     */
    public static FTF_INT f_spent_interval_start = new FTF_INT("spent_interval_start");
    public static FTF_INT f_spent_interval_end = new FTF_INT("spent_interval_end");
    /**
     * Copy of FTFile.f_is_active written by TrgCopyIsActive; BL's active-record query filters on
     * this column.
     */
    public static FTF_INT f_spent_is_active = new FTF_INT("spent_is_active");
    
    static {
        // Minutes and date are marked as required, while the active copy is marked both write- and
        // read-denied.
        f_spent_minutes.setMustHaveValue(true);
		f_spent_date.setMustHaveValue(true);
	    f_spent_is_active.setIsWriteDenied(true);
	    f_spent_is_active.setIsReadDenied(true);
    }
    
	public static class BL extends BusinessLogic {
		@Override
		public Class getTable() {
			return Table.class;
		}
		
        /**
         * Returns id, user, date, minutes and interval bounds for rows whose id is in ids; the
         * whole collection is passed as the single value matched against FTFile.f_id.
         */
        public LongListResponse getRecsByIds(Collection<Long> ids){
            ResSet rs = select(new IName[]{FTFile.f_id, f_spent_user_id, f_spent_date, f_spent_minutes, f_spent_interval_start, f_spent_interval_end}, 
                    new IName[]{FTFile.f_id}, 
                    new Object[]{ids});
            return LongListResponse.createFromResSet(rs, null);
        }    
        
        /**
         * The filter needs active = 1, the given user and a date between from and to, so from and
         * to must use the same integer form as f_spent_date. Rows are ordered by date, then by
         * user.
         */
        public LongListResponse getActiveRecsByUserInterval(Long userId, int from, int to){
            
            ResSet rs = select(new IName[]{FTFile.f_id, f_spent_user_id, f_spent_date, f_spent_minutes, f_spent_interval_start, f_spent_interval_end}, 
                    new IName[]{f_spent_is_active, f_spent_user_id, f_spent_date}, 
                    new Object[]{1, userId, new ISmartTran.Between(from,to)}, 
                    new IName[]{f_spent_date, f_spent_user_id});
            return LongListResponse.createFromResSet(rs, null);
        }    
	}

	public FTTMSpentTime() {
		setDefaultTable(Table.class);
		
		// Connected users and Users may insert, and connected users may read. The file owner may
		// update, read, SET_ND and REDO_TREE, and Manager may update, SET_ND and REDO_TREE.
		acl().addAccess("item0", Long.valueOf(Groups.ConnectedUsers.id), AccessType.INSERT)
        		.addAccess("item1", FTFile.class, TFile.owner, AccessType.UPDATE)
        		.addAccess("item2", FTFile.class, TFile.owner, AccessType.READ)
        		.addAccess("item3", FTFile.class, TFile.owner, AccessType.SET_ND)
        		.addAccess("item4", FTFile.class, TFile.owner, AccessType.REDO_TREE)
        		.addAccess("item5", Long.valueOf(Groups.ConnectedUsers.id), AccessType.READ)
                .addAccess("item6", Long.valueOf(Groups.Manager.id), AccessType.UPDATE)
                .addAccess("item7", Long.valueOf(Groups.Manager.id), AccessType.SET_ND)
                .addAccess("item8", Long.valueOf(Groups.Manager.id), AccessType.REDO_TREE)
                .addAccess("item9", Long.valueOf(Groups.Users.id), AccessType.INSERT)
                .end();
		
		addColumn(f_spent_minutes)
		        .addAccess("item0", Long.valueOf(Groups.Everyone.id), AccessType.UPDATE)
                .addAccess("item1", Long.valueOf(Groups.Everyone.id), AccessType.READ)
		        .end();  
		addColumn(f_spent_date)
                .addAccess("item0", Long.valueOf(Groups.Everyone.id), AccessType.UPDATE)
                .addAccess("item1", Long.valueOf(Groups.Everyone.id), AccessType.READ)
                .end();  
		// The Manager UPDATE entry is added and then dropped by its key, which leaves only the
		// Everyone read and update entries on this column.
		addColumn(f_spent_user_id)
                .addAccess("item0", Long.valueOf(Groups.Manager.id), AccessType.UPDATE)
                .drop("item0")
                .addAccess("item1", Long.valueOf(Groups.Everyone.id), AccessType.READ)
                .addAccess("item2", Long.valueOf(Groups.Everyone.id), AccessType.UPDATE)
                .end();  
		// Registered with no access entries, which matches the read/write denial set in the static
		// block.
		addColumn(f_spent_is_active)
		        .end();  		
		addColumn(f_spent_interval_start)
                .addAccess("item0", Long.valueOf(Groups.Everyone.id), AccessType.UPDATE)
                .addAccess("item1", Long.valueOf(Groups.Everyone.id), AccessType.READ)
                .end();  
		addColumn(f_spent_interval_end)
                .addAccess("item0", Long.valueOf(Groups.Everyone.id), AccessType.UPDATE)
                .addAccess("item1", Long.valueOf(Groups.Everyone.id), AccessType.READ)
                .end();  
	}
	
    // Keeps the parent's total spent time in step with this record's minutes and active state.
    public static class TrgUpdateSpentTime implements IFileTrigger {
        /**
         * Only records that are active both before and after a write contribute their minute
         * change; activation adds the new minutes and deactivation removes the old ones.
         */
        @Override
        public void fire(final Loc loc, final IFileData data, boolean isInsert)
        {
            // Returns early unless minutes or the active flag changed, so edits to date, user or
            // interval never touch the parent total.
            boolean fieldsChanged = false;
            fieldsChanged |= data.wasChanged(f_spent_minutes);
            fieldsChanged |= data.wasChanged(FTFile.f_is_active);
            if (!fieldsChanged)
                return;
            
            // A missing old or new value counts as 0, so a record without previous minutes has
            // nothing to subtract.
            Integer prev_spent = (Integer)data.getOldFieldData(f_spent_minutes);
            if (null == prev_spent)
                prev_spent = 0;
            
            Integer new_spent = (Integer)data.getFieldData(f_spent_minutes);
            if (null == new_spent)
                new_spent = 0;
            
            Integer prev_is_active = TFUtils.asInteger(data.getOldFieldData(FTFile.f_is_active));
            if (null == prev_is_active)
                prev_is_active = 0;
            Integer new_is_active = TFUtils.asInteger(data.getFieldData(FTFile.f_is_active));
            if (null == new_is_active)
                new_is_active = 0;

            TFileWorkflowBL bl = new TFileWorkflowBL();
            // The parent id is used as given, with no null check in this method.
            Long parentId = data.getNotNullParentId();
            
            // For active to active with 30 then 45 minutes, 15 is added; for active to inactive
            // with 30 old minutes, -30 is added; for inactive to active with 45 new minutes, 45 is
            // added. Inactive to inactive adds nothing, and flag values other than 0 or 1 match no
            // branch.
            if (TFUtils.equals(prev_is_active, 1) && TFUtils.equals(new_is_active, 1)) {
                bl.addSpent(parentId, new_spent-prev_spent);
            }
            
            if (TFUtils.equals(prev_is_active, 1) && TFUtils.equals(new_is_active, 0)) {
                bl.addSpent(parentId, -prev_spent);
            }

            if (TFUtils.equals(prev_is_active, 0) && TFUtils.equals(new_is_active, 1)) {
                bl.addSpent(parentId, new_spent);
            }
        }
        @Override
        public Loc getLoc() {
            // Runs at PRE_FLUSH alongside TrgCopyIsActive, after the PRE_PROCESSING checks.
            return IFileTriggers.Loc.PRE_FLUSH;
        }

        @Override
        public IFTFilter getFilter() {
            return new FTFilterByTypes(FTTMSpentTime.class);
        }
    }

    /**
     * Runs only when the date changed; it replaces the stored value with the Integer that
     * YMD.crackObject returns for it.
     */
    public static class TrgCheckSpentDate implements IFileTrigger {
        @Override
        public void fire(final Loc loc, final IFileData data, boolean isInsert)
        {
            if (!data.wasChanged(f_spent_date))
                return;
            
            Object sd = data.getFieldData(f_spent_date);
            
            Integer isd = YMD.crackObject(sd);
            // When crackObject gives null, the date stays exactly as the caller supplied it.
            if (null == isd)
                return;
            
            data.setFieldData(f_spent_date, isd);
        }
        @Override
        public Loc getLoc() {
            return IFileTriggers.Loc.PRE_PROCESSING;
        }
        @Override
        public IFTFilter getFilter() {
            return new FTFilterByTypes(FTTMSpentTime.class);
        }
    }
 
    /**
     * Unchecked exception thrown by TrgCheckInterval to reject a write whose interval fails
     * validation.
     */
    public static class EWrongInterval extends RuntimeException{
        public EWrongInterval(String message){
            super(message);
        }
    }
	
    public static class TrgCheckInterval implements IFileTrigger {
        @Override
        public void fire(final Loc loc, final IFileData data, boolean isInsert)
        {
            // The checks run when either bound changed in this write.
            if (!data.wasChanged(f_spent_interval_start) && !data.wasChanged(f_spent_interval_end))
                return;
            Integer start = (Integer) data.getFieldData(f_spent_interval_start);
            Integer end = (Integer) data.getFieldData(f_spent_interval_end);
            // 60*24 - 1 = 1439, the last minute of a day counted from 0.
            int maxMinuteValue = 60*24 - 1;
            // Exactly one bound null throws, but both null passes, so the interval itself is
            // optional.
            if ((null==start) ^ (null==end))
                throw new EWrongInterval("Both \"start\" and \"end\" values must be specified");
            if (null!=start && start>maxMinuteValue)
                throw new EWrongInterval("\"start\" value more than " + maxMinuteValue);
            if (null!=end && end>maxMinuteValue)
                throw new EWrongInterval("\"end\" value more than " + maxMinuteValue);
            // With start 600, an end of 600 throws while an end of 660 passes; negative values are
            // not checked here.
            if (null!=start && null!=end && end<=start)
                throw new EWrongInterval("\"end\" value must be more than \"start\" value");
        }
        @Override
       public Loc getLoc() {
            return IFileTriggers.Loc.PRE_PROCESSING;
        }
        @Override
        public IFTFilter getFilter() {
            return new FTFilterByTypes(FTTMSpentTime.class);
        }
    }

    
    /**
     * Runs on every write without a changed-field check, and only fills the user with the current
     * user's id when the value is null.
     */
    public static class TrgCheckSpentUser implements IFileTrigger {
        @Override
        public void fire(final Loc loc, final IFileData data, boolean isInsert)
        {
            FTF_FIELD f = f_spent_user_id;
            Object val = data.getFieldData(f);
            if (null!=val) 
                return;
            val = ICurrentUser.Helper.getCurrentUserID();
            data.setFieldData(f, val);
        }
        @Override
        public Loc getLoc() {
            return IFileTriggers.Loc.PRE_PROCESSING;
        }
        @Override
        public IFTFilter getFilter() {
            return new FTFilterByTypes(FTTMSpentTime.class);
        }
    }   

    
    /**
     * Copies FTFile.f_is_active into the hidden column whenever the file's flag changed, so
     * getActiveRecsByUserInterval sees the current state.
     */
    public static class TrgCopyIsActive implements IFileTrigger {
        @Override
        public void fire(final Loc loc, final IFileData data, boolean isInsert)
        {
            if (!data.wasChanged(FTFile.f_is_active)) 
                return;
            data.setFieldData(f_spent_is_active, data.getFieldData(FTFile.f_is_active));
        }
        @Override
        public Loc getLoc() {
            // Shares PRE_FLUSH with TrgUpdateSpentTime, which reads FTFile.f_is_active directly
            // rather than this copy.
            return IFileTriggers.Loc.PRE_FLUSH;
        }
        @Override
        public IFTFilter getFilter() {
            return new FTFilterByTypes(FTTMSpentTime.class);
        }
    } 

}
