/*
 * Turns one outline collection-view request into rows of a long-list response. The constructor
 * reads the request's arguments, headers and where clauses into a mode, a set of filetype ids, a
 * set of statuses, two filters and a sort index. populateRawResponse then runs a fixed pipeline
 * over one tree whose row field arrays are changed in place: build the raw tree for the mode, fill
 * server-side paths, prune by access and secret level, compute per-row aggregated fields,
 * optionally add requested statistics to a response header, optionally flatten, filter, and copy
 * the rows out in sorted order. The order matters because later steps read fields that earlier
 * steps write, such as the path, the level and the sums.
 */
package com.beldevex.server.plugins.kernel.outline;

import com.evtanix.wfp.api.IWFPCache;
import com.beldevex.dbo.datasets.BasicRowComparator;
import com.beldevex.dbo.datasets.SortResSet;
import com.beldevex.eval.OlEval;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.ac.DirectAccessRightsFactory;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.path.PathCalculator;
import com.beldevex.server.plugins.kernel.outline.OlTree.OlTreeNode;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.WhereExpr;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IActualFileSecretLevel;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IProfilerStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance serves one request and writes its rows into the RawResponse given to the
 * constructor.
 */
public class RawResponseBuilder {

    /**
     * Parsed from argument 0 "mode", default "P". It picks the raw tree builder, the ord
     * calculator and the access and secret-level rules.
     */
    final OlMode m_mode;
    /**
     * Chosen once in the constructor from the mode. It fills the ord column in aggregatedFields2
     * after the sums are computed.
     */
    final IOrdCalculator m_ordCalculator;
    /**
     * True only when argument 1 is "1", its default. copyAndSortNodeChilds then descends every
     * level, and the response gets a row-begin test on level 0.
     */
    final boolean m_returnAllLevels;
    /**
     * True only when argument 1 is "2". The tree is then flattened before filtering. For any other
     * value, such as "0", both flags are false and only the first emitted level is returned,
     * unflattened.
     */
    private final boolean m_returnNoOutline;
    private final CustomDataset.RawResponse m_res;
    /**
     * Taken from the AggregateRequest header. Only its keys are used, as aggregate names. When it
     * is null the statistics pass is skipped.
     */
    protected Map<Object, Object> m_requestedAggregates;
    private final CollectionViewRequest m_req;
    /**
     * Receives every where expression except column expressions on the path column. It is always
     * applied in populateRawResponse, even when it holds no expressions.
     */
    OlEvalCVRConvertor m_filter;
    /**
     * Receives column expressions on the path column only. It runs as a second filtering pass only
     * when it has evaluators.
     */
    OlEvalCVRConvertor m_pathFilter;
    /**
     * Positions of the orderBy columns within the response column names. The comparator uses them
     * directly as indexes into each row's field array, so the two orders must match.
     */
    List<Integer> m_orderIndex;

    private final OlMeta m_meta;

    /**
     * Used to map a row's workflow status id to its importance value.
     */
    private final IWFPCache m_wc;

    /**
     * Computes the value stored in a row's ord column from that row's field array.
     */
    public interface IOrdCalculator
    {
        Object calcOrd(Object[] fields);
    }

    public interface IRawTreeBuilder
    {
        OlTree execute(RawResponseBuilder rrb, OlMeta olMeta);
    }

    /**
     * Used for the P, MS and CBM modes. It derives the ord from the row's status through
     * ProjectOverviewHelper, so the status field must be a Number.
     */
    class P_MS_OrdCalculator implements IOrdCalculator
    {

        @Override
        public Object calcOrd(Object[] fields) {
            return FTFile.ProjectOverviewHelper.getOrd((Number) fields[m_meta.idx_status]);
        }

    }

    /**
     * Used for the IB and OB modes. It copies the row's own mie_ord field unchanged.
     */
    class IB_OB_OrdCalculator implements IOrdCalculator
    {
        public IB_OB_OrdCalculator() {
        }

        @Override
        public Object calcOrd(Object[] fields) {
            return fields[m_meta.idx_mie_ord];
        }

    }

    /**
     * Serves the P, IB, OB and CBM modes. In P mode it starts from an empty synthetic root. In the
     * other modes it first seeds the root with the rows returned by readIB_OB2 for the collected
     * statuses. It then loads the tree level by level.
     */
    public class P_IBOB_RawTreeBuilder implements IRawTreeBuilder
    {

