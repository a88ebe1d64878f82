package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.plugins.kernel.fileapi.IAccessCalc;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.SessionRequest;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.ResourceAccessQuery;
import com.beldevex.utils.IName;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups the file-system service interfaces. Each nested interface is looked up on its own, e.g.
 * ApiStack.getInterface(IFileApi.IGeneral.class).
 */
public interface IFileApi {

	

	/**
	 * Filetype metadata lookups. An unknown filetype or file is reported by a declared exception,
	 * never by a null return.
	 */
	public interface IMeta {

		/**
		 * Resolves the filetype of an existing file. Throws EFileNotFound when the file id is
		 * unknown.
		 */
		IFiletype getFiletypeByFileId(long fileId) throws EFiles.EFileNotFound;

		/**
		 * A filetype can be addressed by implementation class, by id or by name. All three
		 * overloads throw EFileTypeNotFound.
		 */
		IFiletype getFiletype(Class filetypeClass) throws EFiles.EFileTypeNotFound;

		IFiletype getFiletype(long filetypeId) throws EFiles.EFileTypeNotFound;
		IFiletype getFiletype(String filetypeName) throws EFiles.EFileTypeNotFound;
		Long getFiletypeId(String name) throws EFiles.EFileTypeNotFound;
		Long getFiletypeId(Class filetypeClass) throws EFiles.EFileTypeNotFound;
		/**
		 * Throws EFileTypeNotFound for an unknown filetype and EFieldNotFound for an unknown field
		 * within a known one.
		 */
		Long getFieldId(String filetypeName, String fieldName) throws EFiles.EFileTypeNotFound, EFiles.EFieldNotFound;


		/**
		 * Gets classifier definition in XML
		 */
		String getClassifier(String classifierName); 
		/**
		 * Gets fields of filetype definition in XML
		 */
		String getFiletypeFields(String filetypeName); 

		/**
		 * Get all keys (names) of filetypes in system
		 */
		List<String> getFiletypeKeys();

	}

	public enum FileState { ACTIVE, INACTIVE, ANY };
	
	/**
	 * File-level reads and writes. The get* variants declare EFileNotFound, while queryTableFields
	 * and queryFileFields return null for a missing file.
	 */
	public static interface IGeneral {

		/**
		 * Reads one field of the file's row in the named table. This is the single-value form of
		 * getTableFields.
		 */
		Object getTableField(Long fileId, String tableName, String fieldName) throws EFiles.EFileNotFound;

		/**
		 * Finds file 
		 * @param fileId file id
		 * @param tableClass table class
		 * @param fieldNames field names
		 * @return fields values or null
		 * 
		 * This version uses class type for entity driven design
		 */
		Object [] getTableFields(Long fileId, Class tableClass, IName... fieldNames) throws EFiles.EFileNotFound;

		/**
		 * Finds file 
		 * @param fileId file id
		 * @param tableName table name
		 * @param fieldNames field names
		 * @return fields values or null
		 * 
		 * This version uses string type for compatibility with old entity driven design
		 */
		Object [] getTableFields(Long fileId, String tableName, String... fieldNames) throws EFiles.EFileNotFound;

		/**
		 * Finds file 
		 * @param fileId file id
		 * @param tableName table name
		 * @param fieldNames field names
		 * @return fields values or null
		 * 
		 * This version doesn't throw exception if row not found
		 */
		public Object [] queryTableFields(Long fileId, String tableName, String... fieldNames);

		/**
		 * @param fileId
		 * @return key of file or null if file is not found
		 */
		String getKey(Long fileId);

		/**
		 * 
		 * @param fileId
		 * @return name of file or null if file is not found
		 */
		String getName(Long fileId);

		/**
		 * 
		 * @param fileId
		 * @return key path of file or null if file is not found
		 */
		String getPath(Long fileId);

		/**
		 * The key is looked up within the given filetype name, not across all filetypes.
		 */
		Long getIdByKey(String fileTypeName, String fileKey);

		FTFile.State getStatus(Long fileId);

		/**
		 * Creates new file
		 * @param fileType file type: filetype name, filetype definition file id or file implementation class
		 * @param parentId id of a parent
		 * @param fieldValues list of field values as pairs | field name/id, value 
		 * @return id of new file
		 * @throws IllegalArgumentException
		 */
		long createFile(long parentId, Object fileType, Object ... fieldValues) throws IllegalArgumentException;

