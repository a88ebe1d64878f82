/*
 * Defines a search-index flat view over a fixed set of file types, with one shared instance held
 * under the ROOT reserved key. The constructor registers the standard fields plus file-type and
 * file-table fields. The two instance factories build FVIIndex objects. getNewInstanceFileIterator
 * feeds the first build with every file of the listed types. getWantedHolders decides, per changed
 * file, whether that file belongs to the view. Both the iterator and the holder check read the
 * same m_includedClasses array, which the static block sorts once at class load.
 */
package com.beldevex.server.plugins.kernel.fv;

import com.beldevex.server.plugins.kernel.cd.Index;
import com.beldevex.server.plugins.kernel.files.FTAnnouncement;
import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.files.FTChat;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTDocumentation;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTForum;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTMilestones;
import com.beldevex.server.plugins.kernel.files.FTPackage;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTRequirements;
import com.beldevex.server.plugins.kernel.files.FTRoot;
import com.beldevex.server.plugins.kernel.files.FTTopic;
import com.beldevex.server.plugins.kernel.files.FTWiki;
import com.beldevex.server.plugins.kernel.flatviews.StorageFlatViewDef;
import com.beldevex.server.plugins.kernel.flatviews.TreeWalker;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.flatviews.IFlatViewInstance;
import com.beldevex.utils.ApiStack;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.document.Field;

public class FVDIndex extends StorageFlatViewDef {
	/**
	 * Filetype class names the view accepts. After the static sort the array is in alphabetical
	 * order, not the order written here. A name added later must keep the array sorted, or
	 * Arrays.binarySearch in getWantedHolders can miss it.
	 */
	public static String [] m_includedClasses = new String[]{
		FTAnnouncement.class.getName(),
		FTComment.class.getName(),
		FTDocumentation.class.getName(),
		FTFolder.class.getName(),
		FTForum.class.getName(),
		FTIssue.class.getName(),
		FTIssues.class.getName(),
		FTMilestone.class.getName(),
		FTMilestones.class.getName(),
		FTProject.class.getName(),
		FTRequirement.class.getName(),
		FTRequirements.class.getName(),
		// conversations
		FTTopic.class.getName(),
		FTWiki.class.getName(),
		FTRoot.FTPublicSection.FTPublicLocale.class.getName(),
		// other types
		FTAttachment.class.getName(),
		FTChat.class.getName(),
		FTPackage.class.getName(),
	};
	// sorted for binary search in getWantedHolders
	static {
		Arrays.sort(m_includedClasses);
	}
	
	public FVDIndex(){
		addStdFieldDefs();
		// The filetype id uses the shared field definition. The filetype name, on the next line,
		// gets its own definition instead.
		addFieldDef(FVFDef.fromFieldDef(IIdDef.Helper.getFieldDef(Index.f_filetype_id)));
		
		// we need our own fielddef here with non-analyzing indexer
		addFieldDef( new FVFDef(Index.f_filetype.getName(), Field.Store.YES, Field.Index.NOT_ANALYZED, 0) );
		
		addFieldDef(FVFDef.fromFieldDef(TFile.parent_id));
		addFieldDef(FVFDef.fromFieldDef(TFile.creator));
		addFieldDef(FVFDef.fromFieldDef(TFile.created));
		addFieldDef(FVFDef.fromFieldDef(TFile.modified));
		addFieldDef(FVFDef.fromFieldDef(TFile.modifier));
		
		addFieldDef(FVFDef.fromFieldDef(TFile.owner));
		addFieldDef(new FVFDef.FVFWikiDef(TFile.descr.getName(), 1000));
		
		addFieldDef(FVFDef.fromFieldDef(TFile.ordno));
		addFieldDef(FVFDef.fromFieldDef(TFile.is_active));
		addFieldDef(FVFDef.fromFieldDef(TFile.secret_level));
		addFieldDef(FVFDef.fromFieldDef(TFile.state));
	}
	
	@Override
	public IFlatViewInstance getNewFlatViewInstance(long instanceId, long holderId) {
		// A fresh instance starts at persisted version 0. getExistingFlatViewInstance passes on
		// the version that was stored.
		return new FVIIndex(this, instanceId, holderId, 0);
	}
	
	@Override
	public IFlatViewInstance getExistingFlatViewInstance(long instanceId, 
			long holderId, int persistedVersion) {
		return new FVIIndex(this, instanceId, holderId, persistedVersion);
	}
	
	@Override
	public Iterator<Long> getNewInstanceFileIterator(long holderId) {
		// One id per included class, resolved through the meta API. The id order follows the
		// sorted names, not the numeric ids.
		long[] ftIds = new long[m_includedClasses.length];
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		for (int i = 0; i < ftIds.length; i++)
			ftIds[i] = meta.getFiletype(m_includedClasses[i]).getId();
		// The walker receives the complete id list, so the first build covers files of these types
		// anywhere in the storage, not just under one holder.
		return new FVIIterator(new TreeWalker.AllFilesWalker(ftIds));
	}
	
	@Override
	public Set<Long> getWantedHolders(long fileId) {
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		// The type tested is the collection type reported in the parents info of fileId, not the
		// file's own type. If that name is in the sorted list, the file's only holder is ROOT.
		// Otherwise the empty set means no index instance takes the file.
		String ftName = meta.getFiletype(gen.getParentsInfo(fileId).getCollectionType()).getName();
		if (Arrays.binarySearch(m_includedClasses, ftName) >= 0)
			return new HashSet<Long>(Arrays.asList(SrvApiConsts.ReservedKeys.ROOT.getKey()));
		else
			return Collections.<Long>emptySet();
	}
}