        @SuppressWarnings("unchecked")
        @Override
        public OlTree execute(RawResponseBuilder rrb, OlMeta olMeta) {
            IProfilerStack.PSI psi = ApiAlgs.getProfItem(RawResponseBuilder.class.getName(), getClass().getName());
            try {

                // The third reader argument is false only in P mode. Active-only reading follows
                // the request's is_active value.
                OlDbReader dbr = new OlDbReader(olMeta,getPartLevelSize(), !OlMode.P.equals(m_mode), onlyActive());

                long parentId = rrb.m_req.getParentId();

                // Stays null in this method. The milestone check below therefore keeps every row,
                // and readNextLevel receives no milestone set.
                Set<Long> milestones = null;

                SuperTreeBuilder stb = null;
                if (OlMode.P.equals(m_mode)) {

                    // Synthetic root carrying the request's parent id, zero ids and a field array
                    // sized to the outline column count.
                    OlRow dbRoot = new OlRow(parentId, 0L, 0L, 0, new Object[m_meta.cdOutlineNames.size()]);
                    stb = new SuperTreeBuilder(dbRoot);

                }
                else
                {
                    OlRow root = new OlRow(parentId, 0L, 0L, 0, new Object[m_meta.cdOutlineNames.size()]);

                    // The statuses come from the where clause and from IN expressions on the state
                    // column. An empty set is passed as is.
                    Set<OlRow> userTasksSrc = dbr.readIB_OB2(m_mode, rrb.m_req.getParentId(), rrb.getStatuses());

                    // Presized to the source size because every source row passes through the loop
                    // below.
                    Set<OlRow> userTasks = new HashSet<OlRow>(userTasksSrc.size());
                    for(OlRow row : userTasksSrc)
                    {
                        Object[] fields = row.getFields();
                        if(null != milestones && !milestones.contains(fields[m_meta.idx_milestone_id]))
                            continue;

                        userTasks.add(row);
                    }


                    stb = new SuperTreeBuilder(root, userTasks);

                    // Root children are dropped only in CBM mode.
                    stb.setDropRootChilds(OlMode.CBM.equals(m_mode));

                }


                // Each pass reads the children of the parents added in the previous pass, limited
                // to m_fietypesToUse. The loop ends at the first empty level, so the depth is
                // bounded only by the data.
                Collection<Long> prevLevel = stb.getLastParents();
                //load childs if any
                while(true)
                {
                    Set<OlRow> dbLevel = dbr.readNextLevel(prevLevel, m_fietypesToUse, true, milestones);
                    if(0 == dbLevel.size())
                        break;

                    stb.addDbLevel(dbLevel);

                    prevLevel = stb.getLastParents();
                }


                return stb.getTree();

            }
            finally
            {
                ApiAlgs.closeProfItem(psi);
            }
        }

    }
    /**
     * Used for MS mode. It reads the target milestones of the request's parent and then their
     * tasks, and builds the tree in one step under a synthetic root, with no level loop.
     */
    public class MSRawTreeBuilder implements IRawTreeBuilder
    {
        @Override
        public OlTree execute(RawResponseBuilder rrb, OlMeta olMeta) {
            IProfilerStack.PSI psi = ApiAlgs.getProfItem(RawResponseBuilder.class.getName(), getClass().getName());
            try {
                OlDbReader dbr = new OlDbReader(olMeta, getPartLevelSize(), false, onlyActive());
                Set<Long> milestones = dbr.readTargetMilestones(rrb.m_req.getParentId());
                Set<OlRow> rows = dbr.readMsTasks(milestones);
                OlRow root = new OlRow(rrb.m_req.getParentId(), 0L, 0L, 0, new Object[olMeta.cdOutlineNames.size()]);
                return RowsToTree.build(root, rows);
            }
            finally
            {
                ApiAlgs.closeProfItem(psi);
            }
        }
    }

    public static class Helper {

        /**
         * Reads the is_active filter value: a missing value means 1,
         * the value 2 means no filtering (null).
         */
        public static Object getIsActiveValue(CollectionViewRequest cvr)
        {
            Object value = cvr.getWhere().get(TFile.is_active.getName());
            if(null == value)
                return 1;

            // The comparison is against an Integer 2, so a Long 2 is not recognised here and is
            // returned unchanged.
            if(value.equals(2))
                return null;

            return value;
        }

    }

    /**
     * True when the resolved is_active value equals Integer 1 under TFUtils.equals, which covers a
     * missing key because that resolves to 1. The value 2 resolves to null and gives false.
     */
    boolean onlyActive()
    {
        Object av = Helper.getIsActiveValue(m_req);
        return TFUtils.equals(Integer.valueOf(1), av);
    }


    /**
     * MILESTONE_ID_EXTENDERS lists the modes whose milestone_id equality is widened to the target
     * milestones. IBOB lists the modes that use mie_ord and looser access rules on the top two
     * levels.
     */
    public static enum OlMode
    {
        MS, IB, OB, P, CBM;

        public static EnumSet MILESTONE_ID_EXTENDERS = EnumSet.of(P, IB, OB);
        public static EnumSet IBOB = EnumSet.of(IB, OB);

        /**
         * Matches exactly and case-sensitively. Any other string throws IllegalArgumentException,
         * and a null value throws NullPointerException at the first equals.
         */
        public static OlMode fromString(String value) {
            if(value.equals("MS"))
                return MS;
            if(value.equals("IB"))
                return IB;
            if(value.equals("OB"))
                return OB;
            if(value.equals("P"))
                return P;
            if(value.equals("CBM"))
                return CBM;
            throw new IllegalArgumentException(value);
        }

    }


    public OlMode getMode() {
        return m_mode;
    }
    public boolean isReturnAllLevels() {
        return m_returnAllLevels;
    }

