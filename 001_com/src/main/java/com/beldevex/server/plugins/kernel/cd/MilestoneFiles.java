/*
 * Serves a read-only custom dataset listing the files whose workflow record points at the
 * milestone given as the view's parent, with file and workflow columns side by side. The static
 * factory registers MilestoneRefs as the row source for the FIELDS columns, fills the filetype key
 * from a joined row, and attaches filters that derive extra columns from a source column.
 * MilestoneRefs runs the PQGet select, adds equality or IS NULL conditions from the view's where
 * entries, and drops rows whose effective secret level is above the current user's level.
 * populateRawResponse then asks for where filtering on the response.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.cd.view.DSCustomDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSFactoryCreator;
import com.beldevex.server.plugins.kernel.cd.view.DSView;
import com.beldevex.server.plugins.kernel.cd.view.DSViewFactory;
import com.beldevex.server.plugins.kernel.cd.view.HasValueFilter;
import com.beldevex.server.plugins.kernel.cd.view.IDSFilterFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.filesystem.path.INameGetter;
import com.beldevex.server.plugins.kernel.filesystem.path.NodeCache;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IActualFileSecretLevel;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IIsActive;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Column descriptors, the row-loading query and the derived-column filters all sit in this class
 * and are wired together by the static factory below.
 */
public class MilestoneFiles extends DSCustomDataset {
	
	/**
	 * Each column descriptor here is marked write-denied in the static block and registered in the
	 * constructor with read access for everyone.
	 */
	public static final FTF_SYSTEMDATETIME f_created = new FTF_SYSTEMDATETIME("created");
	public static final FTF_FILETYPEREF f_filetype_id = new FTF_FILETYPEREF("filetype_id", FTFiletype.class.getName());
	public static final FTF_FILETYPEREF f_modifier = new FTF_FILETYPEREF("modifier", FTUser.class.getName());
	public static final FTF_SMALLINT f_severity = new FTF_SMALLINT("severity");
	public static final FTF_SMALLINT f_secret_level = new FTF_SMALLINT("secret_level");
	public static final FTF_SMALLINT f_can_be_assigned = new FTF_SMALLINT("can_be_assigned");
	public static final FTF_FILETYPEREF f_follow_up_id = new FTF_FILETYPEREF("follow_up_id", FTUser.class.getName());
	public static final FTF_INT f_ordno = new FTF_INT("ordno");
	public static final FTF_LONG f_id = new FTF_LONG("id");
	public static final FTF_SYSTEMDATETIME f_modified = new FTF_SYSTEMDATETIME("modified");
	public static final FTF_SMALLINT f_actor_state = new FTF_SMALLINT("actor_state");
	public static final FTF_SYSTEMDATETIME f_start_datetime = new FTF_SYSTEMDATETIME("start_datetime");
	public static final FTF_NVARCHAR f_filetype = new FTF_NVARCHAR("filetype", 255);
	public static final FTF_NVARCHAR f_path = new FTF_NVARCHAR("path", 255);
	public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR("name", 255);
	public static final FTF_FILETYPEREF f_issue_subtype_id = new FTF_FILETYPEREF("issue_subtype_id", FTIssueSubtype.class.getName());
	public static final FTF_SYSTEMDATETIME f_due_datetime = new FTF_SYSTEMDATETIME("due_datetime");
	public static final FTF_FILETYPEREF f_milestone_id = new FTF_FILETYPEREF("milestone_id", FTMilestone.class.getName());
	public static final FTF_FILETYPEREF f_owner = new FTF_FILETYPEREF("owner", FTUser.class.getName());
	public static final FTF_SMALLINT f_start_datetime_has_value = new FTF_SMALLINT("start_datetime_has_value");
	public static final FTF_FILETYPEREF f_result_id = new FTF_FILETYPEREF("result_id", FTIssueResult.class.getName());
	public static final FTF_SMALLINT f_status = new FTF_SMALLINT("status");
	public static final FTF_FILETYPEREF f_creator = new FTF_FILETYPEREF("creator", FTUser.class.getName());
	public static final FTF_SYSTEMDATETIME f_close_datetime = new FTF_SYSTEMDATETIME("close_datetime");
	public static final FTF_LONG f_descr = new FTF_LONG("descr");
	public static final FTF_FILETYPEREF f_parent_id = new FTF_FILETYPEREF("parent_id", FTFile.class.getName());
	public static final FTF_SMALLINT f_due_datetime_has_value = new FTF_SMALLINT("due_datetime_has_value");
	public static final FTF_SMALLINT f_is_active = new FTF_SMALLINT("is_active");
	public static final FTF_FILETYPEREF f_assignee_id = new FTF_FILETYPEREF("assignee_id", FTUser.class.getName());
	public static final FTF_SMALLINT f_ord = new FTF_SMALLINT("ord");

