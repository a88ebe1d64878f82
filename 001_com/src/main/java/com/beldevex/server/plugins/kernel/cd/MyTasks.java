/*
 * Declares the column layout and read access of a read-only task dataset, and builds per-user path
 * calculators for node names. The static block makes every FTF_* field write-denied. The
 * constructor registers those same fields as columns readable by the reserved users group, plus a
 * dataset-level read ACL. createPathCalculator pairs a NodeCache with a name getter. The
 * NodeCache's parent lookup stops at any node where the given user has a membership, and the name
 * getter reads TFile.name from the flat cache.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.StdParentGetter;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.filesystem.path.INameGetter;
import com.beldevex.server.plugins.kernel.filesystem.path.NodeCache;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IUserMembership;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.Api;

/**
 * Extends DBOCustomDataset rather than DSCustomDataset, so no view factory is passed in. Columns
 * are added directly in the constructor.
 */
public class MyTasks extends DBOCustomDataset{

	/**
	 * These three constants are the TFileWorkflow column definitions themselves, exposed under
	 * dataset-style names, not new descriptors.
	 */
	public static final TableDef.FieldDef f_workflow_def_id = TFileWorkflow.workflow_def_id;
	public static final TableDef.FieldDef f_activity_key = TFileWorkflow.activity_key;
	public static final TableDef.FieldDef f_activity_hint = TFileWorkflow.activity_hint;
	
	/**
	 * Scalar SMALLINT definitions created through TableDef.FieldDef. They are not among the fields
	 * made write-denied below or registered as columns in the constructor.
	 */
	public static final TableDef.FieldDef f_i_was_assignee = TableDef.FieldDef.createScalarField("i_was_assignee", TableDef.FieldDef.ColumnType.SMALLINT, false);
	public static final TableDef.FieldDef f_i_was_responsible = TableDef.FieldDef.createScalarField("i_was_responsible", TableDef.FieldDef.ColumnType.SMALLINT, false);
	public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR("name", 255);
	public static final FTF_INT f_ordno = new FTF_INT("ordno");
	public static final FTF_SMALLINT f_status = new FTF_SMALLINT("status");
	public static final FTF_SMALLINT f_severity = new FTF_SMALLINT("severity");
	public static final FTF_NVARCHAR f_path = new FTF_NVARCHAR("path", 256);
	/**
	 * type_id, id and parent_id refer to FTFile; owner, creator, modifier, assignee_id and
	 * follow_up_id refer to FTUser.
	 */
	public static final FTF_FILETYPEREF f_type_id = new FTF_FILETYPEREF("type_id", FTFile.class.getName());
	public static final FTF_FILETYPEREF f_id = new FTF_FILETYPEREF("id", FTFile.class.getName());	
	public static final FTF_FILETYPEREF f_owner = new FTF_FILETYPEREF("owner", FTUser.class.getName());	
	public static final FTF_FILETYPEREF f_creator = new FTF_FILETYPEREF("creator", FTUser.class.getName());	
	public static final FTF_FILETYPEREF f_modifier = new FTF_FILETYPEREF("modifier", FTUser.class.getName());	
	public static final FTF_FILETYPEREF f_assignee_id = new FTF_FILETYPEREF("assignee_id", FTUser.class.getName());	
	public static final FTF_FILETYPEREF f_follow_up_id = new FTF_FILETYPEREF("follow_up_id", FTUser.class.getName());	
	public static final FTF_FILETYPEREF f_issue_subtype_id = new FTF_FILETYPEREF("issue_subtype_id", FTIssueSubtype.class.getName());
	public static final FTF_SYSTEMDATETIME f_created = new FTF_SYSTEMDATETIME("created");
	public static final FTF_SYSTEMDATETIME f_modified = new FTF_SYSTEMDATETIME("modified");
	public static final FTF_SYSTEMDATETIME f_start_datetime = new FTF_SYSTEMDATETIME("start_datetime");
	public static final FTF_SYSTEMDATETIME f_due_datetime = new FTF_SYSTEMDATETIME("due_datetime");
	public static final FTF_SYSTEMDATETIME f_close_datetime = new FTF_SYSTEMDATETIME("close_datetime");
	public static final FTF_SMALLINT f_actor_state = new FTF_SMALLINT("actor_state");
	public static final FTF_SMALLINT f_folder = new FTF_SMALLINT("folder");
	public static final FTF_SMALLINT f_ord = new FTF_SMALLINT("ord");
	public static final FTF_NVARCHAR f_filetype = new FTF_NVARCHAR("filetype", 256);
	public static final FTF_SMALLINT f_is_active = new FTF_SMALLINT("is_active");
	public static final FTF_FILETYPEREF f_milestone_id = new FTF_FILETYPEREF("milestone_id", FTMilestone.class.getName());
	public static final FTF_FILETYPEREF f_parent_id = new FTF_FILETYPEREF("parent_id", FTFile.class.getName());