    /**
     * A HashSet, so a status given both as an equality and inside an IN list is kept once.
     */
    private Collection<Object> m_statuses = new HashSet<Object>();
    /**
     * The default of 2 is what the constructor's milestone reader gets, because that reader is
     * created before any setPartLevelSize call. The tree builders read the current value only when
     * they execute.
     */
    int m_partLevelSize = 2;
    /**
     * Some branches assign the meta's own set and others build a new set. Adding to this field can
     * therefore alter shared meta data.
     */
    Set<Long> m_fietypesToUse;

    public int getPartLevelSize() {
        return m_partLevelSize;
    }

    public void setPartLevelSize(int partLevelSize) {
        m_partLevelSize = partLevelSize;
    }

    /**
     * Column expressions on names outside the outline columns are dropped silently. That check
     * comes first, so the path column reaches the path filter only if it is itself an outline
     * column. Non-column expressions always go to the general filter.
     */
    void addExpr_internal(WhereExpr expr)
    {
        OlEvalCVRConvertor targetFilter;
        if(expr instanceof WhereExpr.ColumnExpr)
        {
            WhereExpr.ColumnExpr ce = (WhereExpr.ColumnExpr) expr;

            if(!m_meta.cdOutlineNames.containsKey(ce.getColumnName()))
                return;//TODO Comment when path filtering is ready

            if(ProjectOverview.f_path.getName().equals(ce.getColumnName()))
                targetFilter = m_pathFilter;
            else
                targetFilter = m_filter;
        }
        else
            targetFilter = m_filter;

        targetFilter.addWhereExpr(expr);
    }

    @SuppressWarnings("unchecked")
    public RawResponseBuilder(CollectionViewRequest req, CustomDataset.RawResponse res, OlMeta meta) {
        // Used only to resolve String or Class entries of the Filetypes header to filetype ids.
        IFileApi.IMeta imeta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
        m_req = req;
        m_res = res;
        m_meta = meta;

        m_wc = (IWFPCache) ApiStack.getInterface(IWFPCache.class);
        m_mode = OlMode.fromString((String)req.getArg(0, "mode", String.class, "P"));

        m_ordCalculator = OlMode.IBOB.contains(m_mode) ? new IB_OB_OrdCalculator() : new P_MS_OrdCalculator();

        // toString lets the argument arrive as a number or a string. For example, a value of 2
        // gives "2", which selects flattening without all levels.
        String arg1 = req.getArg(1, "returnAllLevels", Object.class, "1").toString();
        m_returnAllLevels = arg1.equals("1");
        m_returnNoOutline = arg1.equals("2");
        m_requestedAggregates = (Map<Object, Object>) req.getHeaders().get("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.AggregateRequest");

        //determine filetypes to be used
        if(req.getHeaders().containsKey("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.MilestonesRequest"))
            m_fietypesToUse = m_meta.milestoneSearchFiletypeIds;
        else
        if(req.getHeaders().containsKey("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.IssueSourcesRequest"))
            m_fietypesToUse = m_meta.issueSourcesFiletypesIds;
        else
        if(req.getHeaders().containsKey("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.IncludePassiveContent"))
        {
            m_fietypesToUse = new HashSet<Long>(); m_fietypesToUse.addAll(m_meta.filetypeIds); m_fietypesToUse.addAll(m_meta.passiveFiletypeIds);
        }
        else
        if(req.getHeaders().containsKey("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.Toc"))
        {
            m_fietypesToUse = new HashSet<Long>(); m_fietypesToUse.addAll(m_meta.tocIds);
        }
        else
        if(req.getHeaders().get("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.Filetypes") instanceof List)
        {
            m_fietypesToUse = new HashSet<Long>();
            List ftsRaw = (List) req.getHeaders().get("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.Filetypes");
            // Long entries are used directly, and String or Class entries are resolved through the
            // metadata API. Entries of any other type are skipped without error.
            for(Object ftRaw: ftsRaw)
            {
                if(ftRaw instanceof Long)
                    m_fietypesToUse.add((Long) ftRaw);
                else if(ftRaw instanceof String)
                {
                    Long ftId = imeta.getFiletype((String) ftRaw).getId();
                    m_fietypesToUse.add(ftId);
                }
                else if(ftRaw instanceof Class)
                {
                    Long ftId = imeta.getFiletype((Class) ftRaw).getId();
                    m_fietypesToUse.add(ftId);
                }
            }
        }
        else
            m_fietypesToUse = m_meta.filetypeIds;

        //Create members for cvr.getWhere()
        Object status = req.getWhere().get(TFile.state.getName());
        // A single state equality becomes one status. It is also added to the general filter by
        // the loop below.
        if(null != status)
            getStatuses().add(status);

        //Parse filters from cvr.getWhere() and cvr.getWhereExprs()
        m_filter = new OlEvalCVRConvertor(m_meta.cdOutlineNames);
        m_pathFilter = new OlEvalCVRConvertor(m_meta.cdOutlineNames);


        // Each where entry becomes an equality expression. The exception is a non-null
        // milestone_id in P, IB or OB mode, which becomes an IN over the target milestones read
        // from the database. The value must then be a Long.
        for (String name : req.getWhere().keySet()) {
            TFUtils.assertNotNull(name, "Null name in where clause");
            if(name.equals(TFileWorkflow.milestone_id.getName()) && null != req.getWhere().get(name) && OlMode.MILESTONE_ID_EXTENDERS.contains(m_mode))
            {
                //expand the milestone filter to the target milestones
                Long milestoneId = (Long) req.getWhere().get(name);
                // onlyActive is safe to call here because m_req has already been assigned above.
                OlDbReader dbr = new OlDbReader(m_meta, m_partLevelSize, false, onlyActive());
                Object[] values = dbr.readTargetMilestones(milestoneId).toArray();
                WhereExpr expr = new WhereExpr.ExprIn(name, values);
                addExpr_internal(expr);
            }
            else
            {
                WhereExpr expr = new WhereExpr.ExprEquals(name, req.getWhere().get(name));
                addExpr_internal(expr);
            }
        }
        // Explicit expressions go to the filters as given. IN expressions on the state column also
        // add each listed value to the status set used by readIB_OB2.
        for (WhereExpr expr : req.getWhereExprs()) {
            addExpr_internal(expr);

            if(expr instanceof WhereExpr.ExprIn)
            {
                WhereExpr.ExprIn srcExpr = (WhereExpr.ExprIn) expr;
                if(TFile.state.getName().equals(srcExpr.getColumnName()))
                    for(Object status1 : srcExpr.getVals())
                        getStatuses().add(status1);
            }
        }

        //create order index
        m_orderIndex = SortResSet.createIndex(res.res.colNames(), req.getOrderBy());
    }


