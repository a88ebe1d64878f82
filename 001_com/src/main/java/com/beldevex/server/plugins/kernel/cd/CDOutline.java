/*
 * Defines a read-only dataset whose columns come from static field descriptors, including scalar
 * columns and references that name FTFile, FTUser and other classes. When the class initializes,
 * the static block marks most descriptors as write-denied. The constructor then registers every
 * descriptor as a column of Table, with a READ grant for everyone, and adds a dataset-wide READ
 * grant for project readers. Header and field-name string constants supply keys for aggregates,
 * milestones, issue sources, passive content, table of contents and filetypes. Filling a raw
 * response is handed to the IOlRawResponseBuilder that ApiStack returns.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_IDS;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SIMPLE;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IOlRawResponseBuilder;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

/**
 * Column metadata sits in static descriptors shared by every instance, while each instance builds
 * its own column registrations and ACL in the constructor; populateRawResponse is the only
 * overridden behaviour shown.
 */
public class  CDOutline extends DBOCustomDataset
{
	/**
	 * Empty TableDef subclass whose class object is passed to each addColumn call, so all columns
	 * here are registered under this one table key.
	 */
	static public class Table extends TableDef {}
	/**
	 * Descriptors are static and final, so the same objects, and any write-denied flag set on
	 * them, are shared by all CDOutline instances and by any other code that refers to them.
	 */
	static public final FTF_LONG f_id=new FTF_LONG("id");
	static public final FTF_NVARCHAR f_name=new FTF_NVARCHAR("name", 255);
	static public final FTF_SMALLINT f_is_active=new FTF_SMALLINT("is_active");
	static public final FTF_INT f_ordno=new FTF_INT("ordno");
	static public final FTF_SMALLINT f_status=new FTF_SMALLINT("status");
	static public final FTF_SMALLINT f_secret_level=new FTF_SMALLINT("secret_level");
	static public final FTF_SMALLINT f_severity=new FTF_SMALLINT("severity");
	static public final FTF_SMALLINT f_actor_state=new FTF_SMALLINT("actor_state");
	static public final FTF_NVARCHAR f_filetype=new FTF_NVARCHAR("filetype", 255);
	static public final FTF_NVARCHAR f_path=new FTF_NVARCHAR("path", 255);
	static public final FTF_SMALLINT f_can_be_assigned=new FTF_SMALLINT("can_be_assigned");
	static public final FTF_SMALLINT f_ord=new FTF_SMALLINT("ord");
	static public final FTF_INT f_level=new FTF_INT("level");
	static public final FTF_SMALLINT f_super_status=new FTF_SMALLINT("super_status");
	static public final FTF_SMALLINT f_super_actor_state=new FTF_SMALLINT("super_actor_state");
	static public final FTF_INT f_estimate=new FTF_INT("estimate");
	static public final FTF_INT f_super_estimate=new FTF_INT("super_estimate");
	static public final FTF_INT f_super_time_spent =new FTF_INT("super_time_spent");
	static public final FTF_INT f_super_remaining_estimate=new FTF_INT("super_remaining_estimate");
	static public final FTF_INT f_super_velocity=new FTF_INT("super_velocity");
	static public final FTF_INT f_assumed_velocity=new FTF_INT("assumed_velocity");
	static public final FTF_INT f_deficit=new FTF_INT("deficit");
	static public final FTF_INT f_deficit_perc=new FTF_INT("deficit_perc");
	static public final FTF_INT f_assumed_deficit=new FTF_INT("assumed_deficit");
	static public final FTF_INT f_assumed_deficit_perc=new FTF_INT("assumed_deficit_perc");
	static public final FTF_INT f_super_dc_count=new FTF_INT("super_dc_count");
	static public final FTF_INT f_super_dc_count_nc=new FTF_INT("super_dc_count_nc");
	static public final FTF_SYSTEMDATETIME f_created=new FTF_SYSTEMDATETIME("created");
	static public final FTF_SYSTEMDATETIME f_modified=new FTF_SYSTEMDATETIME("modified");
	static public final FTF_SYSTEMDATETIME f_due_datetime=new FTF_SYSTEMDATETIME("due_datetime");
	static public final FTF_SYSTEMDATETIME f_start_datetime=new FTF_SYSTEMDATETIME("start_datetime");
	static public final FTF_SYSTEMDATETIME f_close_datetime=new FTF_SYSTEMDATETIME("close_datetime");
	/**
	 * Reference fields take the referenced class as a name string from getName(), so moving or
	 * renaming FTFile, FTUser or the other referenced classes changes the stored string along with
	 * them.
	 */
	static public final FTF_FILETYPEREF f_parent_id=new FTF_FILETYPEREF("parent_id", FTFile.class.getName());
	/**
	 * owner, creator, modifier, assignee_id and follow_up_id all refer to FTUser; only the string
	 * passed in tells them apart.
	 */
	static public final FTF_FILETYPEREF f_owner=new FTF_FILETYPEREF("owner", FTUser.class.getName());
	static public final FTF_FILETYPEREF f_creator=new FTF_FILETYPEREF("creator", FTUser.class.getName());
	static public final FTF_FILETYPEREF f_modifier=new FTF_FILETYPEREF("modifier", FTUser.class.getName());
	static public final FTF_FILETYPEREF f_assignee_id=new FTF_FILETYPEREF("assignee_id", FTUser.class.getName());
	static public final FTF_FILETYPEREF f_follow_up_id=new FTF_FILETYPEREF("follow_up_id", FTUser.class.getName());
	static public final FTF_FILETYPEREF f_result_id=new FTF_FILETYPEREF("result_id", FTIssueResult.class.getName());
	static public final FTF_FILETYPEREF f_issue_subtype_id=new FTF_FILETYPEREF("issue_subtype_id", FTIssueSubtype.class.getName());
	static public final FTF_FILETYPEREF f_filetype_id=new FTF_FILETYPEREF("filetype_id", FTFiletype.class.getName());
	static public final FTF_FILETYPEREF f_milestone_id=new FTF_FILETYPEREF("milestone_id", FTMilestone.class.getName());

