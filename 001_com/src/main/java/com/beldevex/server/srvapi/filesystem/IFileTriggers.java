/*
 * Declares a registry of file triggers for three points: before processing, before flush and after
 * flush. Each registration carries a location and a filetype filter, and fireTriggers receives the
 * filetype, location and file data. The filters here match every type, types holding every bit of
 * a mask, or types named in a set.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.srvapi.IModeAny;

import java.util.HashSet;
import java.util.Set;

public interface IFileTriggers extends IModeAny {
	
	public enum Loc { PRE_PROCESSING, PRE_FLUSH, POST_FLUSH	};
	
	public interface IFTFilter {
		boolean matches(IFiletype filetype);
	}

	public static class FTFilterIncludeAll implements IFTFilter {
		@Override
		public boolean matches(IFiletype ft) {
			return true;
		}		
	};

	public static class FTFilterByFlag implements IFTFilter {
		private final long m_flags;

		public FTFilterByFlag(long flags) {
			m_flags = flags;
		}
		
		@Override
		public boolean matches(IFiletype ft) {
			// Every bit of the mask must also be set in the filetype flags. For example, mask
			// 0x0600 against flags 0x0E00 gives 0x0600 and matches, while against 0x0400 it gives
			// 0x0400 and fails; a mask of 0 matches every type.
			return (m_flags & ft.getFlags()) == m_flags;
		}		
	};

	public static class FTFilterByTypes implements IFTFilter {
		Set<String> m_types = new HashSet<String>();
		
		public FTFilterByTypes(String fileType) {
			add(fileType);
		}

		public FTFilterByTypes(Class fileType) {
			add(fileType);
		}

		public FTFilterByTypes add(String fileType) {
			m_types.add(fileType);
			return this;
		}
		
		public FTFilterByTypes add(Class fileType) {
			// Stores the fully qualified class name, so this entry matches only when getName
			// returns exactly that name.
			m_types.add(fileType.getName());
			return this;
		}
		
		@Override
		public boolean matches(IFiletype ft) {
			return m_types.contains(ft.getName());
		}		
	};

	
	
	public interface IFileTrigger {
		void fire(Loc loc, IFileData fileData, boolean newData) ;
		Loc getLoc() ;
		IFTFilter getFilter() ;
	}
	
	public static class FileTriggerEntry {
		public IFileTrigger m_trigger;
		public Loc m_loc;
		public IFTFilter m_filter; 
	}
	
	public void addTrigger(String module, IFileTrigger trigger, Loc loc, IFTFilter filter);

	public void addTrigger(IFileTrigger trigger);

	public void fireTriggers(IFiletype filetype, Loc loc, IFileData fileData, boolean newData);

	void removeTrigger(IFileTrigger trigger) ;
}