    /**
     * Orders tree nodes by their rows' field values at the given column indexes. The comparison
     * rules come from BasicRowComparator.
     */
    static class OlTreeNodeComparator extends BasicRowComparator<OlTreeNode> {
        public OlTreeNodeComparator(List<Integer> indexColumns) {
            super(indexColumns);
        }

        @Override
        public Object getLeftItem(int idx) {
            return m_leftItems.getRow().m_fields[idx];
        }

        @Override
        public Object getRightItem(int idx) {
            return m_rightItems.getRow().m_fields[idx];
        }
    }

    /**
     * Emits rows depth-first, so each row is followed directly by its own sorted subtree. Called
     * with level -1, the root's direct children get level -1 written into them but are neither
     * sorted nor emitted, and their children become level-0 rows. When not all levels are
     * requested, recursion stops before level 1.
     */
    void copyAndSortNodeChilds(OlTreeNode node, LongListResponse res, int level)
    {
        if(level > 0 && !m_returnAllLevels)
            return;

        List<OlTreeNode> sortedNodes = new ArrayList<OlTreeNode>();

        //copy and add level
        for(OlTreeNode child: node.getSuperChilds())
        {
            // The level is stamped before sorting, so the level column holds the output depth. The
            // row-begin predicate relies on this value.
            child.m_row.m_fields[m_meta.idx_level] = level;
            sortedNodes.add(child);
        }

        //sort
        if(level >= 0)
            Collections.sort(sortedNodes, new OlTreeNodeComparator(m_orderIndex));

        //add to res and enter levels
        for(OlTreeNode child: sortedNodes)
        {
            if(level >= 0)
            {
                // Arrays.asList wraps the live field array, so the response row and the tree row
                // share the same storage.
                List<Object> lFields = Arrays.asList(child.getRow().m_fields);
                res.addRow(lFields);
            }

            copyAndSortNodeChilds(child, res, level + 1);
        }



    }

    /**
     * A node that passes the filter is attached to newRoot, and its descendants are not visited
     * here. A node that fails is skipped, but its descendants are searched, and any that pass are
     * lifted up. Their path is extended with the names of the skipped ancestors. For example, with
     * path "A", skipped node "X" and passing child Y without its own path, Y gets "A/X".
     */
    private void applyFiltersFilterTree(OlTreeNode srcNode, OlTreeNode newRoot, OlEval filter, List<String> pathPath, String path) {
        for(OlTreeNode child: srcNode.getSuperChilds())
        {
            Object[] fields = child.getRow().getFields();
            String nodePath = (String) fields[m_meta.idx_path];
            List<String> newPathPath = pathPath;
            // Without its own path the node inherits the caller's path and shares the caller's
            // name list. A node with its own path restarts the list empty.
            if(null == nodePath)
            {
                nodePath = path;
            }
            else
                newPathPath = new ArrayList<String>();

            if(filter.evalArray(fields, 0))
            {
                newRoot.add(child);

                //build new path
                StringBuffer newPath = new StringBuffer(null == nodePath ? "" : nodePath);
                boolean first = true;
                // No leading slash is written when there is no base path. Skipped names "X" then
                // "Z" with a null base give "X/Z".
                for(String s: newPathPath)
                {
                    if(first)
                    {
                        if(null != nodePath)
                            newPath.append("/");
                        first = false;
                    }
                    else
                        newPath.append("/");
                    newPath.append(s);
                }
                // An empty result, meaning no base path and no skipped ancestors, is stored as
                // null rather than "".
                fields[m_meta.idx_path] = 0 == newPath.length() ? null : newPath.toString();
            }
            else
            {
                newPathPath.add((String) fields[m_meta.idx_name]);
                applyFiltersFilterTree(child, newRoot, filter, newPathPath, nodePath);
                // Removes the name pushed before the recursion, so sibling branches see the same
                // list as before.
                newPathPath.remove(newPathPath.size() - 1);
            }

        }
    }