		/**
		 * fieldValues are alternating name/value pairs as in createFile. Custom fields are passed
		 * separately as a name-to-value map.
		 */
		long createFileWithCustomFields(long parentId, Object fileType
				, Map<String, Object> customFields, Object ... fieldValues) throws IllegalArgumentException;

		/**
		 * Same as createFileWithCustomFields, but regular fields also come as a map instead of
		 * pairs.
		 */
		long createFileFromMaps(long parentId, Object fileType
				, Map<String, Object> fields, Map<String,Object> customFields) throws IllegalArgumentException;

		long createFile(long parentId, Object fileType, Map<String, Object> fields);

		/**
		 * Provides parents from metadata table 
		 * @param fileId
		 * @return object which contains all parents and some additional params for file
		 */
		ParentsInfo getParentsInfo(long fileId) throws EFiles.EFileNotFound;


		/**
		 * Counterpart of getParentsInfo that declares no EFileNotFound.
		 */
		ParentsInfo queryParentsInfo(long fileId);


		/**
		 * Provides parents like iterable list of FileInfo 
		 * @param fileId
		 * @param includeChildFile - whether include or not child file in iteration
		 * @return
		 */
		Iterable<FileInfo> parents(long fileId, boolean includeChildFile);

		/**
		 * Builder form of parents(...), for options such as including the first node or stopping
		 * at the root.
		 */
		IParentsIteratorBuilder parentsIteratorBuilder(long fileId);


		/**
		 * fieldValues use the same alternating name/value layout as createFile.
		 */
		void updateFile(long fileId, Object ... fieldValues) throws EFiles.EFileNotFound, IllegalArgumentException;

		void updateFile(long fileId, Map<String, Object> fields) throws EFiles.EFileNotFound;

		/**
		 * Custom fields are updated separately from regular fields, as a map here or as pairs in
		 * updateCustomFields.
		 */
		void updateCustomFieldsFromMap(long fileId, Map<String, Object> fields) ;

		
		void updateCustomFields(long fileId, Object ... fieldValues);

	    /**
	     * Finds file 
	     * @param fileId file id
	     * @param fileFields field names or field ids
	     * @return field values or null
		 * @throws IllegalArgumentException 
		 * @throws EFiles.EFileNotFound 
		 * 
	     * This version throws exception if file not found
	     */
		Object[] getFileFields(long fileId, Object... fileFields) throws EFiles.EFileNotFound, IllegalArgumentException;

		/**
	     * Finds file 
	     * @param fileId file id
	     * @param fileFields field names or field ids
	     * @return field values array or null(if not found) or array of nulls(if field value is null) 
		 * @throws IllegalArgumentException
		 * parameter fileFields or fileId in database
	     * This version doesn't throw exception if file not found
	     */
		public Object [] queryFileFields(long fileId, Object... fileFields) throws IllegalArgumentException;

		/**
		 * Same lookup as queryFileFields, with the result wrapped in a LongListResponse.
		 */
		public LongListResponse queryFileFieldsAsLLR(long fileId, Object... fileFields);

		LongListResponse view(SessionRequest request);
		
		   /**
	     * Makes view for table
	     * @param fileId file id
	     * @param tableName table name
	     * @param fieldNames field names
	     * @return table content. Objects are in line with modePlain  
	     * 
	     * This version uses string type for compatibility with old entity driven design
	     */
		List view(Long fileId, String tableName, String... fieldNames);
		
		/**
		 * Class/IName form of view(Long, String, String...), matching the two getTableFields
		 * overloads.
		 */
		List view(Long fileId, Class tableClass, IName... fieldNames);
		/**
		 * Makes sorting and fields projection to view obtained by view(fileId, tableName, fieldNames) 
		 * @param fileId id of a folder
		 * @param tableName name of a table
		 * @param fieldNames names of fields include in view
		 * @param sortFields names of fields for sort
		 * @param filterValues [fieldName, comparatorName, value]*
		 * @return table content
		 */
		List view(Long fileId, String tableName, String[] fieldNames, String[] sortFields
				, Object[] filterValues);

		void applyTransactionWriteLock();

		/**
		 * Changes filetype of specified file.
		 * @param fileId
		 * @param newFiletypeId
		 * @throws ENotAllowedToChangeFiletype
		 */
		void changeFiletype(long fileId, long newFiletypeId) throws ENotAllowedToChangeFiletype;

	}

	/**
	 * Diagnostics: environment info, server log text and direct SQL execution.
	 */
	public static interface IDiag {

		/**
		 * @return location/version/java property list
		 */
		String getEnvironment();

		/**
		 * File names of the server's error and message logs.
		 */
		String ERROR_LOG_NAME = "errors.pk.log";

