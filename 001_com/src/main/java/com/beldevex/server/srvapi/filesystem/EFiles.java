/*
 * Defines the exceptions the filesystem layer throws, each a static nested class that builds its
 * whole message in its constructor. The text comes either from a literal MessageFormat pattern or
 * from a pattern fetched by key through Messages.getString, filled with names read from IFiletype,
 * IName or plain arguments. Lookup failures for files, filetypes, collection headers, fields,
 * classifier records, referenced files and client ids extend EDbObjectNotFound, so one catch of
 * that base handles them together. A few classes also keep the values they were built from in
 * fields with getters, so handlers can read them without parsing the text.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.soap.ClientId;
import com.beldevex.server.srvapi.ac.EAccessError;
import com.beldevex.utils.ESafeException;
import com.beldevex.utils.IName;

import java.text.MessageFormat;

public class EFiles {

    /**
     * Base class for errors about database objects that were not found
     */
    static public abstract class EDbObjectNotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Subclasses hand over a finished message and this base only groups them, so catching
         * EDbObjectNotFound also catches EFileNotFound, EFieldNotFound, ECustomFieldNotFound and
         * the other not-found errors below.
         */
        public EDbObjectNotFound(String msg) { super(msg); }
    }
    
    /**
     * Throws when trying to get filetype by invalid name prefix
     */
    static public class EInvalidTypePrefix extends RuntimeException {  
        /**
         * The prefix is joined with plain string concatenation, so a null prefix yields the text
         * "Invalid type prefix: null" instead of failing.
         */
        public EInvalidTypePrefix(String prefix) 
            { super("Invalid type prefix: " + prefix); }
    }
	
    /**
     * Trying to set "field" (name is passed with the exception) that may 
     * be modified by system only (like TFile.clientId or TFile.Versions etc.)
     */
	static public class EFieldMayBeModifiedBySystemOnly extends RuntimeException {  
		/**
		 * Only the field's name, read through IName.getName(), goes into the message, so field
		 * must not be null.
		 */
		public EFieldMayBeModifiedBySystemOnly(IName field) 
			{ super(MessageFormat.format("Field \"{0}\" may be modified by system only", field.getName())); }
	}
    
    static public class ESignupIsNotAllowed extends RuntimeException {  
        private static final long serialVersionUID = 1L;
        public ESignupIsNotAllowed() { super("Signup is not allowed"); }
    }
    
    static public class EInvalidUserName extends RuntimeException {  
        private static final long serialVersionUID = 1L;
        public EInvalidUserName(String name) { super(MessageFormat.format("Invalid user name: \"{0}\"", name)); }
    }
    static public class EServerIsBusyWithFlatViewCreation extends RuntimeException {  
        private static final long serialVersionUID = 1L;
        /**
         * Takes no arguments; the whole text is the pattern stored in Messages under key
         * EFiles.53.
         */
        public EServerIsBusyWithFlatViewCreation() { super(Messages.getString("EFiles.53")); }

    }
    static public class EServerIsBusyWithPreviousTreeModification extends RuntimeException {  
        private static final long serialVersionUID = 1L;
        public EServerIsBusyWithPreviousTreeModification() { super(Messages.getString("EFiles.52")); } //$NON-NLS-1$

        /**
         * Same text as the no-argument form, but the underlying failure is chained as the cause,
         * so its stack trace stays reachable through getCause().
         */
        public EServerIsBusyWithPreviousTreeModification(Throwable cause) { super(Messages.getString("EFiles.52"), cause); } //$NON-NLS-1$

    }

    static public class EFieldDoesNotSupportMimeType extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EFieldDoesNotSupportMimeType(String filetype, String field, String mimeType) {
            super(MessageFormat.format("Field \"{0}.{1}\" does not support mime type \"{2}\"", filetype, field, mimeType));
        }
    }

    /**
     * Extends EAccessError rather than RuntimeException directly, so handlers that catch access
     * errors receive this case too.
     */
    static public class ELowUserSecretLevel extends EAccessError {  
        private static final long serialVersionUID = 1L;
        public ELowUserSecretLevel() { super(Messages.getString("EFiles.49")); } //$NON-NLS-1$
    }

    static public class EYouCanNotSetUserSecretLevel extends RuntimeException {  
        private static final long serialVersionUID = 1L;
        public EYouCanNotSetUserSecretLevel () { super(Messages.getString("EFiles.50")); } //$NON-NLS-1$
    }
    
    static public class EUserBHasHigherSecretLevel extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EUserBHasHigherSecretLevel() { super(Messages.getString("EFiles.51")); } //$NON-NLS-1$
    }

	/**
	 * Cross-section extended tree with a branch in Personal section is prohibited
	 */
	static public class ECrossSectionExtendedPersonalTreeProhibited extends RuntimeException {
        private static final long serialVersionUID = -3830914548088407365L;
        public ECrossSectionExtendedPersonalTreeProhibited() { super("It is not not possible to create cross-section extended tree with branch in Personal section"); } 
    }

	/**
	 * No REDO_TREE permission at extended parent
	 */
	static public class ENoREDOPermissionAtExtendedParent extends RuntimeException {
		private static final long serialVersionUID = -3830914548088407365L;
		/**
		 * Placeholders map as {0} = extParentName, {1} = the filetype name, {2} = extParentId, and
		 * the quoted '{' and '}' print as literal braces. For Docs, Task and id 1234 in an English
		 * locale the text is: No REDO_TREE permission for Task collection of {name:Docs, id:1,234}
		 * file ), because MessageFormat formats the long with digit grouping.
		 */
		public ENoREDOPermissionAtExtendedParent(long extParentId, String extParentName, IFiletype ftExt) {
			super(MessageFormat.format("No REDO_TREE permission for {1} collection of '{'name:{0}, id:{2}'}' file )", extParentName, ftExt.getName(), extParentId));
		} 
	}
    
	static public class ERefToUSerFromPersonalSection extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public ERefToUSerFromPersonalSection() { super(Messages.getString("EFiles.47")); } //$NON-NLS-1$
    }
	
    static public class EOnlyAdminCanChangeThisField extends RuntimeException {  
        private static final long serialVersionUID = 1L;
        public EOnlyAdminCanChangeThisField(String fieldName) { 
			// The field name is the only argument filled into the keyed pattern.
			super(MessageFormat.format(Messages.getString("EFiles.46"), fieldName));  //$NON-NLS-1$
        }
    }
	
    static public class EUserNameExists extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The name, key and email duplicate errors each put the single conflicting value into
         * their own keyed pattern; they share no base class below RuntimeException, so each must
         * be caught on its own.
         */
        public EUserNameExists(String name) { super(MessageFormat.format(Messages.getString("EFiles.42"), name));  //$NON-NLS-1$
        }
    }

    static public class EUserKeyExists extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EUserKeyExists(String key) { super(MessageFormat.format(Messages.getString("EFiles.44"), key)); //$NON-NLS-1$
        }
    }

    static public class EUserEmailExists extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EUserEmailExists(String email) { super(MessageFormat.format(Messages.getString("EFiles.43"), email));  //$NON-NLS-1$
        }
    }

    static public class EUsersMustBeCreatedInRoot extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EUsersMustBeCreatedInRoot() { super("Users must be created at Root node only");  //$NON-NLS-1$
        }
    }

    static public class EReferenceeNotFound extends EDbObjectNotFound {
        private static final long serialVersionUID = 1L;
		/**
		 * name fills {0} and value fills {1}, so ("Task.owner", 7) gives: File "7" referenced by
		 * Task.owner not found.
		 */
		public EReferenceeNotFound(String name, Object value) { 
			super(MessageFormat.format("File \"{1}\" referenced by {0} not found", name, value)); } //$NON-NLS-1$
		/**
		 * This form builds the referrer from the source filetype and field names and passes refId
		 * as the third argument of the keyed pattern.
		 */
		public EReferenceeNotFound(IFiletype srcFt, IName srcField, long refId) 
			{ super(MessageFormat.format(Messages.getString("EFiles.40"), srcFt.getName(), srcField.getName(), refId));  //$NON-NLS-1$
		}
	}

    static public class EWrongReferenceeType extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The expected filetype name is the first argument and the actual one the second.
         */
        public EWrongReferenceeType(IFiletype ftExpected, IFiletype ftActual) { super(MessageFormat.format(Messages.getString("EFiles.41"), ftExpected.getName(), ftActual.getName())); }  //$NON-NLS-1$
    }

    static public class EAdministratorsGroupCanNotBeUsed extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EAdministratorsGroupCanNotBeUsed() { super(Messages.getString("EFiles.39")); }  //$NON-NLS-1$
    }

    static public class EUserAlreadyConnectedToProject extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EUserAlreadyConnectedToProject() { super(Messages.getString("EFiles.38")); }  //$NON-NLS-1$
    }

    /**
     * Do not allow to move/make extend files to PersonalSectionDummy and make movements is system Users branch forbidden 
     */
    static public class EWrongNewParentForMove extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EWrongNewParentForMove() { super(Messages.getString("EFiles.36")); }  //$NON-NLS-1$
    }
    
    /**
     * Move file, make it extender
     */
    static public class ENoREDOTreeForMove extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The pattern arguments go as parentName, filetype name, parentId, which is not the
         * parameter order.
         */
        public ENoREDOTreeForMove(long parentId, String parentName, IFiletype ft) { super(MessageFormat.format(Messages.getString("EFiles.37"), parentName, ft.getName(), parentId)); }  //$NON-NLS-1$
    }

    /**
     * Invalid confirmation data
     */
    static public class EInvalidCofirmationData extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EInvalidCofirmationData() { super(Messages.getString("EFiles.35")); }  //$NON-NLS-1$
    }
    
    /**
     * Email address is not valid
     */
    static public class EEmailIsNotValid extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The rejected address is the only argument of the keyed pattern.
         */
        public EEmailIsNotValid(String address) { super(MessageFormat.format(Messages.getString("EFiles.34"), address)); }  //$NON-NLS-1$
    }

    /**
     * Unknown function name in "Sysinfo" request
     */
    static public class EUnknownSysInfoFunctionName extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The unknown name is quoted in the text, so an empty name shows as "".
         */
        public EUnknownSysInfoFunctionName(String name) { super(MessageFormat.format("Unknown fuction name for \"Sysinfo\" request: \"{0}\"", name)); } 
    }

    
    /**
     *  User is not inactivated
     */
    static public class EFileCanNotBeActivated extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EFileCanNotBeActivated(IFiletype ft) { super(MessageFormat.format("This file can not be activated ( File type = {0} )", ft.getName())); } 
    }
    
    /**
     *  Client tried to assign a user which is not inactivated OR if the filetype if not filetype.User
     */
    static public class EFileCanNotBeAssigned extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Only the filetype name is passed, so the text cannot say which of the reasons in the
         * class comment applied.
         */
        public EFileCanNotBeAssigned(IFiletype ft) { super(MessageFormat.format(Messages.getString("EFiles.33"), ft.getName())); } 
    }    
    
    /**
     *  building tree modification request with system data objects (currently User-s, Group-s, Administrator role
     *  and permissions inherited from it) is prohibited
     */
    static public class ESystemPermissionsModificationProhibited extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public ESystemPermissionsModificationProhibited () { super("SysData modification prohibited"); } //$NON-NLS-1$
    }

    /**
     *  building tree modification request with system data objects prohibited
     */
    static public class ESystemRecordModificationProhibited extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The enum declares only Admin, so rec is either Admin or null.
         */
        public enum SystemRecord {
            Admin
        }; 
        protected SystemRecord m_rec;      

        public ESystemRecordModificationProhibited(SystemRecord  rec ) { 
            // An enum argument is formatted through its toString(), so Admin gives: System record
            // modification prohibited ("Admin").
            super(MessageFormat.format("System record modification prohibited (\"{0}\")", rec)); //$NON-NLS-1$
            m_rec = rec;
        }
        public SystemRecord  getRec() {
            return m_rec;
        }
        /**
         * Changes only the stored record; the message was fixed in the constructor and still names
         * the earlier one.
         */
        public void setRec(SystemRecord  rec) {
            this.m_rec  = rec;
        }
    }

    /**
     * Field have attribute Must have+Default value
     */
    static public class EMustHaveConflict extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * For filetype Task and field status the text ends with: Field: Task.status.
         */
        public EMustHaveConflict(IFiletype ft, IName field) { super(MessageFormat.format("\"Must have\" and \"Default value\" attributes are incompatible. Field: {0}.{1}", ft.getName(), field.getName())); }                 
    }

    static public class EEmptyColumnList extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public EEmptyColumnList() { super("Column list can not be empty"); } //$NON-NLS-1$                 
    }
    
    /**
     * Classifier record is not found
     */
    static public class EClassifierRecordNotFound extends EDbObjectNotFound {  
        private static final long serialVersionUID = 1L;
        public EClassifierRecordNotFound(long parentFileId, String collection, long id, Object referrer) { 
            // Placeholder order differs from parameter order: id fills {0}, collection {1},
            // parentFileId {2}, referrer {3}. For (10, "Tags", 5, "Task.tag") the text is: Active
            // classifier record not found {id: 5, collection: Tags, parentId: 10, referrer:
            // Task.tag}.
            super(MessageFormat.format("Active classifier record not found '{'id: {0}, collection: {1}, parentId: {2}, referrer: {3}'}'", id, collection, parentFileId, referrer)); } //$NON-NLS-1$                 
    }    
    
    /**
     * Parent file is not found
     */
    static public class EParentNotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The id is a long argument, so MessageFormat prints it with locale grouping, e.g. 1234 as
         * 1,234 in an English locale.
         */
        public EParentNotFound(long id) { super(MessageFormat.format(Messages.getString("EFiles.29"), id));  //$NON-NLS-1$
        }
    }
    /**
     * Wrong filetype
     */
    static public class EFiletypeNotMatch extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final long m_targetId;
        private final String m_expectedFileTypeName;
        private final String m_realFileTypeName;
        /**
         * The message names the real type first, then the expected one, then the id; all three are
         * also kept in final fields so handlers read them through the getters.
         */
        public EFiletypeNotMatch(long targetId, String expectedFileTypeName, String realFileTypeName) { 
            super(MessageFormat.format("Unexpected file type \"{0}\", must be \"{1}\" ( record id = {2})", realFileTypeName, expectedFileTypeName, targetId)); //$NON-NLS-1$
            this.m_targetId = targetId;
            this.m_expectedFileTypeName = expectedFileTypeName;
            this.m_realFileTypeName = realFileTypeName;
        }
        public String getExpectedFileTypeName() {
            return m_expectedFileTypeName;
        }
        public String getRealFileTypeName() {
            return m_realFileTypeName;
        }
        public long getTargetId() {
            return m_targetId;
        }
    }
    
	/**
	 * File not found
	 */
	static public class EFileNotFound extends EDbObjectNotFound {
		private static final long serialVersionUID = 1L;
		public EFileNotFound(String msg) {
			// msg is supplied as the first argument of the pattern stored under EFiles.0.
			super(MessageFormat.format(Messages.getString("EFiles.0"), msg));
		}
	}

	/**
	 * Filetype not found
	 */
	static public class EFileTypeNotFound extends EDbObjectNotFound {
		  private static final long serialVersionUID = 1L;
		public EFileTypeNotFound(String msg) { 
			// msg is supplied as the first argument of the pattern stored under EFiles.1.
			super(MessageFormat.format(Messages.getString("EFiles.1"), msg)); }	
	}
	
	
    /**
     * Collection header not found
     */
    static public class ECollectionHeaderNotFound extends EDbObjectNotFound {   
        private static final long serialVersionUID = 1L;
        /**
         * For "id=7" the text is: Collection header not found (id=7).
         */
        public ECollectionHeaderNotFound(String msg) { super(MessageFormat.format("Collection header not found ({0})", msg)); }  //$NON-NLS-1$
    }
	
	static public class ETableFieldNotFound extends EDbObjectNotFound {
		private static final long serialVersionUID = 1L;
		public ETableFieldNotFound(String table, String fieldName) { 
			// The table name is the first argument and the field name the second.
			super(MessageFormat.format(Messages.getString("EFiles.15"), table, fieldName)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Name field must have value
	 */
	static public class ENameFieldMustHaveValue extends RuntimeException {
		private static final long serialVersionUID = 1L;
		/**
		 * Only the filetype name is passed; the keyed pattern supplies the rest of the text.
		 */
		public ENameFieldMustHaveValue(IFiletype filetype) { super(MessageFormat.format(Messages.getString("EFiles.25"), filetype.getName()));  //$NON-NLS-1$
		}
	}
    /**
     * Exception: key must have value
     */
    static public class EKeyFieldMustHaveValue extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Built the same way as ENameFieldMustHaveValue, from the filetype name alone under its
         * own key.
         */
        public EKeyFieldMustHaveValue(IFiletype filetype) { 
            super(MessageFormat.format(Messages.getString("EFiles.26"), filetype.getName()));  //$NON-NLS-1$
        }
    }
	
	/**
	 * Field must be empty
	 */
	static public class EFieldMustBeNull extends ESafeException {
		private static final long serialVersionUID = 1L;
		public EFieldMustBeNull(String fieldName) { 
			// Extends ESafeException rather than RuntimeException, like EFieldConstraintViolation
			// below, so catches written for ESafeException see it.
			super(MessageFormat.format("Field {0} must be null", fieldName)); //$NON-NLS-1$
		}
	}
	
	/**
	 * That field must have value
	 */
	static public class EFieldMustHaveValue extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public EFieldMustHaveValue(IFiletype filetype, IName field) { 
			// Filetype name is the first argument and field name the second; EFieldCanNotBeWritten
			// uses the same order with a different key.
			super(MessageFormat.format(Messages.getString("EFiles.18"), filetype.getName(), field.getName())); //$NON-NLS-1$
		}
	}
	
	/**
	 * This field can not be written
	 */
	static public class EFieldCanNotBeWritten extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public EFieldCanNotBeWritten(IFiletype filetype, IName field) { 
			super(MessageFormat.format(Messages.getString("EFiles.19"), filetype.getName(), field.getName())); //$NON-NLS-1$
		}
	}
	
	/**
     * Exception: Duplicate Classifier Records
     * 
     */
    static public class EClassiferKeyDuplication extends RuntimeException {
          private static final long serialVersionUID = 1L;
          /**
           * Filetype name, duplicated name and parent file id fill the keyed pattern in that
           * order; ECollectionNameConstraintViolation takes the same three values.
           */
          public EClassiferKeyDuplication (IFiletype filetype, String name, long parentFileId) { 
              super(MessageFormat.format(Messages.getString("EFiles.27"), filetype.getName(), name, parentFileId)); //$NON-NLS-1$
          }
    }

	/**
     * Exception: Name Collection constraint violation
     * 
     */
    static public class ECollectionNameConstraintViolation extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public ECollectionNameConstraintViolation (IFiletype filetype, String name, long parentFileId) { 
            super(MessageFormat.format(Messages.getString("EFiles.22"), filetype.getName(), name, parentFileId)); //$NON-NLS-1$
          }
    }

    /**
     * Value violates constraint for field
     */
    static public class EFieldConstraintViolation extends ESafeException {    
        private static final long serialVersionUID = 1L;
        public EFieldConstraintViolation(String fieldName, Object value, String msg) { 
            // value fills {0}, fieldName {1} and msg {2}, so (5, "size", "must be positive")
            // gives: Value 5 violates constraint for field "size", details: must be positive.
            super(MessageFormat.format("Value {0} violates constraint for field \"{1}\", details: {2}", value, fieldName, msg)); } //$NON-NLS-1$
    }

    /** 
     * Custom Field not found
     */
    static public class ECustomFieldNotFound extends EFieldNotFound{
        private static final long serialVersionUID = 1L;
        String m_field;
        public ECustomFieldNotFound(String field)
        {
            // Uses the one-argument parent constructor, which records no field, then stores the
            // name with setField so getField() returns it; "colour" gives: Custom field colour not
            // found.
            super(MessageFormat.format("Custom field {0} not found", field));
            setField(field);
        }
        public String getField() { return m_field; }
        public void setField(String field) { this.m_field = field; }
    }
    
    /**
     * File does not have that field
     *
     */
    static public class EFieldNotFound extends EDbObjectNotFound{
        private static final long serialVersionUID = 1L;
        String m_field;
        /**
         * This form leaves m_field null; only the two-argument form and ECustomFieldNotFound
         * record a field name.
         */
        public EFieldNotFound(String msg) { super(msg); }
        public EFieldNotFound(String file, String field) { 
            // field is passed as the first pattern argument and file as the second, the reverse of
            // the parameter order.
            super(MessageFormat.format(Messages.getString("EFiles.3"), field, file));  //$NON-NLS-1$
            setField(field);
        }
        public String getField() { return m_field; }
        public void setField(String field) { this.m_field = field; }
    }

    /**
     * ClientId not found in DB
     */
    static public class EClientIdNotFound extends EDbObjectNotFound{
        private static final long serialVersionUID = 1L;
        /**
         * The client id is formatted through its toString(), inside parentheses.
         */
        public EClientIdNotFound(ClientId clientId) { super(MessageFormat.format("Client id not found ({0})", clientId));                 } //$NON-NLS-1$
    }

    /**
     * 
     * SimpleParams 'target' param is of unknown type
     *
     */
    static public class ETtargetParamIsOfUnknownType extends RuntimeException{
        private static final long serialVersionUID = 1L;
        /**
         * The message reports only the runtime class name of obj, read through getClass(), so a
         * null obj makes this constructor itself throw NullPointerException.
         */
        public ETtargetParamIsOfUnknownType(Object obj) { super(MessageFormat.format("Unknown type for 'target' in modification request ({0})", obj.getClass().getName()));              }
    }      
    
    /**
     * 
     * Target can not be of type Extender
     *
     */
    static public class ETargetCanNotBeExtender extends RuntimeException{
    	private static final long serialVersionUID = 1L;
        /**
         * Only the filetype name is shown, without quotes.
         */
        public ETargetCanNotBeExtender(IFiletype target) { super(MessageFormat.format("Target type can not be extender({0})", target.getName()));              }
    }  
    
    /**
     * 
     * Target is not compatible with parent
     *
     */
    static public class ETargetTypeIsNotCompatibleWithParent extends RuntimeException{
        private static final long serialVersionUID = 1L;
        /**
         * Doubled single quotes in the pattern print one quote each, so Task and Folder give:
         * Target type 'Task' is not compatible with parent type 'Folder'.
         */
        public ETargetTypeIsNotCompatibleWithParent(IFiletype target, IFiletype parent) { super(MessageFormat.format("Target type ''{0}'' is not compatible with parent type ''{1}''", target.getName(), parent.getName()));              }
    }  
    
    /**
     * 
     * Insert abstract file
     *
     */
    static public class EFileCanNotBeInserted extends RuntimeException{
        private static final long serialVersionUID = 1L;
        /**
         * The name fills {0} unquoted; the update and delete variants below use the same layout
         * with a different verb.
         */
        public EFileCanNotBeInserted(String name) { super(MessageFormat.format("Files of filetype {0} can not be inserted", name));              }
    }
    
    /**
     * 
     * Update abstract file
     *
     */
    static public class EFileCanNotBeUpdated extends RuntimeException{
          private static final long serialVersionUID = 1L;
          public EFileCanNotBeUpdated(String name) { super(MessageFormat.format("Files of filetype {0} can not be updated", name));              }
    }

    /**
     * 
     * Delete abstract file
     *
     */
    static public class EFileCanNotBeDeleted extends RuntimeException{
        private static final long serialVersionUID = 1L;
        public EFileCanNotBeDeleted(String name) { super(MessageFormat.format("Files of filetype {0} can not be deleted", name));              }
    }    

    static public class EFileExists extends RuntimeException {
    	private static final long serialVersionUID = -1953108122726838955L;
    	public EFileExists(long id) {
    	        // The message is only the id in plain decimal, e.g. 12345 becomes "12345", without
    	        // the grouping MessageFormat would add.
    	        super(Long.toString(id));
    	    }
    	}
}