    /**
     * Each top-level node is kept unconditionally in a new node that shares the same row, and
     * filtering starts one level below it. Because rows are shared, the path rewrites also change
     * the rows of the source tree.
     */
    public OlTree filtering(OlTree scrTree, OlEval filter)
    {
        OlTree filteredTree = new OlTree();

        for(OlTreeNode rootNode: scrTree.getRootNode().getSuperChilds())
        {
            OlTreeNode newRootNode = new OlTreeNode(rootNode.getRow());
            filteredTree.getRootNode().add(newRootNode);

            List<String> pathPath = new ArrayList<String>(3);
            applyFiltersFilterTree(rootNode, newRootNode, filter, pathPath, null);
        }

        return filteredTree;
    }

    public void sort(OlTree tree, LongListResponse res)
    {
        // Starting at -1 keeps the root's direct children out of the output. See
        // copyAndSortNodeChilds.
        copyAndSortNodeChilds(tree.getRootNode(), res, -1);
    }

    /**
     * Column names follow the key iteration order of cdOutlineNames.
     */
    LongListResponse createLongListResponse()
    {
        LongListResponse res = new LongListResponse(new LongListRequest());

        String[] colNames = new String[m_meta.cdOutlineNames.keySet().size()];
        m_meta.cdOutlineNames.keySet().toArray(colNames);

        res.setColNames(colNames);
        return res;
    }

    void aggregatedFields(OlTreeNode node, boolean calcNode, int level)
    {
        aggregatedFields2(node, calcNode, level, true);
    }

    /**
     * Works in post-order, so each child's sum fields are final before its parent reads them. The
     * direct-child count includes every child, while the not-closed count and the three sums use
     * only children of assignable filetypes. Fields are written only at level 0 and deeper, and
     * the root is entered at -2.
     */
    void aggregatedFields2(OlTreeNode node, boolean calcNode, int level, boolean test_top_most_task)
    {
        int newLevel = level + 1;

        OlRow row = node.getRow();
        Object[] fields = row.m_fields;

        int agr_super_dc_count = 0;
        int agr_super_dc_count_nc = 0;
        int agr_sum_hours_est_not_closed = 0;
        int agr_sum_est = 0;
        int agr_sum_spent = 0;


        // Marks the first assignable node on each path from the root as topmost and clears the
        // flag for the whole subtree below it. Nested assignable nodes are therefore not marked.
        if(level >= 0 && test_top_most_task && m_meta.assignableFiletypeIds.contains(fields[m_meta.idx_filetype_id]))
        {
            test_top_most_task = false;
            fields[m_meta.idx_is_topmost_task] = 1;
        }




        for(OlTreeNode subnode: node.getSuperChilds())
        {
            aggregatedFields2(subnode, true, newLevel, test_top_most_task);

            agr_super_dc_count++;

            if(m_meta.assignableFiletypeIds.contains(subnode.getRow().m_fields[m_meta.idx_filetype_id]))
            {

                Short status = TFUtils.asShort(subnode.getRow().m_fields[m_meta.idx_status]);
                if(null != status && !FTFile.State.CLOSED.getDbValue().equals(status))
                    agr_super_dc_count_nc++;

                // These child sums are read as Number, while the row's own estimate and spent
                // values below are cast to Integer and must have that type.
                agr_sum_hours_est_not_closed += ((Number) subnode.getRow().m_fields[m_meta.idx_sum_est_not_closed]).intValue();
                agr_sum_est += ((Number) subnode.getRow().m_fields[m_meta.idx_sum_est]).intValue();
                agr_sum_spent += ((Number) subnode.getRow().m_fields[m_meta.idx_sum_spent]).intValue();
            }
        }

        if(level >= 0)
        {

            Short status = TFUtils.asShort(fields[m_meta.idx_status]);
            // Example: child sums for not-closed hours of 3 and 5 plus an own estimate of 2 on a
            // not-closed row give 10. A null status leaves the own estimate out of this sum but
            // still adds it to sum_est.
            if(null != status && !FTFile.State.CLOSED.getDbValue().equals(status))
                agr_sum_hours_est_not_closed += (Integer) fields[m_meta.idx_est];

            fields[m_meta.idx_sum_est_not_closed] = agr_sum_hours_est_not_closed;

            agr_sum_est += (Integer) fields[m_meta.idx_est];
            agr_sum_spent += (Integer) fields[m_meta.idx_spent];


            fields[m_meta.idx_super_dc_count] = agr_super_dc_count;
            fields[m_meta.idx_super_dc_count_nc] = agr_super_dc_count_nc;
            // Runs after the sums are written. The ord calculators read only status or mie_ord, so
            // either order would give the same result today.
            fields[m_meta.idx_ord] = m_ordCalculator.calcOrd(fields);

            fields[m_meta.idx_super_parent_id] = row.getSuperParent();

            fields[m_meta.idx_sum_est] = agr_sum_est;
            fields[m_meta.idx_sum_spent] = agr_sum_spent;
            fields[m_meta.idx_wf_status_importance] = m_wc.getImportanceByStatusId((Long) fields[m_meta.idx_wf_status_id]);
            //hardcoded milestone logic
            if(null == fields[m_meta.idx_wf_status_datetime])
                fields[m_meta.idx_wf_status_datetime] = fields[m_meta.idx_created];
            if(null == fields[m_meta.idx_mie_datetime])
                fields[m_meta.idx_mie_datetime] = fields[m_meta.idx_created];

            //not started tasks in IB mode get a negated datetime
            if(OlMode.IB.equals(m_mode) && TFUtils.equals(FTFile.State.NOT_STARTED.getDbValue(), fields[m_meta.idx_status]))
                fields[m_meta.idx_mie_datetime] = -(Long) fields[m_meta.idx_mie_datetime];

            //hardcoded milestone logic end
        }
    }

