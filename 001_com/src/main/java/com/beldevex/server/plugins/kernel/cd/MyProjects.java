/*
 * Defines a read-only dataset that starts from the current user's user-to-project records and adds
 * each linked project's name, state, modification value, key, default-view settings, group name,
 * parent project, file type and an is-active flag. The static field descriptors are all
 * write-denied. The static factory chain tells DSCustomDataset which table row and column fills
 * each field, and IsActiveFilter computes is_active from the project id. Every instance shares
 * that one factory, then registers each field as a column readable by the reserved users group,
 * plus a dataset-level read ACL for that group.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.view.DSCustomDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSFactoryCreator;
import com.beldevex.server.plugins.kernel.cd.view.DSView;
import com.beldevex.server.plugins.kernel.cd.view.DSViewFactory;
import com.beldevex.server.plugins.kernel.cd.view.IDSFilterFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileDefaults;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IIsActive;

/**
 * All data comes from f_factory through the superclass; this class adds only field definitions,
 * column registration and the is-active calculation.
 */
public class MyProjects extends DSCustomDataset{
	public static final FTF_SMALLINT f_status = new FTF_SMALLINT("status");
	public static final FTF_NVARCHAR f_project_name = new FTF_NVARCHAR("project_name", 255);
	public static final FTF_NVARCHAR f_group_name = new FTF_NVARCHAR("group_name", 255);
	public static final FTF_LONG f_parent_project_id = new FTF_LONG("parent_project_id");
	/**
	 * The project and user-to-project references both point at FTFile, while group_id points at
	 * FTGroup.
	 */
	public static final FTF_FILETYPEREF f_project_id = new FTF_FILETYPEREF("project_id", FTFile.class.getName());
	public static final FTF_FILETYPEREF f_user_to_project_id = new FTF_FILETYPEREF("user_to_project_id", FTFile.class.getName());	
	public static final FTF_FILETYPEREF f_group_id = new FTF_FILETYPEREF("group_id", FTGroup.class.getName());	
	public static final FTF_FILETYPEREF f_project_file_type_id = new FTF_FILETYPEREF("project_file_type_id", FTFiletype.class.getName());
	public static final FTF_SMALLINT f_is_active = new FTF_SMALLINT("is_active");
	public static final FTF_NVARCHAR f_key_upper = new FTF_NVARCHAR("key_upper", 255);
	public static final FTF_SMALLINT f_default_view = new FTF_SMALLINT("default_view");
	public static final FTF_NVARCHAR f_default_view_name = new FTF_NVARCHAR("default_view_name", 255);
	public static final FTF_SMALLINT f_show_dashboard = new FTF_SMALLINT("show_dashboard");
	public static final FTF_SMALLINT f_manager_level = new FTF_SMALLINT("manager_level");
	public static final FTF_LONG f_modified = new FTF_LONG("modified");
	

	static {
		// Marks every descriptor declared above as write-denied, so no column of this dataset
		// accepts writes through these fields. Because this runs when the class is initialised, it
		// takes effect before f_factory and any instance use the fields.
		f_status.setIsWriteDenied(true);
		f_project_name.setIsWriteDenied(true);
		f_group_name.setIsWriteDenied(true);
		f_parent_project_id.setIsWriteDenied(true);
		f_project_id.setIsWriteDenied(true);
		f_user_to_project_id.setIsWriteDenied(true);
		f_group_id.setIsWriteDenied(true);
		f_project_file_type_id.setIsWriteDenied(true);
		f_is_active.setIsWriteDenied(true);
		f_key_upper.setIsWriteDenied(true);
		f_default_view.setIsWriteDenied(true);
		f_default_view_name.setIsWriteDenied(true);
		f_show_dashboard.setIsWriteDenied(true);
		f_manager_level.setIsWriteDenied(true);
		f_modified.setIsWriteDenied(true);

	}
	
	/**
	 * Declares no fields of its own; it is passed as the table class to each addColumn call.
	 */
	public static class Table extends TableDef{
		
	};
	
	/**
	 * Built once and shared by every instance. The order of the steps matters: userFields fills
	 * user_to_project_id from TBase.id, plus group_id and manager_level. Only then can the TFile
	 * row addressed by group_id supply group_name. parentsInfo takes f_user_to_project_id last,
	 * after that field is mapped. The TFile, TFileKey and TFileDefaults rows are addressed by
	 * f_project_id, and the second parentsInfo takes f_project_id last. addFilter is given
	 * f_project_id before f_is_active, with IsActiveFilter computing the value.
	 */
	static final DSViewFactory f_factory = new DSFactoryCreator(MyProjects.class.getName())
		.userFields(FTUserToProject.userId, FTUserToProject.class)
			.field(f_user_to_project_id, TBase.id)
			.field(f_group_id, FTUserToProject.groupId)
			.field(f_manager_level, FTUserToProject.f_manager_level)
		.end()
		.tableRow(TFile.class.getName(), f_group_id)
			.field(f_group_name, TFile.name)
		.end()
		.parentsInfo(f_project_id, f_user_to_project_id)
		.tableRow(TFile.class.getName(), f_project_id)
			.field(f_project_name, TFile.name)
			.field(f_status, TFile.state)
			.field(f_modified, TFile.modified)
		.end()	
		.tableRow(TFileKey.class.getName(), f_project_id)
			.field(f_key_upper, TFileKey.key_upper)
		.end()	
		.tableRow(TFileDefaults.class.getName(), f_project_id)
			.field(f_default_view, TFileDefaults.default_view)
			.field(f_default_view_name, TFileDefaults.default_view_name)
			.field(f_show_dashboard, TFileDefaults.show_dashboard)
		.end()	
		.parentsInfo(f_parent_project_id, f_project_file_type_id, f_project_id)
		.addFilter(f_project_id, f_is_active, new IsActiveFilter())
		.getFactory();
	{
		// This instance initializer runs after super(f_factory) and before the constructor body.
		// It registers all fifteen fields as columns with READ access for the reserved users group
		// under the key item0.
		addColumn(Table.class, f_status)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_project_name)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_group_name)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_parent_project_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_project_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_user_to_project_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_group_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_project_file_type_id)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_is_active)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_key_upper)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_default_view)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_default_view_name)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_show_dashboard)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		// Grants the same group READ access on the dataset as a whole, separate from the
		// per-column grants around it.
		acl()
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_manager_level)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();
		addColumn(Table.class, f_modified)
		.addAccess("item0", SrvApiConsts.ReservedKeys.GRP_USERS.getKey(), Consts.AccessType.READ)
		.end();

	}

	
	/**
	 * Acts as both the filter factory and the filter. It holds no state, so one instance serves
	 * every view.
	 */
	static class IsActiveFilter implements IDSFilterFactory, IDSFilterFactory.IDSFilter{

		/**
		 * Ignores the view and returns this same object, so every view shares one filter.
		 */
		@Override
		public IDSFilter createFilter(DSView view) {
			return this;
		}

		/**
		 * Casts reqFields[0] to Long, reads the IIsActive item of that node through
		 * Helper.getTCItem and returns its isActive() result as a one-element array. A first
		 * argument that is not a Long fails with ClassCastException.
		 */
		@Override
		public Object[] calculateFields(Object... reqFields) {
			return new Object[]{ Helper.getTCItem((Long) reqFields[0], IIsActive.class).isActive()};
		}

	}
	
	/**
	 * Hands the shared factory to DSCustomDataset; the column registration in the initializer
	 * above follows.
	 */
	public MyProjects() {
		super(f_factory);
	}
}