	static{
		// Each of the thirty fields declared above is made write-denied here, so no column of this
		// dataset accepts writes.
		f_created.setIsWriteDenied(true);
		f_filetype_id.setIsWriteDenied(true);
		f_modifier.setIsWriteDenied(true);
		f_severity.setIsWriteDenied(true);
		f_secret_level.setIsWriteDenied(true);
		f_can_be_assigned.setIsWriteDenied(true);
		f_follow_up_id.setIsWriteDenied(true);
		f_ordno.setIsWriteDenied(true);
		f_id.setIsWriteDenied(true);
		f_modified.setIsWriteDenied(true);
		f_actor_state.setIsWriteDenied(true);
		f_start_datetime.setIsWriteDenied(true);
		f_filetype.setIsWriteDenied(true);
		f_path.setIsWriteDenied(true);
		f_name.setIsWriteDenied(true);
		f_issue_subtype_id.setIsWriteDenied(true);
		f_due_datetime.setIsWriteDenied(true);
		f_milestone_id.setIsWriteDenied(true);
		f_owner.setIsWriteDenied(true);
		f_start_datetime_has_value.setIsWriteDenied(true);
		f_result_id.setIsWriteDenied(true);
		f_status.setIsWriteDenied(true);
		f_creator.setIsWriteDenied(true);
		f_close_datetime.setIsWriteDenied(true);
		f_descr.setIsWriteDenied(true);
		f_parent_id.setIsWriteDenied(true);
		f_due_datetime_has_value.setIsWriteDenied(true);
		f_is_active.setIsWriteDenied(true);
		f_assignee_id.setIsWriteDenied(true);
		f_ord.setIsWriteDenied(true);
	}	

	/**
	 * Empty TableDef subclass that only serves as the table key passed to every addColumn call.
	 */
	public static class Table extends TableDef {
	}

