package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.view.DSCustomDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSFactoryCreator;
import com.beldevex.server.plugins.kernel.cd.view.DSView;
import com.beldevex.server.plugins.kernel.cd.view.DSViewFactory;
import com.beldevex.server.plugins.kernel.cd.view.IDSFilterFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.StdParentGetter;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.filesystem.path.INameGetter;
import com.beldevex.server.plugins.kernel.filesystem.path.NodeCache;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TUserMembership;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IParents;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class UserConnections extends DSCustomDataset {
	public static final FTF_NVARCHAR f_connection_filetype = new FTF_NVARCHAR("connection_filetype", 256);
	public static final FTF_NVARCHAR f_connection_name = new FTF_NVARCHAR("connection_name", 256);
	public static final FTF_SMALLINT f_access_level = new FTF_SMALLINT("access_level");
	public static final FTF_NVARCHAR f_path = new FTF_NVARCHAR("path", 256);
	public static final FTF_FILETYPEREF f_parent_id = new FTF_FILETYPEREF("parent_id", FTFile.class.getName());
	
    public static class Table extends TableDef{};

	static {
		f_connection_filetype.setIsWriteDenied(true);
		f_connection_name.setIsWriteDenied(true);
		f_access_level.setIsWriteDenied(true);
		f_path.setIsWriteDenied(true);
		f_parent_id.setIsWriteDenied(true);
	}

	static class Getter implements DSDataset{
		@Override
		public DSIterator getIterator(DSView view, int[] reqFields,
				Collection<DSViewFactory.WhereEntry> where) {
			List<Object[]> res = new ArrayList<Object[]>();
			ICurrentUser.Helper.pushSystem();
			try{
				Long usrId = (Long) view.getRequest().getArgs().get(0);
				Long peakId = view.getParentId();
				IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
				
				CollectionViewRequest req = new CollectionViewRequest();
				req.setTarget(FTUserToProject.class.getName());
				req.setParentId(null);
				req.getColumns().add(TFile.id.getName());
				req.getColumns().add(FTUserToProject.groupId.getName());
				req.getColumns().add(FTUserToProject.accessLevel.getName());
				req.getWhere().put(FTUserToProject.userId.getName(), usrId);
				Iterator<Object> iVals = gen.view(req).values().iterator();
				while(iVals.hasNext()){
					long fileId = (Long) iVals.next();
					long groupId = (Long) iVals.next();
					int accLevel = Utils.asInteger(iVals.next());
					if(Arrays.binarySearch(Helper.getTCItem(fileId, IParents.class).getDirectParents(),peakId)>=0)
						res.add(new Object[]{fileId,FTUserToProject.class.getName(),groupId,accLevel});
				}
				
				req = new CollectionViewRequest();
				req.setTarget(FTUserMembership.class.getName());
				req.setParentId(null);
				req.getColumns().add(TFile.id.getName());
				req.getColumns().add(TUserMembership.group_id.getName());
				req.getWhere().put(TUserMembership.member_id.getName(), usrId);
				iVals = gen.view(req).values().iterator();
				while(iVals.hasNext()){
					long fileId = (Long) iVals.next();
					long groupId = (Long) iVals.next();
					if(Arrays.binarySearch(Helper.getTCItem(fileId, IParents.class).getDirectParents(),peakId)>=0)
						res.add(new Object[]{fileId,FTUserMembership.class.getName(),groupId,0});
				}

			}
			finally{
				ICurrentUser.Helper.popUser();
			}
			final Iterator<Object[]> iRes = res.iterator();

			return new DSIterator() {
				
				@Override
				public void remove() {
				}
				
				@Override
				public Object[] next() {
					return iRes.next();
				}
				
				@Override
				public boolean hasNext() {
					return iRes.hasNext();
				}
				
				@Override
				public int[] getFields() {
					return new int[]{0,1,2,3};
				}
			};
		}
	}

	public static class PathFilterFactory implements IDSFilterFactory{
		static class PathFilter implements IDSFilter{
			private PathCalculator m_pc;

			PathFilter(PathCalculator pc) {
				m_pc = pc;
			}
			@Override
			public Object[] calculateFields(Object... reqFields) {
				return new Object[]{m_pc.getPath((Long)reqFields[0])};
			}
		};
		@Override
		public IDSFilter createFilter(DSView view) {
			return new PathFilter(new PathCalculator(
					new NodeCache(new ITreeCache.IParentGetter() {
						StdParentGetter m_stdGetter = new StdParentGetter();
						@Override
						public Long getParentId(long idNode)
								throws ITreeCache.ENodeIsOutOfTree {
							Long res = null;
							Long parentId= SrvApiConsts.ReservedKeys.ROOT.getKey(); 
							if(idNode!=parentId) 
								res = m_stdGetter.getParentId(idNode);
							return res;
						}
					})
					, new INameGetter() {
						IFlatCache fc = SrvApiAlgs.getIFlatCache();
						@Override
						public String getName(long id) {
							ITableRow tabRow = fc.getNode(id).getNodeItem(ITableRow.class, TFile.class.getName()).getInterface();
							return (String)tabRow.getField(TFile.name);
						}
					}));
		}
	};
    
	public UserConnections() {
		super(
				new DSFactoryCreator(UserConnections.class.getName())
				.setGetter(new String[]{"id",f_connection_filetype.getName(),"group_id",f_access_level.getName()},
				new Getter())
				.tableRow(TFile.class.getName(), new ApiAlgs.SimpleName("group_id"))
					.field(f_connection_name, TFile.name)
					.end()
				.parentsInfo(f_parent_id, new ApiAlgs.SimpleName("id"))
				.addFilter(f_parent_id, f_path, new PathFilterFactory())
				.getFactory());
		addColumn(Table.class, f_connection_filetype).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_connection_name).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_access_level).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_path).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		addColumn(Table.class, f_parent_id).addAccess("item0", SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ).end();
		
        acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.READ).end();
	}
}
