package com.evtanix.wfp;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ResSet;
import com.beldevex.dbo.DBOTableDef;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.ITime;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TMyIssuesEntries extends DBOTableDef{



	public static final TableDef.FieldDef issue_id = 			IIdDef.Helper.getFieldDef("mie_issue_id");
	public static final TableDef.FieldDef user_id = 				IIdDef.Helper.getFieldDef("mie_user_id");
	public static final TableDef.FieldDef box = 					TableDef.FieldDef.createScalarField("mie_box", 			TableDef.FieldDef.ColumnType.INT, true);
	public static final TableDef.FieldDef mie_bold = 				TableDef.FieldDef.createScalarField("mie_bold",			TableDef.FieldDef.ColumnType.INT, true);
	public static final TableDef.FieldDef mie_ord = 				TableDef.FieldDef.createScalarField("mie_ord",			TableDef.FieldDef.ColumnType.INT, true, Integer.valueOf(0));
	public static final TableDef.FieldDef mie_datetime =			TableDef.FieldDef.createScalarField("mie_datetime",  	TableDef.FieldDef.ColumnType.LONG, false);
	public static final TableDef.FieldDef mie_unread = 			TableDef.FieldDef.createScalarField("mie_unread",  		TableDef.FieldDef.ColumnType.INT, false);
	
	public static class PrevMIE extends ArrayList<MIE>{
		private static final long serialVersionUID = 1L;
		public PrevMIE(List<MIE> prev) {
			super(prev);
		}
	}
	
	static public class MIE{
		private Long issueId;
		private Long usrId;
		private Integer box;
		private Integer mieBold;
		private Integer mieOrd;
		private Long mieDatetime;
		private Integer mieUnread;
		public void setIssueId(Long issueId) {
			this.issueId = issueId;
		}
		public Long getIssueId() {
			return issueId;
		}
		public void setUsrId(Long usrId) {
			this.usrId = usrId;
		}
		public Long getUsrId() {
			return usrId;
		}
		public void setBox(Integer box) {
			this.box = box;
		}
		public Integer getBox() {
			return box;
		}
		public void setMieBold(Integer mie_bold) {
			this.mieBold = mie_bold;
		}
		public Integer getMieBold() {
			return mieBold;
		}
		public void setMieOrd(Integer mie_ord) {
			this.mieOrd = mie_ord;
		}

		public Integer getMieOrd() {
			return mieOrd;
		}
		
		public Long getMieDatetime() {
			return mieDatetime;
		}
		public void setMieDatetime(Long mieDatetime) {
			this.mieDatetime = mieDatetime;
		}
		public Integer getMieUnread() {
			return mieUnread;
		}
		public void setMieUnread(Integer mieUnread) {
			this.mieUnread = mieUnread;
		}
	}
	
    public TMyIssuesEntries() {
    	addField(1,issue_id);
    	addField(2,user_id);
		addField(3,box);
		addField(4,mie_bold);
		addIndex(5, "userid_idx",  new String[]{user_id.getName()}, false, true);
		addField(6,mie_ord);
		addField(7,mie_datetime);
		addField(8,mie_unread);
	}
    
    static public class BL extends BusinessLogic{
		
    	@Override
		public Class getTable() {
			return TMyIssuesEntries.class;
		}
		
    	
    	protected List<MIE> resToRecs(ResSet rs) {
    		List<MIE> recs = new ArrayList<MIE>();
    		while(rs.next()){
    			MIE rec = new MIE();
    			int idx = 1;
    			rec.setIssueId((Long) rs.getObject(idx++));
    			rec.setUsrId((Long) rs.getObject(idx++));
    			rec.setBox((Integer) rs.getObject(idx++));
    			rec.setMieBold((Integer) rs.getObject(idx++));
    			rec.setMieOrd((Integer) rs.getObject(idx++));
    			rec.setMieDatetime((Long) rs.getObject(idx++));
    			rec.setMieUnread((Integer) rs.getObject(idx++));
    			recs.add(rec);
    		}
    		return recs;
    	}
    	
    	protected List<MIE> selectRecs(IName[] whereNames, Object[] whereVals) {
    		return resToRecs(select(new IName[]{
    														issue_id, user_id, box, mie_bold, mie_ord, 
    														mie_datetime, mie_unread
    				},
				whereNames, whereVals));
		}


		protected MIE select(IName[] whereNames, Object[] whereVals) {
			List<MIE> recs = selectRecs(whereNames, whereVals);
			return recs.size() > 0 ? recs.get(0) : null;
		}
		
		@Deprecated
    	public void clearRecords(Long issueId) {
    		delete(new IName[]{issue_id},
        			new Object[]{issueId}
        		);
    	}
    	
    	public PrevMIE removeRecords(Long issueId) {
    		PrevMIE res = new PrevMIE(selectRecs(
        			new IName[]{issue_id},
        			new Object[]{issueId}
    			));
    		delete(new IName[]{issue_id},
    		        			new Object[]{issueId}
    		        		);
    		return res;
    	}

		public MIE selectByIssueId(Long issueId) {
			return select(
				new IName[]{issue_id},
	   			new Object[]{issueId}
			);
		}

		public List<MIE> selectByIssueIds(List<Long> issueIds) {
			return selectRecs(
				new IName[]{issue_id},
	   			new Object[]{issueIds}
			);
		}
		
    	public MIE selectByIssueUserId(Long issueId, Long userId){
    		return select(
    				new IName[]{issue_id, user_id},
    				new Object[]{issueId, userId}
    				);
    	}
		
		public void nullUnread(long issueId, long userId){
			update(new IName[]{mie_unread},
					new Object[]{null},
					new IName[]{issue_id,user_id},
					new Object[]{issueId,userId}
				);
		}
    	
		public void updateUnread(long issueId, long userId, int value){
			value = (value == 0) ? 0: 1;
			update(
				new IName[]{mie_unread},
				new Object[]{value},
				new IName[]{issue_id,user_id},
				new Object[]{issueId,userId}
			);
		}
		
		@Deprecated
		public void clearDatetime(long issueId, long userId){
			update(new IName[]{mie_datetime},
					new Object[]{null},
					new IName[]{issue_id,user_id},
					new Object[]{issueId,userId}
				);
		}
		
		@Deprecated
		public void insertRecord(Long issueId, Long userId, int aBox, int aBold, int aOrd){
    		insert(new IName[]{issue_id, user_id, box, mie_bold, mie_ord},
        	    		new Object[]{issueId, userId, aBox, aBold, aOrd}
        	);	
    	}
		
		public void insertRecordEx(PrevMIE prevMIE, long created, long currentUserID, Long issueId, Long userId, int aBox, int aBold, int aOrd){
			Integer unread = 1;
			Long aDatetime = null;
			// for the current user, keep unread flag and datetime of the previous entry in the same box
			if(TFUtils.equals(Long.valueOf(currentUserID), userId)){
				for (MIE mie : prevMIE){
					if(Arrays.equals(new Object[]{mie.getUsrId(), mie.getBox(), mie.getIssueId()}, new Object[]{userId, aBox, issueId})){
						unread = mie.getMieUnread();
						if(null==unread) unread = 0;
						aDatetime = mie.getMieDatetime();
						if(null==aDatetime) aDatetime=created;
						break;
					}
				}
			}
			ITime t = ApiStack.getInterface(ITime.class);
        	if(null==aDatetime) aDatetime = t.currentTimeMillis();
    		insert(new IName[]{
    				issue_id, user_id, box, mie_bold, mie_ord, 
    				mie_datetime, mie_unread
    				},
        	    		new Object[]{
    						issueId, userId, aBox, aBold, aOrd,
    						aDatetime, unread}
        	);	
    	}
		
		@Deprecated
		public void insertRecord(PrevMIE prevMIE, long currentUserID, Long issueId, Long userId, int aBox, int aBold, int aOrd){
			int unread = 1;
			Long aDatetime = null;
			if(TFUtils.equals(Long.valueOf(currentUserID), userId)){
				for (MIE mie : prevMIE){
					if(Arrays.equals(new Object[]{mie.getUsrId(), mie.getBox(), mie.getIssueId()}, new Object[]{userId, aBox, issueId})){
						unread = mie.getMieUnread();
						aDatetime = mie.getMieDatetime();
						break;
					}
				}
			}
			ITime t = ApiStack.getInterface(ITime.class);
        	if(null==aDatetime) aDatetime = t.currentTimeMillis();
    		insert(new IName[]{
    				issue_id, user_id, box, mie_bold, mie_ord, 
    				mie_datetime, mie_unread
    				},
        	    		new Object[]{
    						issueId, userId, aBox, aBold, aOrd,
    						aDatetime, unread}
        	);	
    	}
    }
    
}
