package com.beldevex.server.srvapi.ac;

import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.IFiletype;

public class Err {
	/**
	 *insert permission problem: no permission to insert row into this type of collection
	 *
	 *1. {0} - collection (file type) name
	 *2. {1} - parent (file id)
	 */
	public static class ENoCollectionInsertPermission extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public ENoCollectionInsertPermission(IFiletype ft, long parentFileId) {
			// Arguments are {0} file type name and {1} parent file id. MessageFormat formats the
			// long with locale grouping, so 12345 prints as 12,345.
			super(java.text.MessageFormat.format(Messages.getString("Err.1"), ft.getName(), parentFileId)); //$NON-NLS-1$
		}
	}

	/**
	 *	update permission problem: update of collection's (parent) rows is denied
	 * 1. collection file type name
	 * 2. parent file id
	 */
	public static class ECollectionUpdateDenied extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public ECollectionUpdateDenied(IFiletype ft, long parentFileId) {
			super(java.text.MessageFormat.format(Messages.getString("Err.2"), ft.getName(), parentFileId)); //$NON-NLS-1$
		}
	}

	/**
	 * Takes the same arguments as ECollectionUpdateDenied but uses message key Err.4.
	 */
	public static class ENoCollectionUpdatePermission extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public ENoCollectionUpdatePermission(IFiletype ft, long parentFileId) {
			super(java.text.MessageFormat.format(Messages.getString("Err.4"), ft.getName(), parentFileId)); //$NON-NLS-1$
		}
	}

	/**
	 * update field permission problem: no permission to change field value
	 */
	public static class ENoFieldSetPermission extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public ENoFieldSetPermission(IFiletype ft, IField field, long fileId) {
			// Argument order is {0} field name, {1} file type name, {2} file id. In the collection
			// errors the file type name is {0} instead.
			super(java.text.MessageFormat.format(Messages.getString("Err.6"), field.getName(), ft.getName(), fileId)); //$NON-NLS-1$
		}
	}

	/**
	 * Takes the same three arguments as ENoFieldSetPermission but uses message key Err.7.
	 */
	public static class EFieldSetDenied extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public EFieldSetDenied(IFiletype ft, IField field, long fileId) {
			super(java.text.MessageFormat.format(Messages.getString("Err.7"), field.getName(), ft.getName(), fileId)); //$NON-NLS-1$
		}
	}
	/**
	 * file access problem: the access type is not granted on the file
	 * {0} - file type name, {1} - file id, {2} - access type
	 */
	public static class ENoFileAccess extends EAccessError{
		private static final long serialVersionUID = 1L;

		public ENoFileAccess(long fileId, IFiletype ft, Consts.AccessType at) {
			super(java.text.MessageFormat.format(Messages.getString("Err.3"), ft.getName(), fileId, at)); //$NON-NLS-1$
		}
	}

	/**
	 * field access problem: the access type is not granted on the field of the file
	 * {0} - field name, {1} - file type name, {2} - file id, {3} - access type
	 */
	public static class ENoFieldAccess extends EAccessError{
		private static final long serialVersionUID = 1L;

		public ENoFieldAccess(long fileId, IFiletype ft, Long fieldId, Consts.AccessType at) {
			super(java.text.MessageFormat.format(Messages.getString("Err.5"), ft.getField(fieldId.longValue()).getName(), ft.getName(), fileId, at)); //$NON-NLS-1$
		}
	}

	/**
	 * custom field access problem: the access type is not granted on the custom field
	 * {0} - custom field name, {1} - file type name, {2} - parent file id, {3} - access type
	 */
	public static class ENoCustomFieldAccess extends EAccessError{
		private static final long serialVersionUID = 1L;

		public ENoCustomFieldAccess(Long parentId, IFiletype ft, String customFieldName, Consts.AccessType at) {
			super(java.text.MessageFormat.format(Messages.getString("Err.8"), customFieldName, ft.getName(), parentId, at)); //$NON-NLS-1$
		}
	}
}