		String MESSAGES_LOG_NAME = "messages.pk.log";

		/**
		 * Returns text of file
		 * @param fileName file name
		 * @param length maximum length of returning content
		 * @return text of file
		 */
		String getTextFile(String fileName, int length);

		/**
		 * length caps the returned text, as in getTextFile.
		 */
		String getCatalinaLog(String fileName, int length);

		int executeUpdate(String sql);


		/**
		 * Runs select statement and returns result like html table 
		 * number of rows can be limited by maxRows
		 */
		String executeSelect(String selectQuery, int maxRows);

	}

	/**
	 * Only drops the file from plugin entity caches, as the method comment states.
	 */
	public interface IErase {

		/**
		 * Remove file from plugin entity caches
		 * @param fileId
		 */
		void eraseFile(long fileId);

	}

	/**
	 * Mutable holder filled through setters. Any field left unset keeps the long default of 0.
	 */
	public static class ParentsInfo
	{
		long m_collectionType;
		
		long m_parentFileId;
		
		long m_collectionId;

		public long getCollectionType() {
			return m_collectionType;
		}

		public void setCollectionType(long collectionType) {
			this.m_collectionType = collectionType;
		}

		public long getParentFileId() {
			return m_parentFileId;
		}

		public void setParentFileId(long parentFileId) {
			this.m_parentFileId = parentFileId;
		}

		public long getCollectionId() {
			return m_collectionId;
		}

		public void setCollectionId(long collectionId) {
			this.m_collectionId = collectionId;
		}
		
		
	}

	/**
	 * Immutable id/type pair. toString gives e.g. "id: 5 type: 7".
	 */
	public static class FileInfo {
		private final long m_id;
		private final long m_type;

		public long getId() {
			return m_id;
		}

		public long getType() {
			return m_type;
		}

		public FileInfo(long id, long type) {
			this.m_id = id;
			this.m_type = type;
		}

		public String toString() {
			return "id: " + m_id + " type: " + m_type;
		}
	}

	/**
	 * Unchecked, so changeFiletype callers are not forced to catch it despite the throws clause.
	 */
	public static class ENotAllowedToChangeFiletype extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ENotAllowedToChangeFiletype(String typeFrom, String typeTo) {
			super(MessageFormat.format("It is not allowed to change filetype from{0} to {1}", typeFrom, typeTo));
		}
	}
	
	
	public interface IAccessControl {

		
		
		/**
		 * Batch form of hasAccess: one Boolean result per query in the list.
		 */
		List<Boolean> hasAccess(Long userId, Long fileId, List<ResourceAccessQuery> queries);

		boolean hasAccess(Long userId, Long fileId, ResourceAccessQuery query);

		
		/**
		 * Grants membership to group typed initially by string
		 * @param grantToUser
		 * @param groupId - id of filetype defining groups
		 * @param groupName  
		 */
		void grantUserMemberhip(Long grantToUser, Long groupId, String groupName);

		/**
		 * Counterpart of grantAccess, taking the same file, principal, filetype and access type
		 * arguments.
		 */
		void revokeAccess(Long fileId, Long principalId, Long fileTypeId, Consts.AccessType accessType);

		
		/**
		 * Grants access by file for principal with file type and access type
		 */
		void grantAccess(Long filteId, Long principalId, Long fileTypeId, Consts.AccessType accessType);




		/**
		 * Get file access principals from ACS filetype       
		 */
		List<Long> getFiletypeAccessPrincipalIds(Long filetypeId, String commandName, Consts.AccessType acessType);
		
		/**
		 * Get file access principals keys from ACS filetype       
		 */
		List<String> getFiletypeAccessPrincipalsKeys(Long filetypeId, String commandName, Consts.AccessType acessType);



		/**
		 * Get file access principals from ACS field
		 */
		List getFieldAccessPrincipalIds(Long filetypeId
				, String commandName, String fileFieldName
				, Consts.AccessType accessType);

		/**
		 * 
		 * @param nodeId node the membership is calculated at
		 * @param userId
		 * @return ids of the groups the user is a member of at the node
		 */
		Set<Long> getExpandedUserMembership(Long nodeId, Long userId); 

		/**
		 * works like getExpandedUserMembership but group and member
		 * should be directly  
		 */
		Set<Long> getDirectUserMembership(Long nodeId, Long userId);
		
		/**
		 * Returns a calculator bound to one user id.
		 */
		IAccessCalc getAccessCalc(long userId);

		

	}


}
