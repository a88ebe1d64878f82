/*
 * Declares the database object that seeds the reserved system files when the file tree is first
 * built. The constructor queues a fixed sequence of add and update commands through the inherited
 * addCommand. Parents come before children: System Data, then System Permissions and its ACL
 * entry, then Root, and then the files under Root. These are the project root, issue subtypes, the
 * Admin user, the public section and locale, reports, the default workflow package and issue
 * results. Later update commands target ids that earlier commands created. The private helpers
 * turn alternating column/value arguments into maps, and getDependiencies names the filetype
 * objects this object relies on.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

import com.evtanix.wfp.DefaultWFP;
import com.evtanix.wfp.intf.WFP;
import com.beldevex.dbo.IDBObject;
import com.beldevex.server.plugins.kernel.fileapi.General;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFlatViewDef;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTProjectRoot;
import com.beldevex.server.plugins.kernel.files.FTReport;
import com.beldevex.server.plugins.kernel.files.FTRoot;
import com.beldevex.server.plugins.kernel.files.FTSysData;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.fv.FVDIndex;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.webclient.builtinreports.Report;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.utils.IName;
import com.beldevex.utils.StringSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DBORootPrepare extends DBOFile {

	public DBORootPrepare() {
		// The superclass describes the System Data file itself, using the reserved SYSTEM_DATA id.
		// Its key follows the same class-name ".keys." name pattern that clsKey builds.
		super("System Data", // file name
				FTSysData.class, // file type
				TFile.id.getName(), // id column
				Long.valueOf(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey()), // id
				TFileKey.key.getName(), // key column
				FTSysData.class.getName() + ".keys." + "System Data", // key
				TFile.name.getName(), // name column
				"System Data");
		
		// Queued first, before any file below, with the reserved GROUND key.
		addCommand(createFile(SrvApiConsts.ReservedKeys.GROUND.getKey()));
		
    	// Passing this selects the IFileCommand.IId overload of addFile, so System Permissions is
    	// parented to the System Data file that this object describes rather than to a numeric id.
    	addFile(this, FTSysData.class,
    	        TFile.id.getName(), Long.valueOf(SrvApiConsts.ReservedKeys.SYSTEM_PERMISSION.getKey()), 
    	        TFileKey.key.getName(), FTSysData.class.getName() + ".keys." + "System Permissions",
    			TFile.name.getName(), "System Permissions"
    	);
		
    	// Access and grant types are stored as enum ordinals. Reordering Consts.AccessType or
    	// Consts.GrantType would change what already stored rows mean.
    	addFile(SrvApiConsts.ReservedKeys.SYSTEM_PERMISSION.getKey(), FTIACL.class,
    			TIACL.resource_id, Long.valueOf(SrvApiConsts.ReservedKeys.EVERY_FIELD.getKey()),
    			TIACL.principal_id, Long.valueOf(SrvApiConsts.Groups.Administrators.id),
    			TIACL.access_type, Integer.valueOf(Consts.AccessType.UPDATE.ordinal()),
    			TIACL.grant_type, Integer.valueOf(Consts.GrantType.ALLOW.ordinal())
    			);
		
    	// Root sits under System Permissions, so it must be queued after that file.
    	addFile(SrvApiConsts.ReservedKeys.SYSTEM_PERMISSION.getKey(), FTRoot.class,
    			TFile.id.getName(), Long.valueOf(SrvApiConsts.ReservedKeys.ROOT.getKey()),
    			TFileKey.key.getName(), "Root",
    			TFile.name.getName(), "Root"
    			);
		
    	// The project root takes its state from the default value of FTFile.f_status instead of a
    	// literal.
    	addFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTProjectRoot.class,
    	        TFile.id.getName(), Long.valueOf(SrvApiConsts.ReservedKeys.PROJECT_ROOT.getKey()),
    			TFile.name.getName(), "Project Root",
    			TFile.state.getName(), FTFile.f_status.getDefaultValue());    	

    	// For example, the IST_FEATURE_REQUEST entry makes addFileEx append id
    	// IST_FEATURE_REQUEST, key "…FTIssueSubtype.keys.Feature" and name "Feature" to the empty
    	// caller list.
    	addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIssueSubtype.class, SrvApiConsts.ReservedKeys.IST_FEATURE_REQUEST.getKey(),
    	        FTIssueSubtype.class.getName() + ".keys." + "Feature", "Feature");

    	addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIssueSubtype.class, SrvApiConsts.ReservedKeys.IST_BUG.getKey(),
                FTIssueSubtype.class.getName() + ".keys." + "Defect", "Defect");

    	// The Admin user is built as a map keyed by FTFile and FTUser field names, not as a
    	// column/value sequence, and is queued as an AddFileInRunning command under Root.
    	HashMap<String, Object> vals = new HashMap<String, Object>();
        vals.put(FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.ADMIN.getKey());
        vals.put(FTFile.f_name.getName(), "Admin" );
        vals.put(FTFile.f_fkey.getName(), "Admin" );
        vals.put(FTUser.f_password.getName(), "" );
		addCommand(new IFileCommand.AddFileInRunning(SrvApiConsts.ReservedKeys.ROOT.getKey(), null, FTUser.class, vals));
		
		// The key argument is null here, so only the id and name identify this section.
		addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTRoot.FTPublicSection.class, SrvApiConsts.ReservedKeys.PUBLIC_SECTION.getKey(), null, "Public Section");
		// Unlike its siblings, this locale file is given no id column, and it is keyed by the
		// locale code "en".
		addFile(SrvApiConsts.ReservedKeys.PUBLIC_SECTION.getKey(), FTRoot.FTPublicSection.FTPublicLocale.class,
				TFileKey.key.getName(), "en",
				TFile.name.getName(), "Default locale",
				FTRoot.FTPublicSection.FTPublicLocale.defLocale.getName(), Integer.valueOf(1)
		);
		
    	// Seven built-in reports follow, each under Root with a reserved id and a clsKey-built
    	// key.
    	addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTReport.class, SrvApiConsts.ReservedKeys.REP_COMPLETED_LAST24_HOUR.getKey(),
    			clsKey(FTReport.class, "CompletedLast24Hours"), "Completed / Last 24 Hours"		
		);
		
    	addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTReport.class, SrvApiConsts.ReservedKeys.REP_COMPLETED_LAST7_DAYS.getKey(),
    			clsKey(FTReport.class, "CompletedLast7Days"), "Completed / Last 7 Days"		
		);
		
    	addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTReport.class, SrvApiConsts.ReservedKeys.REP_COMPLETED_LAST30_DAYS.getKey(),
    			clsKey(FTReport.class, "CompletedLast30Days"), "Completed / Last 30 Days"		
		);
		
    	addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTReport.class, SrvApiConsts.ReservedKeys.REP_OVERDUE_ISSUE.getKey(),
    			clsKey(FTReport.class, "OverdueIssues"), "Overdue Issues"		
		);
		
    	addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTReport.class, SrvApiConsts.ReservedKeys.REP_SHOULDBE_FINISHED_NEXT7_DAYS.getKey(),
    			clsKey(FTReport.class, "ShouldBeFinishedNext7days"), "Should Be Finished During Next 7 Days"		
		);
		
    	addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTReport.class, SrvApiConsts.ReservedKeys.REP_WHO_IS_WORKING_ON_WHAT.getKey(),
    			clsKey(FTReport.class, "WhoIsWorkingOnWhat"), "Who Is Working On What"		
		);
		
    	addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTReport.class, SrvApiConsts.ReservedKeys.REP_WILL_BE_STARTED_NEXT_7DAYS.getKey(),
    			clsKey(FTReport.class, "WillBeStartedNext7Days"), "Will Be Started During Next 7 Days"		
		);
	
		// The first workflow definition supplies the package's name and key. Its JSON form becomes
		// the initial wf_data.
		WFP def = new DefaultWFP().generateWFPDefault();
		String defStr = StringSerializer.Object2JSON(def);
		
		vals = new HashMap<String, Object>();
		vals.put(FTFile.f_id.getName(), SrvApiConsts.ReservedKeys.WFP_DEFAULT.getKey());
		vals.put(FTFile.f_name.getName(), def.getName());
		vals.put(FTFile.f_fkey.getName(), def.getKey());
		vals.put(FTWorkflowPackage.wf_data.getName(), new CLOBValue("text/plain", defStr));
		addCommand(new IFileCommand.AddFileInRunning(SrvApiConsts.ReservedKeys.ROOT.getKey(), null, FTWorkflowPackage.class, vals));

        // clsKey keeps spaces and apostrophes verbatim, for example "…FTIssueResult.keys.Can't
        // Reproduce".
        addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIssueResult.class, SrvApiConsts.ReservedKeys.RES_DONE.getKey(),
                clsKey(FTIssueResult.class, "Done"), "Done");
        
        addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIssueResult.class, SrvApiConsts.ReservedKeys.RES_FAILED.getKey(),
                clsKey(FTIssueResult.class, "Failed"), "Failed");
        
        addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIssueResult.class, SrvApiConsts.ReservedKeys.RES_REFUSED.getKey(),
                clsKey(FTIssueResult.class, "Refused"), "Refused");
        
        addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIssueResult.class, SrvApiConsts.ReservedKeys.RES_NOT_ENOUGH_INFO.getKey(),
                clsKey(FTIssueResult.class, "Not Enough Info"), "Not Enough Info");
        
        addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIssueResult.class, SrvApiConsts.ReservedKeys.RES_CANNOT_REPRODUCE.getKey(),
                clsKey(FTIssueResult.class, "Can't Reproduce"), "Can't Reproduce");
        
        addFileEx(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTIssueResult.class, SrvApiConsts.ReservedKeys.RES_DUPLICATE.getKey(),
                clsKey(FTIssueResult.class, "Duplicate"), "Duplicate");

        // Column identifiers are passed here as TFile.name and TFileKey.key objects, not through
        // getName(), and are handed unchanged to General.seqToMap.
        addFile(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTFlatViewDef.class, TFile.name, "FVD Index", TFileKey.key,
                FVDIndex.class.getName());

        vals = new HashMap<String, Object>();
        // The literal follows the class-name ".keys." name pattern that clsKey produces.
        String vname = "com.beldevex.server.plugins.kernel.files.FTAuthenticator.keys.Default Authenticator";
        vals.put(FTFile.f_fkey.getName(), vname);
        // The upper-case copy is derived from the same string, so both columns stay consistent.
        // toUpperCase() uses the default locale.
        vals.put(FTFile.f_key_upper.getName(), vname.toUpperCase());
        
        // This rewrites the key of the existing INTERNAL_AUTHENTICATOR file rather than adding a
        // file, so that file must already exist when the command runs.
        addCommand(new IFileCommand.UpdateFileInRunning(new IFileCommand.IId() {
            
            @Override
            public long getId() {
                return SrvApiConsts.ReservedKeys.INTERNAL_AUTHENTICATOR.getKey();
            }
        }, vals));

        // Each package report's file, found by its reserved key id, gets its wiki text as the
        // description.
        for (Report report : Report.getPackageReports()) {
            updateFile(report.getId().getKey(), FTFile.f_descr, report.getWiki());
        }
        
        // This replaces wf_data of the WFP_DEFAULT package added above with the second
        // definition's JSON. The name and key from the first definition are left as they are.
        WFP def2 = new DefaultWFP().generateWFPDefault2();
        String defStr2 = StringSerializer.Object2JSON(def2);
        
        vals = new HashMap<String, Object>();
        vals.put(FTWorkflowPackage.wf_data.getName(), new CLOBValue("text/plain", defStr2));
        addCommand(new IFileCommand.UpdateFileInRunning(SrvApiConsts.ReservedKeys.WFP_DEFAULT.getKey(), vals));
	}

    /**
     * Wraps the id in an anonymous IId for IFileCommand.UpdateFile and sets one field, named by
     * fname.getName(), to value.
     */
    private void updateFile(long id, IName fname, Object value) {
        HashMap<String, Object> vals = new HashMap<String, Object>();
        vals.put(fname.getName(), value);
        
        addCommand(new IFileCommand.UpdateFile(new IFileCommand.IId() {
            
            @Override
            public long getId() {
                return id;
            }
        }, vals));
    }

    /**
     * For example, clsKey(FTReport.class, "OverdueIssues") gives
     * "com.beldevex.server.plugins.kernel.files.FTReport.keys.OverdueIssues".
     */
    private String clsKey(Class cls, String akey){
        return String.format("%s.keys.%s", cls.getName(), akey);
    }	
	
    /**
     * The caller's extra pairs come first, and the id, key and name pairs are appended after them.
     * The combined array then goes to the numeric-parent addFile.
     */
    void addFileEx(long loc, Class ft, long id, String key, String name, Object ... vals){
        ArrayList<Object> list = new ArrayList<Object>(Arrays.asList(vals));
        list.addAll(Arrays.asList(new Serializable[]{TFile.id.getName(), Long.valueOf(id), TFileKey.key.getName(), key,
                TFile.name.getName(), name}));
        addFile(loc, ft, list.toArray());
    }

	/**
	 * Both overloads take alternating column/value arguments, turned into a map by
	 * General.seqToMap. They differ only in how the parent is identified, either as an IId or as a
	 * raw id.
	 */
	private void addFile(final IFileCommand.IId parent, Class ftCls, Object ... vals){
	    addCommand(new IFileCommand.AddFile(parent, null, ftCls, General.seqToMap(vals)));
	}
	private void addFile(final long parent, Class ftCls, Object ... vals){
        addCommand(new IFileCommand.AddFile(parent, null, ftCls, General.seqToMap(vals)));
    }
	/**
	 * Returns the filetype database objects for nine file types created above, for example FTRoot
	 * and FTReport.
	 */
	@Override
	public IDBObject[] getDependiencies() {
		return new IDBObject[] { DBOFiletype.getDbo(FTRoot.class),
		        DBOFiletype.getDbo(FTProjectRoot.class),
		        DBOFiletype.getDbo(FTIssueSubtype.class),
		        DBOFiletype.getDbo(FTRoot.FTPublicSection.class),
		        DBOFiletype.getDbo(FTRoot.FTPublicSection.FTPublicLocale.class),
		        DBOFiletype.getDbo(FTReport.class),
		        DBOFiletype.getDbo(FTWorkflowPackage.class),
		        DBOFiletype.getDbo(FTIssueResult.class),
		        DBOFiletype.getDbo(FTFlatViewDef.class)
		        };
	}

}