	/**
	 * Despite the gap above, these descriptors are handled like the rest: each is flagged
	 * write-denied in the static block and registered as a column in the constructor.
	 */
	static public final FTF_INT f_super_not_estimated=new FTF_INT("super_not_estimated");
	/**
	 * super_parent_id refers to FTFile just as parent_id does, as a separate second descriptor.
	 */
	static public final FTF_FILETYPEREF f_super_parent_id=new FTF_FILETYPEREF("super_parent_id",FTFile.class.getName());
	static public final FTF_INT f_importance=new FTF_INT("importance");
	static public final FTF_INT f_is_topmost_task=new FTF_INT("is_topmost_task");
	static public final FTF_INT f_est=new FTF_INT("est");
	static public final FTF_INT f_spent=new FTF_INT("spent");
	static public final FTF_INT f_sum_spent=new FTF_INT("sum_spent");
	static public final FTF_INT f_sum_est=new FTF_INT("sum_est");
	static public final FTF_INT f_sum_est_not_closed=new FTF_INT("sum_est_not_closed");
	
	/**
	 * The FTF_NAMEDDBIDREF descriptors take only a name and no referenced class, unlike the
	 * FTF_FILETYPEREF descriptors above.
	 */
	static public final FTF_NAMEDDBIDREF f_wf_id=new FTF_NAMEDDBIDREF("wf_id");
	static public final FTF_NAMEDDBIDREF f_wf_status_id=new FTF_NAMEDDBIDREF("wf_status_id");
	static public final FTF_INT f_mie_bold=new FTF_INT("mie_bold");
	static public final FTF_INT f_mie_ord=new FTF_INT("mie_ord");
	static public final FTF_SYSTEMDATETIME f_mie_datetime=new FTF_SYSTEMDATETIME("mie_datetime");
	static public final FTF_INT f_mie_unread=new FTF_INT("mie_unread");
	static public final FTF_INT f_wf_status_importance=new FTF_INT("wf_status_importance");
	/**
	 * Declared as FTF_SIMPLE but built as FTF_IDS, so code using f_tags sees only FTF_SIMPLE
	 * members unless it casts; setIsWriteDenied and addColumn accept it through the declared type.
	 */
	static public final FTF_SIMPLE f_tags=new FTF_IDS("tags");
	static public final FTF_SYSTEMDATETIME f_wf_status_datetime=new FTF_SYSTEMDATETIME("wf_status_datetime");
	

	
	static {
		// Runs once when the class initializes, after the field initializers above, because Java
		// runs static initializers in textual order and forbids reading a static field by simple
		// name before its declaration. It flags every descriptor except f_wf_id, f_wf_status_id,
		// f_mie_bold and f_mie_ord. Those four keep whatever write setting their field classes
		// start with.
		f_id.setIsWriteDenied(true);
		f_name.setIsWriteDenied(true);
		f_is_active.setIsWriteDenied(true);
		f_ordno.setIsWriteDenied(true);
		f_status.setIsWriteDenied(true);
		f_secret_level.setIsWriteDenied(true);
		f_severity.setIsWriteDenied(true);
		f_actor_state.setIsWriteDenied(true);
		f_filetype.setIsWriteDenied(true);
		f_path.setIsWriteDenied(true);
		f_can_be_assigned.setIsWriteDenied(true);
		f_ord.setIsWriteDenied(true);
		f_level.setIsWriteDenied(true);
		f_super_status.setIsWriteDenied(true);
		f_super_actor_state.setIsWriteDenied(true);
		f_estimate.setIsWriteDenied(true);
		f_super_estimate.setIsWriteDenied(true);
		f_super_time_spent.setIsWriteDenied(true);
		f_super_remaining_estimate.setIsWriteDenied(true);
		f_super_velocity.setIsWriteDenied(true);
		f_assumed_velocity.setIsWriteDenied(true);
		
		// No loop covers the descriptors, so a new descriptor that must be write-denied needs its
		// own line here as well as its declaration.
		f_deficit.setIsWriteDenied(true);
		f_deficit_perc.setIsWriteDenied(true);
		f_assumed_deficit.setIsWriteDenied(true);
		f_assumed_deficit_perc.setIsWriteDenied(true);
		f_super_dc_count.setIsWriteDenied(true);
		f_super_dc_count_nc.setIsWriteDenied(true);
		f_created.setIsWriteDenied(true);
		f_modified.setIsWriteDenied(true);
		f_due_datetime.setIsWriteDenied(true);
		f_start_datetime.setIsWriteDenied(true);
		f_close_datetime.setIsWriteDenied(true);
		
		
		// Reference descriptors are flagged the same way as scalar ones; the flag is set on the
		// shared descriptor object, not on any column registration.
		f_parent_id.setIsWriteDenied(true);
		f_owner.setIsWriteDenied(true);
		f_creator.setIsWriteDenied(true);
		f_modifier.setIsWriteDenied(true);
		f_assignee_id.setIsWriteDenied(true);
		f_follow_up_id.setIsWriteDenied(true);
		f_result_id.setIsWriteDenied(true);
		f_issue_subtype_id.setIsWriteDenied(true);
		f_filetype_id.setIsWriteDenied(true);
		f_milestone_id.setIsWriteDenied(true);
		f_super_not_estimated.setIsWriteDenied(true);
		f_super_parent_id.setIsWriteDenied(true);
		f_importance.setIsWriteDenied(true);
		f_is_topmost_task.setIsWriteDenied(true);
		// f_est and f_sum_est_not_closed are flagged before f_spent, f_sum_est and f_sum_spent, an
		// order that differs from their declarations; each line touches only its own descriptor.
		f_est.setIsWriteDenied(true);
		f_sum_est_not_closed.setIsWriteDenied(true);
		f_spent.setIsWriteDenied(true);
		f_sum_est.setIsWriteDenied(true);
		f_sum_spent.setIsWriteDenied(true);
		
		// f_mie_datetime and f_mie_unread are flagged here, while f_mie_bold and f_mie_ord,
		// declared beside them, are not.
		f_wf_status_importance.setIsWriteDenied(true);
		f_tags.setIsWriteDenied(true);
		f_wf_status_datetime.setIsWriteDenied(true);
		f_mie_datetime.setIsWriteDenied(true);
		f_mie_unread.setIsWriteDenied(true);
	}
	
	
	
