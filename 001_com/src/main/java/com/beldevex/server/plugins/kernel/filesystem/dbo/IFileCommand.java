/*
 * Defines the steps that make up a file-definition object's history, each able either to run for
 * the first time or to be replayed so that ids produced in an earlier run are known again.
 * ExDBOAFiletypes calls actualize on steps already recorded and run on new ones, passing itself
 * for the file operations. Ids flow between steps through IId and IIdSetter: a step that creates a
 * file stores its id through a setter that later steps read as an IId.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.utils.ApiAlgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IFileCommand {
	public static interface IId {
		long getId();
	}

	public static interface IIdSetter {
		void setId(long id);
	}

	/**
	 * Replays an already-applied step without writing, only recovering any id it produced.
	 */
	abstract public void actualize(ExDBOAFiletypes actualizer);

	/**
	 * Applies the step to the database.
	 */
	abstract public void run(ExDBOAFiletypes actualizer);

	public void init(Object value);

	/**
	 * Creates a file under a parent resolved at run time, storing the new or found id through
	 * m_file when one is given.
	 */
	public static class AddFile implements IFileCommand {
		IId m_parent;
		Class m_type;
		Map<String, Object> m_fields;
		protected IIdSetter m_file;
		/**
		 * Names of fields whose values are IId objects, replaced by the resolved long id just
		 * before creation.
		 */
		List<String> m_idFields = new ArrayList<String>();

		public AddFile(IId parent, IIdSetter dboFile, Class type, Map<String, Object> fields) {
			ApiAlgs.assertNotNull(parent, type.getSimpleName());
			m_parent = parent;
			m_type = type;
			// The field map is copied, so the run step's changes do not reach the caller's map.
			m_fields = new HashMap<String, Object>(fields);
			m_file = dboFile;
		}

		public AddFile(final long id, IIdSetter dboFile, Class type, Map<String, Object> fields) {
			this(new IId() {
				public long getId() {
					return id;
				}
			}, dboFile, type, fields);
		}

		public void addIdField(String fname) {
			m_idFields.add(fname);
		}

		/**
		 * When no key is given, the setter object's class name becomes the key, which keeps the
		 * key stable between run and replay.
		 */
		void calcKeyField() {
			String keyName = FTFile.f_fkey.getName();
			if (null != m_fields && null != m_file && !m_fields.containsKey(keyName)) {
				m_fields.put(keyName, m_file.getClass().getName());
			}
		}

		/**
		 * Looks up the id by key instead of creating, so later steps get the same id as in the
		 * original run.
		 */
		public void actualize(ExDBOAFiletypes actualizer) {
			if (null != m_file) {
				calcKeyField();
				init(actualizer.getIdByKey(m_parent.getId(),
						m_type, (String) m_fields.get(TFileKey.key.getName())));
			}
		}

		public void run(ExDBOAFiletypes actualizer) {
			calcKeyField();
			// Ids are resolved here rather than in the constructor, because the referenced files
			// may be created by earlier steps in the same pass.
			for (String fname : m_idFields) {
				m_fields.put(fname, (((IId) m_fields.get(fname)).getId()));
			}
			long parentId = m_parent.getId();
			long id = actualizer.createFile(parentId, m_type, m_fields);
			if (null != m_file) {
				init(Long.valueOf(id));
			}
			// The parent's cached file data is invalidated after creation.
			SrvApiAlgs.getIFDFactory().ivalidateCache(parentId);

		}

		public void init(Object id) {
			m_file.setId((Long) id);
		}
	}

	/**
	 * Differs from AddFile only in creating through the general file API, with no cache
	 * invalidation afterwards.
	 */
	public static class AddFileInRunning extends AddFile {

		public AddFileInRunning(long id, IIdSetter dboFile, Class type, Map<String, Object> fields) {
			super(id, dboFile, type, fields);
		}

		@Override
		public void run(ExDBOAFiletypes actualizer) {
			calcKeyField();
			for (String fname : m_idFields) {
				m_fields.put(fname, (((IId) m_fields.get(fname)).getId()));
			}
			long id = actualizer.createFileInRunningMode(m_parent.getId(), m_type, m_fields);
			if (null != m_file) {
				init(Long.valueOf(id));
			}
		}

	}

	public static class UpdateFile implements IFileCommand {
		IId m_id;
		Map<String, Object> m_fields;

		public UpdateFile(IId id, Map<String, Object> fields) {
			m_id = id;
			m_fields = fields;
		}

		/**
		 * An update produces no id, so replaying it does nothing.
		 */
		public void actualize(ExDBOAFiletypes actualizer) {
		}

		public void init(Object value) {
		}

		public void run(ExDBOAFiletypes actualizer) {
			actualizer.updateFile(m_id.getId(), m_fields);
		}
	}

	/**
	 * Applies updates through the general file API, skipping files not last modified by the
	 * system.
	 */
	public static class UpdateFileInRunning extends UpdateFile {
		
		public UpdateFileInRunning(IId id, Map<String, Object> fields) {
			super(id, fields);
		}

		public UpdateFileInRunning(final long id, Map<String, Object> fields) {
			super(new IId() {
				public long getId() {
					return id;
				}
			}, fields);
		}
		
		@Override
		public void actualize(ExDBOAFiletypes actualizer) {
			
		}

		@Override
		public void run(ExDBOAFiletypes actualizer) {
			actualizer.updateFileInRunning(m_id.getId(), m_fields);
		}
		
	}

	/**
	 * Soft-deletes a file through dropFile; replay and init have nothing to restore.
	 */
	public static class DeactivateFile implements IFileCommand {
		IId m_id;

		public DeactivateFile(IId id) {
			m_id = id;
		}

		public void actualize(ExDBOAFiletypes actualizer) {
			init(m_id);
		}

		public void run(ExDBOAFiletypes actualizer) {
			long id = m_id.getId();
			actualizer.dropFile(id);
			init(m_id);
		}

		public void init(Object value) {
		}
	}
}
