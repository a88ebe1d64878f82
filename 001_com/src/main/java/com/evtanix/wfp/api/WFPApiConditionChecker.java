/*
 * Evaluates workflow conditions against a file's stored data. checkConditions builds one checker
 * per condition through instantiateChecker and requires all of them to pass, stopping at the first
 * failure; an empty list passes. Each concrete checker reads one field of the file through
 * DBChecker.getField and tests it for null, non-null, or equality with a configured value.
 */
package com.evtanix.wfp.api;

import com.evtanix.wfp.intf.WFPCondition;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.List;

public abstract class WFPApiConditionChecker {
	protected final WFPCondition m_con;
	
	public abstract boolean check(IFileApi.IGeneral gen, Long fileId);
	
	public WFPApiConditionChecker(WFPCondition con) {
		m_con = con;
	}
	
	public static boolean checkConditions(List<WFPCondition> cons, IFileApi.IGeneral gen, Long fileId) {
		for (WFPCondition con: cons){
			WFPApiConditionChecker checker = instantiateChecker(con);
			if (!checker.check(gen, fileId))
				return false;
		}
		return true;
	}

	/**
	 * Dispatches on the condition's runtime type. Any other type, or null, goes to
	 * TFUtils.assertNotNull with a null value and a message naming the class, and otherwise falls
	 * through to return null.
	 */
	public static WFPApiConditionChecker instantiateChecker(WFPCondition cond) {
		if (cond instanceof WFPCondition.Field.NotNull)
			return new NotNull(cond);
		else if (cond instanceof WFPCondition.Field.Null)
			return new Null(cond);
		else if (cond instanceof WFPCondition.Field.Equals)
			return new Equals(cond);
		else
			TFUtils.assertNotNull(null, "Unknown condition " + (cond != null ? cond.getClass() : null));
		return null;
	}
	
	private static abstract class DBChecker extends WFPApiConditionChecker {
		/**
		 * Resolves the condition's filetype and field name through the meta API to find the table
		 * that holds the field. It then reads that column for the given file.
		 */
		Object getField(Long fileId) {
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			IFileApi.IMeta meta = ApiStack.getInterface(IFileApi.IMeta.class);
			WFPCondition.Field field = (WFPCondition.Field) m_con;
			IFiletype ft = meta.getFiletype(field.getFieldRef().getFiletypeName());
			IFiletype.ITable fieldTable = ft.getFieldTable(ft.getField(field.getFieldRef().getFieldName()));
			return gen.getTableField(fileId, fieldTable.getName(), field.getFieldRef().getFieldName());
		}

		public DBChecker(WFPCondition con) {
			super(con);
		}
		
	}
	
	private static class NotNull extends DBChecker {
		public NotNull(WFPCondition con) {
			super(con);
		}
		@Override
		public boolean check(IFileApi.IGeneral gen, Long fileId) {
			return null != getField(fileId);
		}
		
	}

	private static class Null extends DBChecker {
		public Null(WFPCondition con) {
			super(con);
		}
		@Override
		public boolean check(IFileApi.IGeneral gen, Long fileId) {
			return null == getField(fileId);
		}
		
	}

	private static class Equals extends DBChecker {
		public Equals(WFPCondition con) {
			super(con);
		}
		@Override
		public boolean check(IFileApi.IGeneral gen, Long fileId) {
			WFPCondition.Field.Equals eq = (WFPCondition.Field.Equals) m_con;
			Object field = getField(fileId);
			// Converts the stored value to its string form so it can be compared with the
			// configured value. A null field is passed on as null.
			if (null != field)
				field = field.toString();
			return TFUtils.equals(eq.getValue(), field);
		}
		
	}
	
}