	/**
	 * Every instance repeats the same registrations, so two CDOutline objects hold separate column
	 * lists built from the same shared descriptors.
	 */
	public CDOutline(){
		// Each chain registers one descriptor as a column of Table, opens an access entry keyed
		// "item0" granting READ to the everyone group, and closes it with end() before the next
		// column starts. Columns are registered in the order of these lines, not the order of the
		// declarations.
		addColumn(Table.class, f_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_name).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_is_active).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_ordno).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_status).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_secret_level).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_severity).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_actor_state).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_filetype).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_path).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_can_be_assigned).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_ord).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_level).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_super_status).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_super_actor_state).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_estimate).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_super_estimate).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_super_time_spent).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_super_remaining_estimate).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_super_velocity).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_assumed_velocity).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
			
		
		// The deficit, count and datetime columns get the same everyone READ grant as the rest; no
		// column in the constructor receives a different access type or key.
		addColumn(Table.class, f_deficit).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_deficit_perc).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_assumed_deficit).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_assumed_deficit_perc).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_super_dc_count).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_super_dc_count_nc).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_created).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_modified).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_due_datetime).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_start_datetime).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_close_datetime).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		
		
		
		// Reference descriptors go through the same addColumn call as scalar ones, passed directly
		// as FTF_FILETYPEREF objects.
		addColumn(Table.class, f_parent_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_owner).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_creator).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_modifier).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_assignee_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_follow_up_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_result_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_issue_subtype_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_filetype_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_milestone_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		// This group ends with f_est and f_sum_est_not_closed; f_spent, f_sum_spent and f_sum_est,
		// declared beside them, are registered further down.
		addColumn(Table.class, f_super_not_estimated).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_super_parent_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_importance).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_is_topmost_task).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_est).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_sum_est_not_closed).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		
		
		
		// The four descriptors left unflagged by the static block are registered here with the
		// same READ-only entry as the others; no entry in the constructor grants any other access
		// type.
		addColumn(Table.class, f_wf_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_wf_status_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_mie_bold).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_mie_ord).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		
		// spent, sum_spent and sum_est are registered after the workflow and mie columns, even
		// though they are declared before them.
		addColumn(Table.class, f_spent).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_sum_spent).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_sum_est).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		
		
		addColumn(Table.class, f_wf_status_importance).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		// f_tags is passed by its declared FTF_SIMPLE type, the same way it is flagged in the
		// static block.
		addColumn(Table.class, f_tags).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_wf_status_datetime).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_mie_datetime).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		addColumn(Table.class, f_mie_unread).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(),Consts.AccessType.READ).end();;
		
		
		
		
		// After all the columns, acl() receives one more "item0" entry granting READ to the
		// project-readers group. This is the only use of that group in the constructor, while each
		// column carries only the everyone grant.
		acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(),Consts.AccessType.READ).end();
		
	}
	
	/**
	 * super_parent_estimate is a plain TableDef.FieldDef made with createScalarField, not an FTF_
	 * descriptor. The static block does not flag it and the constructor does not register it, so
	 * it has no column registration or access entry here.
	 */
	@Deprecated
	static public final TableDef.FieldDef f_super_parent_estimate = TableDef.FieldDef.createScalarField("super_parent_estimate", TableDef.FieldDef.ColumnType.INT,false);

	// Aggregates request
	public static final String HEADER_AGGREGATES_REQUEST= "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.AggregateRequest";
	/**
	 * Short tokens listed under the aggregates-request key; unlike the header keys, they carry no
	 * package prefix.
	 */
	public static final String HEADER_AGGREGATES_REQUEST_TL_USER_STATUS = "TL_USER_STATUS";
	public static final String HEADER_AGGREGATES_REQUEST_TL_TYPE_STATUS = "TL_TYPE_STATUS";
	public static final String HEADER_AGGREGATES_REQUEST_ALL_USER_STATUS = "ALL_USER_STATUS";
	public static final String HEADER_AGGREGATES_REQUEST_ALL_USER_OVERDUE = "ALL_USER_OVERDUE";
	public static final String HEADER_AGGREGATES_REQUEST_ALL_HOURS_USER_STATUS = "ALL_HOURS_USER_STATUS";

	// Aggregates response
	public static final String HEADER_AGGREGATES_RESPONSE= "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.AggregateResponse";
	/**
	 * Plain keys declared beside HEADER_AGGREGATES_RESPONSE; FIELD_VALUE_UNKNOWN sits among them
	 * but holds a value string rather than a key.
	 */
	public static final String FIELD_NAME_USER_ID="user_id";
	static public final String FIELD_VALUE_UNKNOWN = "unknown";
	public static final String FIELD_NAME_USER_NAME="user_name";
	public static final String FIELD_NAME_VALUE="value";
	public static final String FIELD_NAME_ROWS="rows";
	public static final String FIELD_NAME_STATUS="status";
	public static final String FIELD_NAME_ISSUE_SUBTYPE="issue_subtype";
	/**
	 * These hold only the trailing strings "_id" and "_name", not whole field names; appending
	 * them to FIELD_NAME_ISSUE_SUBTYPE would give "issue_subtype_id" and "issue_subtype_name".
	 */
	public static final String FIELD_NAME_SUFFIX_ID="_id";
	public static final String FIELD_NAME_SUFFIX_NAME="_name";


	/**
	 * Header keys are written as this class's qualified name plus ".Headers." and a suffix, so
	 * they stay distinct from keys built the same way for other classes. They are literals, so
	 * moving or renaming the class does not change them.
	 */
	public static final String HEADER_MILESTONES_REQUEST= "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.MilestonesRequest";
	public static final String HEADER_ISSUE_SOURCES_REQUEST= "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.IssueSourcesRequest";
	
	/**
	 * Like the other header keys, these are plain literal strings that share the same class-name
	 * prefix.
	 */
	public static final String HEADER_INCLUDE_PASSIVE_CONTENT_REQUEST= "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.IncludePassiveContent";
	public static final String HEADER_TOC_REQUEST= "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.Toc";
	
	
	
	// Filetypes
	public static final String HEADER_FILETYPES="com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.Filetypes";
	
	
	/**
	 * Overrides the base population step without calling super, so the delegate below does all the
	 * work of filling res.
	 */
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,
			CustomDataset.RawResponse res) 
	{
		// The builder is looked up on every call rather than cached, so each call uses whatever
		// IOlRawResponseBuilder ApiStack returns at that moment.
		IOlRawResponseBuilder olrrb=ApiStack.getInterface(IOlRawResponseBuilder.class);
		// Only req and res are passed on; this method adds nothing to res itself and returns
		// nothing.
		olrrb.populateRawResponse(req, res);
	}

}