	static {
		// Only the FTF_* descriptors are marked here. The TableDef.FieldDef constants at the top
		// of the class are left as they are.
		f_name.setIsWriteDenied(true);
		f_ordno.setIsWriteDenied(true);
		f_status.setIsWriteDenied(true);
		f_severity.setIsWriteDenied(true);
		f_path.setIsWriteDenied(true);
		f_type_id.setIsWriteDenied(true);
		f_id.setIsWriteDenied(true);
		f_owner.setIsWriteDenied(true);
		f_creator.setIsWriteDenied(true);
		f_modifier.setIsWriteDenied(true);
		f_assignee_id.setIsWriteDenied(true);
		f_follow_up_id.setIsWriteDenied(true);
		f_issue_subtype_id.setIsWriteDenied(true);
		f_created.setIsWriteDenied(true);
		f_modified.setIsWriteDenied(true);
		f_start_datetime.setIsWriteDenied(true);
		f_due_datetime.setIsWriteDenied(true);
		f_close_datetime.setIsWriteDenied(true);
		f_actor_state.setIsWriteDenied(true);
		f_folder.setIsWriteDenied(true);
		f_ord.setIsWriteDenied(true);
		f_filetype.setIsWriteDenied(true);
		f_is_active.setIsWriteDenied(true);
		f_milestone_id.setIsWriteDenied(true);
		f_parent_id.setIsWriteDenied(true);
	}
	
	
	/**
	 * Carries no fields; each addColumn call in the constructor uses it as the table class.
	 */
	public static class Table extends TableDef{
		
	};

	
	public static class PQInnerGet extends PrepSql{
	}
	
	/**
	 * Adds nothing to res: no rows or fields are written here.
	 */
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,
		CustomDataset.RawResponse res) {
		
	}

	/**
	 * Returns a new calculator on each call. The userId is captured by the anonymous parent
	 * getter, so a calculator answers only for the user it was built for.
	 */
	public static PathCalculator createPathCalculator(final long userId) {
		return new
			PathCalculator(
				new NodeCache(
					new ITreeCache.IParentGetter(){
						// Both helpers are created once per parent getter, so each calculator has
						// its own pair and reuses them across lookups.
						StdParentGetter m_stdGetter = new StdParentGetter();
						IUserMembership.IParentUserMembershipGetter m_membership = new FTUserToProject();
						
						// Returns null for any node where userId has a membership, and the
						// standard parent otherwise. Example: task 30 sits under folder 20, which
						// sits under project 10, and the user belongs only to 10. getParentId(30)
						// gives 20, getParentId(20) gives 10, and getParentId(10) gives null. So
						// the upward chain ends at the user's own project instead of the tree
						// root.
						@Override
						public Long getParentId(long idNode) throws ITreeCache.ENodeIsOutOfTree {
							Long res = null;
							// The membership check comes before the standard lookup, so the
							// standard getter is only consulted for nodes the user is not a member
							// of. Its ENodeIsOutOfTree can still propagate from that call.
							if(m_membership.getUserMembership(idNode, userId).isEmpty())
								res = m_stdGetter.getParentId(idNode);
							return res;
						}
					}
				)
				,new INameGetter(){
					// The flat cache is fetched once, when the name getter is created, and every
					// later getName call reuses it.
					IFlatCache fc = SrvApiAlgs.getIFlatCache();
					
					@Override
					public String getName(long id) {
						// Looks up the node by id, then its ITableRow item for TFile, and casts
						// the returned interface to ITableRow to read columns.
						ITableRow tabRow=(ITableRow)fc.getNode(id).getNodeItem(ITableRow.class, TFile.class.getName()).getInterface();
						// The name is the TFile.name column of that row, cast to String.
						return (String) tabRow.getField(TFile.name);
					}
					
				}
			);
		
	};
	
	/**minimal id of DataSet table*/
	static final int DATA_START_ID_DATASET = 0x2;
	
	/**
	 * Registers the same FTF_* fields that the static block marks write-denied, in the same order.
	 * Each column is readable by the reserved users group under the key item0.
	 */
	public MyTasks() {
		addColumn(Table.class, f_name)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_ordno)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_status)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_severity)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_path)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_type_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_owner)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_creator)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_modifier)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_assignee_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_follow_up_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_issue_subtype_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_created)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_modified)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_start_datetime)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_due_datetime)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_close_datetime)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_actor_state)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_folder)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_ord)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_filetype)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_is_active)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_milestone_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_parent_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		// Adds dataset-level READ access for the same group, after all per-column grants.
		acl()
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
	}
}
