/*
 * Exposes a read-only table of the children of a project tree: issues, milestones, requirements,
 * projects and their container types. It combines file columns, workflow columns, a filetype key
 * lookup and several computed columns. The static factory declares what to read and how to derive
 * the extra columns. The filters defined here each turn one source value into one output value and
 * act as their own factory. The constructor registers each field as a column of Table with a read
 * grant, so the field list, the static block, the factory and the constructor have to be kept in
 * step when a column is added. getFileFields reuses the same factory to fetch chosen columns of a
 * single item.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.view.DSCustomDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSFactoryCreator;
import com.beldevex.server.plugins.kernel.cd.view.DSView;
import com.beldevex.server.plugins.kernel.cd.view.DSViewFactory;
import com.beldevex.server.plugins.kernel.cd.view.HasValueFilter;
import com.beldevex.server.plugins.kernel.cd.view.IDSFilterFactory;
import com.beldevex.server.plugins.kernel.cd.view.PathFilterFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTMilestones;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTRequirements;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IIsActive;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProjectOverview extends DSCustomDataset{

	public static final FTF_LONG f_id = new FTF_LONG("id");

	public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR("name",255);

	public static final FTF_LONG f_descr = new FTF_LONG("descr");

	public static final FTF_SMALLINT f_is_active = new FTF_SMALLINT("is_active");

	public static final FTF_INT f_ordno = new FTF_INT("ordno");

	public static final FTF_SMALLINT f_status = new FTF_SMALLINT("status");

	public static final FTF_SMALLINT f_secret_level = new FTF_SMALLINT("secret_level");

	public static final FTF_SMALLINT f_severity = new FTF_SMALLINT("severity");

	public static final FTF_SMALLINT f_actor_state = new FTF_SMALLINT("actor_state");

	/**
	 * Not read from the file tables: filled by the tableRow step of the factory, which looks up
	 * TFileKey by f_filetype_id and copies its key.
	 */
	public static final FTF_NVARCHAR f_filetype = new FTF_NVARCHAR("filetype",255);

	/**
	 * Not stored; derived from TFile.parent_id by PathFilterFactory.
	 */
	public static final FTF_NVARCHAR f_path = new FTF_NVARCHAR("path",255);

	/**
	 * Computed by CanBeAssignedFilter from f_filetype_id as 1 or 0.
	 */
	public static final FTF_SMALLINT f_can_be_assigned = new FTF_SMALLINT("can_be_assigned");

	/**
	 * Computed by HasValueFilter from TFileWorkflow.start_datetime; the due variant below does the
	 * same with due_datetime.
	 */
	public static final FTF_SMALLINT f_start_datetime_has_value = new FTF_SMALLINT("start_datetime_has_value");

	public static final FTF_SMALLINT f_due_datetime_has_value = new FTF_SMALLINT("due_datetime_has_value");

	public static final FTF_SYSTEMDATETIME f_created = new FTF_SYSTEMDATETIME("created");

	public static final FTF_SYSTEMDATETIME f_modified = new FTF_SYSTEMDATETIME("modified");

	public static final FTF_SYSTEMDATETIME f_due_datetime = new FTF_SYSTEMDATETIME("due_datetime");

	public static final FTF_SYSTEMDATETIME f_start_datetime = new FTF_SYSTEMDATETIME("start_datetime");

	public static final FTF_SYSTEMDATETIME f_close_datetime = new FTF_SYSTEMDATETIME("close_datetime");

	/**
	 * Typed references: each names the filetype class its id points to, for example parent_id
	 * points to an FTFile and the user fields to FTUser.
	 */
	public static final FTF_FILETYPEREF f_parent_id = new FTF_FILETYPEREF("parent_id", FTFile.class.getName());

	public static final FTF_FILETYPEREF f_owner = new FTF_FILETYPEREF("owner", FTUser.class.getName());

	public static final FTF_FILETYPEREF f_creator = new FTF_FILETYPEREF("creator", FTUser.class.getName());

	public static final FTF_FILETYPEREF f_modifier = new FTF_FILETYPEREF("modifier", FTUser.class.getName());

	public static final FTF_FILETYPEREF f_result_id = new FTF_FILETYPEREF("result_id", FTIssueResult.class.getName());

	public static final FTF_FILETYPEREF f_assignee_id = new FTF_FILETYPEREF("assignee_id", FTUser.class.getName());

	public static final FTF_FILETYPEREF f_follow_up_id = new FTF_FILETYPEREF("follow_up_id", FTUser.class.getName());

	public static final FTF_FILETYPEREF f_issue_subtype_id = new FTF_FILETYPEREF("issue_subtype_id", FTIssueSubtype.class.getName());

	/**
	 * Input to both the TFileKey lookup that fills f_filetype and to CanBeAssignedFilter, so those
	 * two columns depend on it.
	 */
	public static final FTF_FILETYPEREF f_filetype_id = new FTF_FILETYPEREF("filetype_id", FTFiletype.class.getName());

	public static final FTF_FILETYPEREF f_milestone_id = new FTF_FILETYPEREF("milestone_id", FTMilestone.class.getName());

	/**
	 * Sort position computed by OrdFilter from TFile.state.
	 */
	public static final FTF_SMALLINT f_ord = new FTF_SMALLINT("ord");

	static {
		// Each declared field is marked write-denied, which keeps the whole dataset read-only; a
		// newly added field needs the same call here.
		f_id.setIsWriteDenied(true);
		f_name.setIsWriteDenied(true);
		f_descr.setIsWriteDenied(true);
		f_is_active.setIsWriteDenied(true);
		f_ordno.setIsWriteDenied(true);
		f_status.setIsWriteDenied(true);
		f_secret_level.setIsWriteDenied(true);
		f_severity.setIsWriteDenied(true);
		f_actor_state.setIsWriteDenied(true);
		f_filetype.setIsWriteDenied(true);
		f_path.setIsWriteDenied(true);
		f_can_be_assigned.setIsWriteDenied(true);
		f_start_datetime_has_value.setIsWriteDenied(true);
		f_due_datetime_has_value.setIsWriteDenied(true);
		f_created.setIsWriteDenied(true);
		f_modified.setIsWriteDenied(true);
		f_due_datetime.setIsWriteDenied(true);
		f_start_datetime.setIsWriteDenied(true);
		f_close_datetime.setIsWriteDenied(true);
		f_parent_id.setIsWriteDenied(true);
		f_owner.setIsWriteDenied(true);
		f_creator.setIsWriteDenied(true);
		f_modifier.setIsWriteDenied(true);
		f_result_id.setIsWriteDenied(true);
		f_assignee_id.setIsWriteDenied(true);
		f_follow_up_id.setIsWriteDenied(true);
		f_issue_subtype_id.setIsWriteDenied(true);
		f_filetype_id.setIsWriteDenied(true);
		f_milestone_id.setIsWriteDenied(true);
		f_ord.setIsWriteDenied(true);
	}

	/**
	 * Each filter class here is both factory and filter: createFilter returns the same instance
	 * for every view, which works because calculateFields keeps no state.
	 */
	static class CanBeAssignedFilter implements IDSFilterFactory, IDSFilterFactory.IDSFilter {
		@Override
		public IDSFilter createFilter(DSView view) {
			return this;
		} // createFilter

		@Override
		public Object[] calculateFields(Object... reqFields) {
			// reqFields[0] is the filetype id; the result is 1 when that filetype carries
			// FF_CAN_BE_ASSIGNED and 0 otherwise, so the column holds a small integer flag rather
			// than a boolean.
			return new Object[] { Helper.getFiletype((Long)reqFields[0]).containsFlag(IFiletype.FF_CAN_BE_ASSIGNED) ? 1 : 0};
		}
	}

	static class IsActiveFilter implements IDSFilterFactory, IDSFilterFactory.IDSFilter {
		@Override
		public IDSFilter createFilter(DSView view) {
			return this;
		} // createFilter

		@Override
		public Object[] calculateFields(Object... reqFields) {
			// reqFields[0] is the item id; the item is fetched as IIsActive and its isActive
			// answer becomes the single output value.
			return new Object[] { Helper.getTCItem((Long) reqFields[0], IIsActive.class).isActive()};
		}
	}

	static class OrdFilter implements IDSFilterFactory, IDSFilterFactory.IDSFilter {
		@Override
		public IDSFilter createFilter(DSView view) {
			return this;
		} // createFilter

		@Override
		public Object[] calculateFields(Object... reqFields) {
			// reqFields[0] is the raw stored state; it is converted to FTFile.State first so that
			// getOrd can map it to a sort position.
			FTFile.State s = FTFile.State.fromDbValue(reqFields[0]);
			return new Object[] { FTFile.ProjectOverviewHelper.getOrd(s) };
		}
	}

	/**
	 * Builds the view over the children of the requested parent, limited to the seven listed
	 * filetypes, with TFile.id as the row id. After the base fields, parentsInfo links
	 * TFile.parent_id and TFile.id with f_filetype_id, tableRow turns that id into the f_filetype
	 * key string, and each addFilter names a source column, the output column and the filter that
	 * derives it, for example TFile.state to f_ord through OrdFilter. It is built once and shared
	 * by every instance and by getFileFields.
	 */
	static final DSViewFactory factory = new DSFactoryCreator(ProjectOverview.class.getName())
			.childsView()
			.filetype(FTIssue.class)
			.filetype(FTIssues.class)
			.filetype(FTMilestone.class)
			.filetype(FTMilestones.class)
			.filetype(FTProject.class)
			.filetype(FTRequirement.class)
			.filetype(FTRequirements.class)
			.field(TFile.id)
			.field(TFile.created)
			.field(TFile.creator)
			.field(TFile.modified)
			.field(TFile.modifier)
			.field(TFile.owner)
			.field(TFile.name)
			.field(TFile.descr)
			.field(TFile.ordno)
			.field(TFile.secret_level)
			.field(TFile.state)
			.field(TFileWorkflow.result_id)
			.field(TFileWorkflow.due_datetime)
			.field(TFileWorkflow.start_datetime)
			.field(TFileWorkflow.assignee_id)
			.field(TFileWorkflow.follow_up_id)
			.field(TFileWorkflow.issue_subtype_id)
			.field(TFileWorkflow.severity)
			.field(TFileWorkflow.actor_state)
			.field(TFileWorkflow.close_datetime)
			.field(TFileWorkflow.milestone_id)
			.idColumn(TFile.id)
			.end()
			.parentsInfo(TFile.parent_id, f_filetype_id, TFile.id)
			.tableRow(TFileKey.class.getName(), f_filetype_id).field(f_filetype, TFileKey.key).end()
			.addFilter(TFile.parent_id, f_path, new PathFilterFactory())
			.addFilter(TFileWorkflow.start_datetime, f_start_datetime_has_value, new HasValueFilter())
			.addFilter(TFileWorkflow.due_datetime, f_due_datetime_has_value, new HasValueFilter())
			.addFilter(f_filetype_id, f_can_be_assigned, new CanBeAssignedFilter())
			.addFilter(TFile.id, TFile.is_active, new IsActiveFilter())
			.addFilter(TFile.state, f_ord, new OrdFilter())
			.getFactory();

	public ProjectOverview() {
		// The shared static factory supplies the rows; this instance only adds column and access
		// metadata.
		super(factory);
		// Twenty-eight of the thirty columns grant read to everyone under entry key item0;
		// milestone_id and ord further down grant it to project readers instead.
		addColumn(Table.class, f_id)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_name)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_descr)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_is_active)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_ordno)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_status)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_secret_level)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_severity)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_actor_state)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_filetype)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_path)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_can_be_assigned)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_start_datetime_has_value)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_due_datetime_has_value)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_created)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_modified)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_due_datetime)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_start_datetime)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_close_datetime)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_parent_id)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_owner)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_creator)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_modifier)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_result_id)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_assignee_id)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_follow_up_id)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_issue_subtype_id)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_filetype_id)
			.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ)
		.end();

		addColumn(Table.class, f_milestone_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ)
	.end();

		addColumn(Table.class, f_ord)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ)
	.end();

		// Dataset-level grant of read to project readers, separate from the per-column grants
		// above.
		acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ).end();
	}

	/**
	 * Empty type that serves as the table key for each addColumn call.
	 */
	static public class Table extends TableDef {
	}

	/**
	 * Reads one item through the same view: the request is scoped to projectId as parent and
	 * filtered to the given id. It returns the first row as an Object array of the requested
	 * columns, or null when the view yields no row for that parent and id. It uses only the static
	 * factory, not this instance's column setup.
	 */
	public Object[] getFileFields(long projectId, long id, String[] fields) {
		CollectionViewRequest req = new CollectionViewRequest();
		req.setParentId(projectId);
		req.setColumns(Arrays.asList(fields));
		// The where-map is keyed by the TFile id column name, so it matches on the item id.
		req.getWhere().put(TFile.id.getName(), id);
		DSView view = factory.getIterator(req);
		Iterator<List<Object>> iter = view.iterator();
		// Only the first row is used; null means no match, so callers must check for null before
		// indexing.
		return iter.hasNext()? iter.next().toArray(): null;
	}
	
	
}