    /**
     * Collects in pre-order the rows whose path must come from the server. At depth 0 these are
     * all rows unless skipFirstLevel is set. Deeper, these are rows whose real parent id differs
     * from the id of the node they hang under. Rows directly under their real parent are skipped
     * because the path is derived from the tree later.
     */
    void calcNodePaths(OlTreeNode parent, int level, Collection<OlRow> rowsToBePathed, boolean skipFirstLevel)
    {
        int newLevel = level + 1;
        for(OlTreeNode node: parent.getSuperChilds())
        {
            OlRow row = node.getRow();

            if(0 == level)
            {
                //toplevel row
                if(skipFirstLevel)
                {
                    //will be skipped for the case of P mode
                }
                else
                {
                    rowsToBePathed.add(row);
                }
            }
            else
            {
                if(parent.getId().equals(row.getParentId()))
                {
                    //in tree node navigation we build the path
                }
                else
                {
                    rowsToBePathed.add(row);
                }
            }

            calcNodePaths(node, newLevel, rowsToBePathed, skipFirstLevel);
        }
    }

    /**
     * ids and rowsToBePathed are parallel lists. pathToFirstProject must return one path per id in
     * the same order, because each path is assigned by position.
     */
    void paths(OlTree filteredTree)
    {
        List<OlRow> rowsToBePathed = new ArrayList<OlRow>();
        calcNodePaths(filteredTree.getRootNode(), 0, rowsToBePathed, m_mode.equals(OlMode.P));
        List<Long> ids = new ArrayList<Long>(rowsToBePathed.size());
        for(OlRow row: rowsToBePathed)
            ids.add(row.getParentId());

        List<String> paths = PathCalculator.pathToFirstProject(ids);

        int idx_path = m_meta.idx_path;
        Iterator<String> pi = paths.iterator();
        for(OlRow row: rowsToBePathed)
        {
            row.getFields()[idx_path] = pi.next();
        }
    }

    /**
     * Attaches every descendant of srcNode directly to dstNode, in pre-order. A row without a path
     * receives the names of its ancestors below the top node joined by "/". For example, child "a"
     * gets "", and its child "b" gets "a". A row with its own path restarts the chain from that
     * path.
     */
    void flattenNode(OlTreeNode srcNode, OlTreeNode dstNode, String path)
    {
        for(OlTreeNode child: srcNode.getSuperChilds())
        {
            Object[] fields = child.getRow().m_fields;
            String newPath;
            if(null == fields[m_meta.idx_path])
            {
                newPath = path;
                fields[m_meta.idx_path] = path;
            }
            else
                newPath = (String) fields[m_meta.idx_path];

            fields[m_meta.idx_path] = newPath;

            if("".equals(newPath))
                newPath = (String) fields[m_meta.idx_name];
            else
                newPath =  newPath + "/" + fields[m_meta.idx_name];


            dstNode.add(child.getRow());
            flattenNode(child, dstNode, newPath);
        }
    }

    /**
     * The result has two levels: each original top-level row, with all of its descendants as
     * direct children. Combined with the level -1 start in sort, those descendants become the
     * level-0 output rows.
     */
    OlTree flatten(OlTree tree)
    {
        OlTree res = new OlTree();

        for(OlTreeNode dbRootNode: tree.getRootNode().getSuperChilds())
        {
            OlTreeNode dstRootNode = res.getRootNode().add(dbRootNode.getRow());
            flattenNode(dbRootNode, dstRootNode, "");
        }

        return res;
    }

    /**
     * Removes each child that fails the outline access check or whose computed access level is
     * negative. A removed child's subtree is dropped with it, unvisited. Survivors pass their
     * access level down to their own children.
     */
    void checkAccessNode(long userSID, OlTreeNode node, int level, int currentAccessLevel)
    {
        Iterator<OlTreeNode> iter = node.getSuperChilds().iterator();

        int newLevel = level + 1;

        while(iter.hasNext())
        {
            OlTreeNode child = iter.next();

            boolean bRemove = false;

            // The tree parent's id is compared with the row's real parent id. When they match, the
            // inherited access level is reused instead of querying the tree cache.
            Long superParentId = node.getId();
            Long parentId = child.getRow().getParentId();
            Long id = child.getRow().getId();

            Object newSecretLevel = child.getRow().getSecretLevel();

            bRemove = !calcCDOutlineAccess(m_meta, m_mode, level, userSID, superParentId, parentId, id);

            int newAccessLevel = -1;
            if(!bRemove)
            {
                newAccessLevel = calcSecretLevel(m_mode, level, currentAccessLevel, userSID, superParentId, parentId, newSecretLevel, id);
                if(newAccessLevel < 0)
                    bRemove = true;
            }

            if(bRemove)
            {
                iter.remove();
                continue;
            }



            checkAccessNode(userSID, child, newLevel, newAccessLevel);
        }

    }