	/**
	 * Shared by all instances through super(factory); the chain is evaluated once, when the class
	 * loads. The tableRow block fills f_filetype from the TFileKey key of the row's filetype id.
	 * Each addFilter names a source column, the column it fills and the filter that computes it,
	 * e.g. parent_id feeds f_path through PathFilterFactory.
	 */
	static final DSViewFactory factory = new DSFactoryCreator(MilestoneFiles.class.getName())
		.setGetter(MilestoneRefs.FIELDS, new MilestoneRefs())
	    .parentsInfo(TFile.parent_id, f_filetype_id, TFile.id)
		.tableRow(TFileKey.class.getName(), MilestoneFiles.f_filetype_id)
			.field(MilestoneFiles.f_filetype, TFileKey.key)
		.end()
		.addFilter(TFile.parent_id, MilestoneFiles.f_path, new PathFilterFactory())
		.addFilter(TFileWorkflow.start_datetime, f_start_datetime_has_value, new HasValueFilter())
		.addFilter(TFileWorkflow.due_datetime, f_due_datetime_has_value, new HasValueFilter())
		.addFilter(f_filetype_id, f_can_be_assigned, new CanBeAssignedFilter())
		.addFilter(TFile.id, TFile.is_active, new IsActiveFilter())
		.addFilter(TFile.state, f_ord, new OrdFilter())
		.getFactory();
			
		
	/**
	 * Registers every column with read access for the everyone group under "item0", and grants the
	 * project readers group read access on the dataset itself through acl().
	 */
	public MilestoneFiles() {
		super(factory);
		
		addColumn(Table.class, f_created).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_filetype_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_modifier).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_severity).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_secret_level).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_can_be_assigned).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_follow_up_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_ordno).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_modified).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_actor_state).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_start_datetime).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_filetype).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_path).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_name).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_issue_subtype_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_due_datetime).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_milestone_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_owner).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_start_datetime_has_value).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_result_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_status).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_creator).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_close_datetime).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_descr).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_parent_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_due_datetime_has_value).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_is_active).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_assignee_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_ord).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ).end();
	}
	
	/**
	 * Selects the eleven TFile columns (alias F) and then the ten TFileWorkflow columns (alias W),
	 * inner-joined on file id, with a placeholder for the milestone id. The select order must
	 * match MilestoneRefs.FIELDS, because result columns are read by position.
	 */
	public static class PQGet extends PrepSql {
		public QStatement buildSql() {
			return new QSelect()
			.joinLast(new SrvTable(TFile.class, "F")
				.addCol(TFile.id)
				.addCol(TFile.created)
				.addCol(TFile.creator)
				.addCol(TFile.modified)
				.addCol(TFile.modifier)
				.addCol(TFile.owner)
				.addCol(TFile.name)
				.addCol(TFile.descr)
				.addCol(TFile.ordno)
				.addCol(TFile.secret_level)
				.addCol(TFile.state)
			)
			.joinByPrefix(QSelect.JoinType.INNER, "F", TFile.id.getName(), TBase.id.getName(), 
					new SrvTable(TFileWorkflow.class, "W")
					.addCol(TFileWorkflow.result_id)
					.addCol(TFileWorkflow.due_datetime)
					.addCol(TFileWorkflow.start_datetime)
					.addCol(TFileWorkflow.assignee_id)
					.addCol(TFileWorkflow.follow_up_id)
					.addCol(TFileWorkflow.issue_subtype_id)
					.addCol(TFileWorkflow.severity)
					.addCol(TFileWorkflow.actor_state)
					.addCol(TFileWorkflow.close_datetime)
					.addCol(TFileWorkflow.milestone_id)
			)
			.where(new WhereClause()
				.andCompare("W", TFileWorkflow.milestone_id.getName(), "=")
			);
		}
	}
	
	
	/**
	 * Loads all rows eagerly in getIterator and hands them out through a plain list iterator.
	 */
	static class MilestoneRefs implements DSDataset {
		/**
		 * Index i here is result column i+1 of the PQGet select and position i in every returned
		 * row array. Indexes 0 to 10 are TFile columns and 11 to 20 are workflow columns.
		 */
		static final String[] FIELDS = new String[]{
				TFile.id.getName(),
				TFile.created.getName(),
				TFile.creator.getName(),
				TFile.modified.getName(),
				TFile.modifier.getName(),
				TFile.owner.getName(),
				TFile.name.getName(),
				TFile.descr.getName(),
				TFile.ordno.getName(),
				TFile.secret_level.getName(),
				TFile.state.getName(),
				TFileWorkflow.result_id.getName() ,
				TFileWorkflow.due_datetime.getName() ,
				TFileWorkflow.start_datetime.getName() ,
				TFileWorkflow.assignee_id.getName() ,
				TFileWorkflow.follow_up_id.getName() ,
				TFileWorkflow.issue_subtype_id.getName() ,
				TFileWorkflow.severity.getName() ,
				TFileWorkflow.actor_state.getName() ,
				TFileWorkflow.close_datetime.getName() ,
				TFileWorkflow.milestone_id.getName() ,
				};
		
		/**
		 * Resolves to 9, the position of secret_level in FIELDS, used for the per-row access
		 * check.
		 */
		final static int SL_FIELD = Arrays.asList(FIELDS).indexOf(TFile.secret_level.getName());
		/**
		 * Resolves to 11, the first workflow column; any index below it belongs to the F alias.
		 * For example, key 4 (modifier) gets prefix "F" and key 15 (follow_up_id) gets "W".
		 */
		final static int WF_START = Arrays.asList(FIELDS).indexOf(TFileWorkflow.result_id.getName());
		
		/**
		 * Builds and runs the query, converts each row and filters it by secret level before
		 * returning, so the whole result is in memory before the first next().
		 */
		public DSIterator getIterator(DSView view, int[] reqFields, Collection<DSViewFactory.WhereEntry> where) {
			final ArrayList<Object[]> res = new ArrayList<>();
			// Looks up the FTFile field for each name so raw database values can be converted with
			// getResponseValue in the same order as FIELDS.
			IField[] fields = new IField[FIELDS.length];
			IFiletype ft = Helper.getFiletype(FTFile.class);
			for (int i = 0; i < fields.length; i++) {
				fields[i] = ft.getField(FIELDS[i]);
			}
			IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
			// Access level of the current user, taken from the view's parent (the milestone); each
			// row's effective secret level is compared against it.
			int userSL = Helper
				.getTCItem(view.getParentId(), IActualUserAccessLevel.class)
				.getValue(SrvApiAlgs.getICurrentUser().getCurrentUserSID());
			
			// The container is closed in the finally block, so a failing prepare or query still
			// releases it.
			StmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				// Values are bound in list order, so each value must be added in the same order as
				// its "?" placeholder is added to whereClause.
				ArrayList<Object> params = new ArrayList<>();
				QSelect qSel = (QSelect) new PQGet().buildSql();
				WhereClause whereClause = new WhereClause();
				whereClause.andCompare("W", TFileWorkflow.milestone_id.getName(), "=");
				// The milestone id fills the first placeholder, the milestone_id comparison added
				// just above.
				params.add(view.getParentId());
				for( DSViewFactory.WhereEntry entry: where ) {
					String prefix = (entry.getKey() < WF_START) ? "F" : "W";
					// A null value becomes an IS NULL test with no placeholder; adding a parameter
					// for it would shift every later binding.
					if (null != entry.getValue()) {
						whereClause.andCompare(prefix, FIELDS[entry.getKey()],"=");
						params.add(entry.getValue());
					}
					else {
						whereClause.and(new Expr.IsNull(prefix, FIELDS[entry.getKey()], true));
					}
				}
				qSel.where(whereClause);
				PrepStmt ps = sc.prepareStatement(qSel.toString());
				// Parameter indexes start at 1, as the statement API expects.
				int ip = 1;
				for( Object param: params ) {
					ps.setObject(ip++,param);
				}
				ResSet rs = ps.executeQuery();
				while( rs.next() ) {
					Object[] arr = new Object[FIELDS.length];
					for(int i=0; i < FIELDS.length; i++) {
						// Result column i+1 maps to FIELDS[i], which relies on PQGet selecting in
						// FIELDS order.
						arr[i] = fields[i].getResponseValue(rs.getObject(i+1));
					}
					// arr[0] is the file id; its parent file is needed to work out the effective
					// secret level.
					long parentId = gen.getParentsInfo((Long) arr[0]).getParentFileId();
					// Combines the parent id with the row's own secret_level (index SL_FIELD) into
					// the level the row is checked against.
					int actualFileSL = IActualFileSecretLevel.Helper.actualFileSecretLevel(parentId, (Integer) arr[SL_FIELD]);
					// A row is kept only when its level does not exceed the user's: with userSL 2,
					// a file at level 2 is kept and one at level 3 is dropped.
					if( actualFileSL <= userSL)
						res.add(arr);
				}
			}
			finally {
				sc.close();
			}
			
			return new DSIterator() {				
				Iterator<Object[]> m_i = res.iterator();
					
				// Lists all 21 FIELDS indexes in order, since each row array holds every column
				// whatever reqFields asked for.
				public int[] getFields() {
					return new int[] {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20};		
				}				
				public boolean hasNext() {
					return m_i.hasNext();
				}				
				public Object[] next() {
					return m_i.next();
				}				
				public void remove() {
				}
			};
		}		
	}
	
	/**
	 * Fills f_path from parent_id by walking up the parent chain and joining node names through
	 * PathCalculator.
	 */
	public static class PathFilterFactory implements IDSFilterFactory {

		static class PathFilter implements IDSFilterFactory.IDSFilter {
			private PathCalculator m_pc;
			PathFilter(PathCalculator pc) {
				m_pc = pc;
			}
			public Object[] calculateFields(Object... reqFields) {
				// reqFields[0] is the source column value, a Long node id; the path is returned as
				// the single derived value.
				return new Object[]{m_pc.getPath((Long)reqFields[0])};
			}
		}
		
		@Override
		public IDSFilter createFilter(DSView view) {
			// Nodes in this set stop the upward walk: getParentId returns null for them, so a path
			// never goes above a reserved section or the current user's own node.
			final HashSet<Long> sections = new HashSet<Long>();
			sections.add(SrvApiConsts.ReservedKeys.PUBLIC_SECTION.getKey());
			sections.add(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey());
			sections.add(SrvApiConsts.ReservedKeys.ROOT.getKey());
			sections.add(SrvApiConsts.ReservedKeys.GROUND.getKey());
			sections.add(SrvApiAlgs.getICurrentUser().getCurrentUserID());
			return new PathFilter(new PathCalculator(
					new NodeCache(new ITreeCache.IParentGetter(){
						IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
						// Filetype id of projects, resolved once per parent getter; a node whose
						// collection type equals it also ends the walk.
						long FT_PROJECT_ID = Helper.getFiletypeId(FTProject.class);
						@Override
						public Long getParentId(long idNode)
								throws ITreeCache.ENodeIsOutOfTree {
							// Stops before calling getParentsInfo, so reserved nodes are never
							// looked up.
							if( sections.contains(idNode) ) return null;
							IFileApi.ParentsInfo pi = gen.getParentsInfo(idNode);
							if( FT_PROJECT_ID == pi.getCollectionType() )
								return null;
							// Any other node continues upward through its parent file.
							return pi.getParentFileId();
						}}), 
						new INameGetter() {
							IFlatCache fc = SrvApiAlgs.getIFlatCache();
							public String getName(long id) {
								// Takes the node's name from its TFile row in the flat cache; this
								// name becomes the path segment for the node.
								ITableRow tabRow = fc.getNode(id).getNodeItem(ITableRow.class, TFile.class.getName()).getInterface();
								return (String)tabRow.getField(TFile.name);
							}							
						}));
		}
		
	}

	/**
	 * Runs the base population first and then sets mustBeFilteredByWhere to true, overriding
	 * whatever the base left in that flag.
	 */
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,
			CustomDataset.RawResponse res) {
		super.populateRawResponse(ctx, req, res);
		res.mustBeFilteredByWhere = true;
	}


	
	/**
	 * Holds no per-view state, so the same instance acts as both factory and filter.
	 */
	static class CanBeAssignedFilter implements IDSFilterFactory, IDSFilterFactory.IDSFilter  {
		public IDSFilter createFilter(DSView view) {
			return this;
		}
		/**
		 * reqFields[0] is the filetype id; the result is the small integer 1 or 0 stored in the
		 * f_can_be_assigned column.
		 */
		public Object[] calculateFields(Object... reqFields) {
			// 64 is the filetype flag checked for assignability
			return new Object[]{Helper.getFiletype((Long)reqFields[0]).containsFlag(IFiletype.FF_CAN_BE_ASSIGNED) ? 1 : 0};
		}		
	}
	
	/**
	 * Fills is_active from TFile.id; like the other stateless filters, it returns itself from
	 * createFilter.
	 */
	static class IsActiveFilter implements IDSFilterFactory, IDSFilterFactory.IDSFilter  {
		public IDSFilter createFilter(DSView view) {
			return this;
		}

		public Object[] calculateFields(Object... reqFields) {
			// reqFields[0] is the file id; the value comes from that file's IIsActive item as a
			// boolean.
			return new Object[]{Helper.getTCItem((Long) reqFields[0], IIsActive.class).isActive()};
		}		
	}
	
	/**
	 * Maps the file's raw state column to the ord value used for the f_ord column.
	 */
	static class OrdFilter implements IDSFilterFactory, IDSFilterFactory.IDSFilter  {
		public IDSFilter createFilter(DSView view) {
			return this;
		}

		public Object[] calculateFields(Object... reqFields) {
			// reqFields[0] is the stored state value; fromDbValue turns it into an FTFile.State
			// before ProjectOverviewHelper ranks it.
			FTFile.State s = FTFile.State.fromDbValue(reqFields[0]);
			return new Object[]{FTFile.ProjectOverviewHelper.getOrd(s)};
		}
	}
}
