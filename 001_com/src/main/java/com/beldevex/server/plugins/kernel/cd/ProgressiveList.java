/*
 * Defines a read-only server-side dataset of rows with an id, parent id, name, localized name,
 * active flag, key, data blob and parent name. A shared view factory reads the raw columns through
 * a PL dataset getter. It then derives the extra fields through two filters and a join: the
 * localized name comes from name and key via the server bundle cache, the data field from a data
 * id, and the parent name from the file table. The constructor registers every column with read
 * access and sets a dataset-level ACL.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSCustomDataset;
import com.beldevex.server.plugins.kernel.cd.view.DSFactoryCreator;
import com.beldevex.server.plugins.kernel.cd.view.DSView;
import com.beldevex.server.plugins.kernel.cd.view.DSViewFactory;
import com.beldevex.server.plugins.kernel.cd.view.GACViewDataset;
import com.beldevex.server.plugins.kernel.cd.view.IDSFilterFactory;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INTERNALBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.List;

public class ProgressiveList extends DSCustomDataset {

    public static class Table extends TableDef{
    }
    
    public static final FTF_LONG f_id = new FTF_LONG("id");
    public static final FTF_LONG f_parent_id = new FTF_LONG("parent_id");
    public static final FTF_NVARCHAR f_name = new FTF_NVARCHAR("name",256);
    public static final FTF_NVARCHAR f_lname = new FTF_NVARCHAR("lname",256);
    public static final FTF_SMALLINT f_is_active = new FTF_SMALLINT("is_active");
    public static final FTF_NVARCHAR f_key = new FTF_NVARCHAR("fkey",255);
    public static final FTF_INTERNALBLOB f_data = new FTF_INTERNALBLOB("data");
    public static final FTF_NVARCHAR f_parent_name = new FTF_NVARCHAR("parent_name",255);
    
    static{
        // All eight fields are write-denied; this matches the constructor, which grants only READ
        // access on each column.
        f_id.setIsWriteDenied(true);
        f_parent_id.setIsWriteDenied(true);
        f_name.setIsWriteDenied(true);
        f_lname.setIsWriteDenied(true);
        f_is_active.setIsWriteDenied(true);
        f_key.setIsWriteDenied(true);
        f_data.setIsWriteDenied(true);
        f_parent_name.setIsWriteDenied(true);
    }
    
    public static final String WHERE_HEADER = "com.beldevex.server.plugins.kernel.cd.ProgressiveList.whereHeader";
    
    /**
     * Static and shared by every instance; each constructor call appends the workflow package
     * class name, and the name filter only tests membership with contains.
     */
    public static final List<String> qualifiedClassifiers = new ArrayList<String>();
    
    /**
     * Built once per class load; the getter reads the listed columns, and "data_id" is not a
     * declared field but only feeds the data filter below.
     */
    static final DSViewFactory m_factory = new DSFactoryCreator(ProgressiveList.class.getName())
        .setGetter(new String[]{f_parent_id.getName(),f_id.getName(),f_name.getName(),f_key.getName(),f_is_active.getName(),"data_id"},
                new GACViewDataset.PLDataset())
        .addFilter(new String[]{f_name.getName(),f_key.getName()},new String[]{f_lname.getName()},
                new IDSFilterFactory(){

                    // A filter is created per view, so the localization package is chosen from
                    // that view's request before any row is processed.
                    public IDSFilter createFilter(DSView view) {
                        // The first request argument names the classifier column and selects how
                        // names are localized.
                        final String colName = (String)view.getRequest().getArgs().get(0);
                        IServerBundleCache m_bundleCache = (IServerBundleCache)ApiStack.getInterface(IServerBundleCache.class);
                        String locPkgName;
                        final String m_keySuffix;
                        // For a qualified classifier the package is "qualified" and the key gets
                        // ".name", so key "k" is looked up as "k.name"; otherwise, for column "X",
                        // the package is "X.Names" and "k" is used unchanged.
                        if(qualifiedClassifiers.contains(colName)){
                            locPkgName = "qualified";
                            m_keySuffix = ".name";
                        } else {
                            locPkgName = colName+".Names";
                            m_keySuffix = "";
                        }
                        final String m_locPkgName = locPkgName;
                        return new IDSFilter() {
                            
                            public Object[] calculateFields(Object... reqFields) {
                                // Inputs arrive in the order given to addFilter, so reqFields[0]
                                // is the name and reqFields[1] the key.
                                String vname = (String)reqFields[0];
                                String vkey = ((String)reqFields[1]) + m_keySuffix;
                                String vlname = vname;
                                if (null != m_locPkgName)
                                    vlname = m_bundleCache.getString(m_locPkgName, vkey, vname);
                                // A single value is returned because this filter produces only the
                                // lname column.
                                return new String[]{vlname};
                                
                            }
                        };
                    }
        })
        .addFilter(new String[]{"data_id"}, new String[]{f_data.getName()}, new IDSFilterFactory(){
            public IDSFilter createFilter(DSView view) {
                return new IDSFilter() {
                    public Object[] calculateFields(Object... reqFields) {
                        // Converts the raw data_id into the response form of the data blob field.
                        return new Object[] {f_data.getResponseValue(reqFields[0])};
                    }
                };
            }
        })
        .tableRow(TFile.class.getName(),new ApiAlgs.SimpleName(f_parent_id.getName())).field(f_parent_name, TFile.name).end()
        .getFactory()
        ;
    
    /**
     * Adds no behaviour of its own; all response population is done by the parent dataset.
     */
    @Override
    public void populateRawResponse(Api ctx, CollectionViewRequest req, CustomDataset.RawResponse res) {
        super.populateRawResponse(ctx, req, res);
    }

    public ProgressiveList() {
        super(m_factory);
        
        qualifiedClassifiers.add(FTWorkflowPackage.class.getName());
        
        // Each column grants READ to the everyone group under the "item0" entry.
        addColumn(Table.class, f_id)
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
        .end();
        
        addColumn(Table.class, f_parent_id)
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
        .end();

        addColumn(Table.class, f_name)
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
        .end();

        addColumn(Table.class, f_lname)
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
        .end();

        addColumn(Table.class, f_is_active)
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
        .end();

        addColumn(Table.class, f_key)
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
        .end();

        // The dataset-level ACL grants READ to registered users only, while each column grants
        // READ to everyone.
        acl()
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_REGISTERED_USERS.getKey()), Consts.AccessType.READ)
        .end();
        
        // The data blob and parent name columns are registered with the same everyone READ access
        // as the earlier columns.
        addColumn(Table.class, f_data)
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
        .end();

        addColumn(Table.class, f_parent_name)
            .addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ)
        .end();
    }
}