    public void checkAccess(OlTree rawTree) {
        long userSID = SrvApiAlgs.getICurrentUser().getCurrentUserSID();
        checkAccessNode(userSID, rawTree.getRootNode(), -1, -1);
    }

    /**
     * Returns -1 when the access level is below the secret level, and otherwise the access level.
     * For example, access 3 and secret 2 give 3, while access 2 and secret 3 give -1. When the row
     * sits under its real parent, the inherited level is compared with the row's own secret level.
     * Otherwise both are read from the tree cache node of the real parent.
     */
    public static int calcSecretLevelHelper(Long userId, Long superParentId, Long parentId, Object newSecretLevel, int currentAccessLevel)
    {
        int newSl = -3;
        int newAl = -3;
        if(superParentId.equals(parentId))
        {
            newSl = IActualFileSecretLevel.Helper.Integer2Int(newSecretLevel);
            newAl = currentAccessLevel;
        }
        else
        {
            ITreeCache.ITreeNode node = SrvApiAlgs.getITreeCache().getNode(parentId);

            final IActualUserAccessLevel ial = (IActualUserAccessLevel) node.getNodeItem(IActualUserAccessLevel.class, 0).getInterface();
            final IActualFileSecretLevel isl = (IActualFileSecretLevel) node.getNodeItem(IActualFileSecretLevel.class, 0).getInterface();
            newAl = ial.getValue(userId);
            newSl = IActualFileSecretLevel.Helper.calcActualFileSecretLevel(isl.getValue(), newSecretLevel);
        }

        if(newAl < newSl)
            return -1;
        return newAl;
    }

    /**
     * In IB and OB modes, at levels -1 and 0 the row's own secret level is returned and becomes
     * the access level for its children. In the other modes, level -1 looks up the row's own id in
     * the cache, using a reserved key as the tree parent.
     */
    public static int calcSecretLevel(OlMode mode, int level, int currentAccessLevel, Long userId, Long superParentId, Long parentId, Object newSecretLevel, Long id) {
        if(OlMode.IBOB.contains(mode))
        {
            if(level < 1)
                return IActualFileSecretLevel.Helper.Integer2Int(newSecretLevel);
            else
                return calcSecretLevelHelper(userId, superParentId, parentId, newSecretLevel, currentAccessLevel);
        }
        else
        {

            if(-1 == level)
            {
                return calcSecretLevelHelper(userId, SrvApiConsts.ReservedKeys.NON_EXISTING.getKey(), id, newSecretLevel, currentAccessLevel);
            }
            else
                return calcSecretLevelHelper(userId, superParentId, parentId, newSecretLevel, currentAccessLevel);
        }
    }

    /**
     * Allows access when the row hangs under its real parent, or when the user is the admin or
     * system id. Otherwise it requires an ALLOWED direct READ right on the real parent's cache
     * node for the outline, looked up with the everyone group.
     */
    static boolean calcCDOutlineAccessHelper(OlMeta meta, OlMode mode, Long userId, Long superParentId, Long parentId, Long id)
    {
        if(superParentId.equals(parentId))
            return true;

        if(meta.idAdmin.equals(userId) || meta.idSystem.equals(userId))
            return true;

        ITreeCache.ITreeNode node = SrvApiAlgs.getITreeCache().getNode(parentId);

        DirectAccessRightsFactory.Key key = new DirectAccessRightsFactory.Key(userId, meta.idCDOutline, SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), Consts.AccessType.READ);

        IDirectAccessRights da = (IDirectAccessRights) node.getNodeItem(IDirectAccessRights.class, key).getInterface();

        return IDirectAccessRights.Access.ALLOWED.equals(da.getAccess());
    }

    /**
     * In IB and OB modes the top two levels (-1 and 0) are always allowed. In the other modes,
     * level -1 checks the row's own id.
     */
    public static boolean calcCDOutlineAccess(OlMeta meta, OlMode mode, int level, Long userId, Long superParentId, Long parentId, Long id) {
        if(OlMode.IBOB.contains(mode))
        {
            if(level < 1)
                return true;
            else
                return calcCDOutlineAccessHelper(meta, mode, userId, superParentId, parentId, id);
        }
        else
        {
            if(level < 0)
            {
                return calcCDOutlineAccessHelper(meta, mode, userId, SrvApiConsts.ReservedKeys.NON_EXISTING.getKey(), id, id);
            }
            else
                return calcCDOutlineAccessHelper(meta, mode, userId, superParentId, parentId, id);
        }
    }

    /**
     * Feeds rows in post-order, skipping the levels below 0 and nodes without field arrays.
     * Entered at -2, it feeds the same rows that aggregatedFields writes.
     */
    public void aggregates2(OlTreeNode node, OlAggregates olAggrs, int level) {
        int newLevel = level + 1;

        for(OlTreeNode subnode: node.getSuperChilds())
        {
            aggregates2(subnode, olAggrs, newLevel);
        }

        if(level >= 0 && null != node.m_row.m_fields)
            olAggrs.feed(node.m_row, level);
    }

    public Object aggregates(OlTreeNode node, int level) {
        OlAggregates olAggrs = new OlAggregates(m_meta);
        // Each key must be a String naming an aggregate. The values of the request map are
        // ignored.
        for(Object key: m_requestedAggregates.keySet())
            olAggrs.installOlAggregate((String) key);

        aggregates2(node, olAggrs, level);


        return olAggrs.toSOAPResult();
    }

    public CustomDataset.RawResponse populateRawResponse() {


        IRawTreeBuilder rtb = getRawTreeBuilder();

        // The raw tree is built first. Every later step changes it or a tree that shares its rows.
        OlTree rawTree = rtb.execute(this, m_meta);

        IProfilerStack.PSI psi;

        psi = ApiAlgs.getProfItem(getClass().getName(), "paths");
        try {
            // Paths are filled before the access check, so pruning does not change which rows need
            // them. Flattening and filtering below read these paths.
            paths(rawTree);
        }
        finally {
            ApiAlgs.closeProfItem(psi);
        }

        psi = ApiAlgs.getProfItem(getClass().getName(), "checkPath access");
        try {
            // Pruning happens before aggregation, so removed rows are absent from the counts and
            // sums.
            checkAccess(rawTree);
        }
        finally {
            ApiAlgs.closeProfItem(psi);
        }

        psi = ApiAlgs.getProfItem(getClass().getName(), "aggregates");
        try {
            // Aggregation runs before filtering, so a kept row's sums still include descendants
            // that the filters remove later.
            aggregatedFields(rawTree.getRootNode(), false, -2);
        }
        finally {
            ApiAlgs.closeProfItem(psi);
        }


        //TODO replace all these statistic lines double pass by single pass calculation
        if(null != m_requestedAggregates)
        {
            psi = ApiAlgs.getProfItem(getClass().getName(), "statistics");
            try {
                Object stat = aggregates(rawTree.getRootNode(), -2);

                m_res.res.getHeaders().put("com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.AggregateResponse", stat);
            }
            finally {
                ApiAlgs.closeProfItem(psi);
            }
        }

        OlTree toBeFiltered = null;
        if(isReturnNoOutline())
        {
            psi = ApiAlgs.getProfItem(getClass().getName(), "flatten");
            try {
                toBeFiltered = flatten(rawTree);
            }
            finally {
                ApiAlgs.closeProfItem(psi);
            }

        }
        else
            toBeFiltered = rawTree;

        OlTree filteredTree = null;
        psi = ApiAlgs.getProfItem(getClass().getName(), "filter");
        try {
            // Filtering always runs, even with no expressions, because it also rebuilds the tree
            // and derives the path of lifted rows.
            filteredTree = filtering(toBeFiltered, m_filter.getOlEval());
        }
        finally {
            ApiAlgs.closeProfItem(psi);
        }


        if(m_pathFilter.getOlEval().getEvaluators().size() > 0)
        {
            psi = ApiAlgs.getProfItem(getClass().getName(), "filter2");
            try {
                filteredTree = filtering(filteredTree, m_pathFilter.getOlEval());
            }
            finally {
                ApiAlgs.closeProfItem(psi);
            }
        }

        psi = ApiAlgs.getProfItem(getClass().getName(), "sort");
        try {
            sort(filteredTree, m_res.res);
        }
        finally {
            ApiAlgs.closeProfItem(psi);
        }

        // The rows are already filtered and ordered, so these flags tell the caller not to do it
        // again.
        m_res.mustBeFilteredByWhere = false;
        m_res.mustBeOrdered = false;
        if(m_returnAllLevels)
        {
            // Each row with level 0 starts a new group, which marks where the flattened
            // depth-first output of each top entry begins.
            CustomDataset.IIsLLRRowBeg irb = new CustomDataset.IIsLLRRowBeg() {

                @Override
                public boolean isRowBeg(LongListResponse llr, int rowNum) {
                    return TFUtils.equals(Integer.valueOf(0), llr.getCell(rowNum, CDOutline.f_level));
                }
            };

            m_res.isLLRRowBeg = irb;
        }

        return m_res;
    }


    private IRawTreeBuilder getRawTreeBuilder() {


        // Only MS has its own builder, and every other mode shares P_IBOB_RawTreeBuilder. The
        // default branch throws for any future enum value that is not handled.
        switch (m_mode) {
        case MS:
            return new MSRawTreeBuilder();
        case P:
            return new P_IBOB_RawTreeBuilder();
        case IB:
            return new P_IBOB_RawTreeBuilder();
        case OB:
            return new P_IBOB_RawTreeBuilder();
        case CBM:
            return new P_IBOB_RawTreeBuilder();
        default:
            throw new IllegalArgumentException(m_mode.toString());
        }
    }

    public boolean isReturnNoOutline() {
        return m_returnNoOutline;
    }

    /**
     * Returns the live set, and the constructor adds to it directly.
     */
    public Collection<Object> getStatuses() {
        return m_statuses;
    }



}
