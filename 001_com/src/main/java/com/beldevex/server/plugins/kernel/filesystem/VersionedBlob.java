/*
 * Stores numbered versions of a blob: a head row holds the storage type and current version, one
 * row per version holds the creator, time, flags and the id of the stored bytes, and the bytes
 * themselves go to internal or external blob storage. saveNewVer writes the bytes, adds a version
 * row and then bumps the head. compress rewrites older versions as GDiff deltas that rebuild a
 * version from the next one, leaving the newest full, and optionally deflates them. getVerStream
 * finds the nearest full version at or above the requested one and applies the deltas backwards,
 * while getLastVerStream and getRawVerStream read stored bytes directly.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.solvilor.delta.Delta;
import com.solvilor.delta.GDiffPatcher;
import com.solvilor.delta.GDiffWriter;
import com.solvilor.delta.SeekableSource;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.qbuilder.Expr;
import com.beldevex.db.qbuilder.OrderByClause;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.QUpdate;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.plugins.kernel.tables.BlobHead;
import com.beldevex.server.plugins.kernel.tables.BlobVer;
import com.beldevex.server.srvapi.IBlobData;
import com.beldevex.server.srvapi.IBlobData.IBlobDataRW;
import com.beldevex.server.srvapi.IVersionedBlob;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.ITime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class VersionedBlob implements IVersionedBlob{
    /**
     * Table aliases shared by every query here; both join conditions and where clauses refer to
     * columns through them.
     */
    static final String HEAD_PREFIX = "B";
    static final String VER_PREFIX = "V";
    
    public static class PQGetBlobVerRec extends PrepSql{
        @Override
        public QStatement buildSql() {
            // Only BlobVer columns are selected (the head table adds none), so result columns 1 to
            // 5 are ID_BLOB, CREATOR, CREATED, VERSION, FLAGS, the order rs2blobRec reads.
            return new QSelect()
                .joinLast(new SrvTable(BlobHead.class, HEAD_PREFIX))
                .joinByPrefix(QSelect.JoinType.INNER, HEAD_PREFIX, BlobHead.id.getName(), BlobVer.ID_PARENT.getName(),
                        new SrvTable(BlobVer.class, VER_PREFIX)
                        .addCol(BlobVer.ID_BLOB)
                        .addCol(BlobVer.CREATOR)
                        .addCol(BlobVer.CREATED)
                        .addCol(BlobVer.VERSION)
                        .addCol(BlobVer.FLAGS))
                .where(buildWhere());
        }
        protected WhereClause buildWhere() {
            // Parameter 1 is the head id and parameter 2 the version compared inside the bracketed
            // condition; exec binds them in that order.
            return new WhereClause()
                .andCompare(HEAD_PREFIX, BlobHead.id.getName(), "=")
                .and(new Expr.Brackets()
                    .and(new Expr.Compare(VER_PREFIX, BlobVer.VERSION.getName(), "=", null,null))
                    .or(new Expr.IsNull(VER_PREFIX, BlobVer.VERSION.getName(), true))
                );
        }
        
        static ResSet exec(IStmtContainer sc, long blobId, int ver){
            PrepStmt ps = sc.prepareStatement(PQGetBlobVerRec.class);
            ps.setLong(1, blobId);
            ps.setObject(2, ver);
            return ps.executeQuery();
        }
    }

    public static class PQGetBlobVerLastRec extends PQGetBlobVerRec{
        @Override
        protected WhereClause buildWhere() {
            // Matches the version row whose number equals the head's current version, so only the
            // head id is bound.
            return new WhereClause()
            .andCompare(HEAD_PREFIX, BlobHead.id.getName(), "=")
            .andCompare(HEAD_PREFIX, BlobHead.version.getName(), "=",VER_PREFIX, BlobVer.VERSION.getName());
        }
        static ResSet exec(IStmtContainer sc, long blobId){
            PrepStmt ps = sc.prepareStatement(PQGetBlobVerLastRec.class);
            ps.setLong(1, blobId);
            return ps.executeQuery();
        }
        /**
         * Opens and closes its own statement container; returns null when the head has no row for
         * its current version.
         */
        static BlobVerRec exec(long blobId){
            BlobVerRec res = null;
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try{
                PrepStmt ps = sc.prepareStatement(PQGetBlobVerLastRec.class);
                ps.setLong(1, blobId);
                ResSet rs = ps.executeQuery();
                if(rs.next())
                    res = PQGetBlobVerRecs.rs2blobRec(blobId, rs);
            }finally{
                sc.close();
            }
            return res;
        }
        
    }
    
    public static class PQGetBlobVerRecs extends PrepSql{
        @Override
        public QStatement buildSql() {
            // Rows come back in ascending version order, which getVerStream and compress depend on
            // when walking neighbouring versions.
            QSelect res = (QSelect)new QSelect()
                .joinLast(new SrvTable(BlobVer.class, VER_PREFIX)
                        .addCol(BlobVer.ID_BLOB)
                        .addCol(BlobVer.CREATOR)
                        .addCol(BlobVer.CREATED)
                        .addCol(BlobVer.VERSION)
                        .addCol(BlobVer.FLAGS))
                .where(buildWhere())
                .orderBy(new OrderByClause().addCol(VER_PREFIX, BlobVer.VERSION.getName()));
            return res;
        }
        protected WhereClause buildWhere() {
            return new WhereClause()
                .andCompare(VER_PREFIX, BlobVer.ID_PARENT.getName(), "=");
        }
        
        static ResSet exec(IStmtContainer sc, long blobId){
            PrepStmt ps = sc.prepareStatement(PQGetBlobVerRecs.class);
            ps.setLong(1, blobId);
            return ps.executeQuery();
        }
        /**
         * Column positions must match the select lists above. wasNull must follow getLong(1)
         * directly, because it reports on the last column read; a SQL null blob id marks a version
         * saved with no data. CREATED is held as epoch milliseconds.
         */
        static BlobVerRec rs2blobRec(long idBlobHead, ResSet rs){
            BlobVerRec br = new BlobVerRec();
            br.id_parent = idBlobHead;
            br.id_blob = rs.getLong(1);
            if(rs.wasNull())br.id_blob = null;
            br.creator = rs.getLong(2);
            br.created = new Timestamp(rs.getLong(3));
            br.ver = rs.getInt(4);
            int flags = rs.getInt(5);
            br.bCompressed = BlobVerRec.isCompressed(flags);
            br.bDelta = BlobVerRec.isDelta(flags);
            br.bOperatedByDiffAlg = BlobVerRec.isOperatedByDiffAlg(flags);
            return br;
        }
    }

    public static class PQGetBlobId extends PrepSql{
        @Override
        public QStatement buildSql() {
            // Result columns are 1 storage type of the head, 2 ID_BLOB, 3 FLAGS; getLastVerStream
            // and getRawVerStream read them by these positions.
            return new QSelect()
                .joinLast(new SrvTable(BlobHead.class, HEAD_PREFIX)
                        .addCol(BlobHead.storageType))
                .joinByPrefix(QSelect.JoinType.INNER,HEAD_PREFIX, BlobHead.id.getName(), BlobVer.ID_PARENT.getName(), 
                        new SrvTable(BlobVer.class, VER_PREFIX)
                        .addCol(BlobVer.ID_BLOB)
                        .addCol(BlobVer.FLAGS))
                .where(buildWhere());
        }
        protected WhereClause buildWhere() {
            return new WhereClause()
                .andCompare(HEAD_PREFIX, BlobHead.id.getName(), "=")
                .andCompare(VER_PREFIX, BlobVer.VERSION.getName(), "=");
        }
        
        static ResSet exec(IStmtContainer sc, long blobId, int ver){
            PrepStmt ps = sc.prepareStatement(PQGetBlobId.class);
            ps.setLong(1, blobId);
            ps.setObject(2, ver);
            return ps.executeQuery();
        }
    }

    public static class PQGetLastBlobId extends PQGetBlobId{
        @Override
        protected WhereClause buildWhere(){
            // Selects the version row equal to the head's current version, i.e. the newest one.
            return new WhereClause()
                .andCompare(HEAD_PREFIX, BlobHead.id.getName(), "=")
                .andCompare(VER_PREFIX, BlobVer.VERSION.getName(), "=", HEAD_PREFIX, BlobHead.version.getName());
        }
        

        static ResSet exec(IStmtContainer sc, long blobId){
            PrepStmt ps = sc.prepareStatement(PQGetLastBlobId.class);
            ps.setLong(1, blobId);
            return ps.executeQuery();
        }
    }

    @Override
    public long createBlobHead(BlobHeadRec fields) throws EUnknownDiffAlg, EWrongEidTable, EWrongEidBlob {
        long id = 0;
        // Only diff algorithm 0 is accepted; any other value fails before an id is generated or a
        // row inserted.
        if (fields.diffAlg != 0) throw new EUnknownDiffAlg();
        
        id = SrvApiAlgs.generateId();
        BlobHead.PQInsert.exec(id, fields.diffAlg, fields.storageType, fields.mimeType, fields.ver);
        
        return id;
    }

    @Override
    public BlobHeadRec getBlobHeadRec(long idBlobHead) throws EBlobHeadNotFound {
        return BlobHead.PQGet.exec(idBlobHead);
    }

    @Override
    public BlobVerRec getBlobVerRec(long idBlobHead, int ver) throws EBlobHeadNotFound, EBlobVerNotFound {
        IStmtContainer sc = SrvApiAlgs.getStmtContainer();
        BlobVerRec res;
        try{
            // Version 0 means the latest version, which is found through the head's version column
            // instead of by number.
            ResSet rs = ver == 0 ?
                    PQGetBlobVerLastRec.exec(sc, idBlobHead):
                    PQGetBlobVerRec.exec(sc, idBlobHead, ver);
            if(!rs.next()){
                // When no row matches, getBlobHeadRec runs first so a missing head can be reported
                // through its own exception before EBlobVerNotFound.
                getBlobHeadRec(idBlobHead);
                throw new EBlobVerNotFound();
            }
            
            res = PQGetBlobVerRecs.rs2blobRec(idBlobHead, rs);
        }finally{
            sc.close();
        }
        return res;                
    }
    
    @Override
    public BlobVerRec[] getBlobVerRecs(long idBlobHead) throws EBlobHeadNotFound {
        ArrayList<BlobVerRec> res = new ArrayList<BlobVerRec>();
        IStmtContainer sc = SrvApiAlgs.getStmtContainer();
        try{
            ResSet rs = PQGetBlobVerRecs.exec(sc, idBlobHead);
            while(rs.next()){
                res.add(PQGetBlobVerRecs.rs2blobRec(idBlobHead, rs));
            }
            // An empty list may mean either no versions or no head; the head lookup tells the two
            // apart.
            if(res.size() == 0 ){
                getBlobHeadRec(idBlobHead);
            }
        }finally{
            sc.close();
        }
        return res.toArray(new BlobVerRec[res.size()]);
    }
    
    
    @Override
    public InputStream getVerStream(long idBlobHead, int ver) throws EBlobHeadNotFound, EBlobVerNotFound {
        InputStream res = null;
        if (0 == ver) {
            res = getLastVerStream(idBlobHead);
        } else {
            BlobHeadRec blobHead = getBlobHeadRec(idBlobHead);
            // All versions from ver upward in ascending order. Deltas store a version relative to
            // the next one, so rebuilding ver starts from the nearest full version above it.
            List<BlobVerRec> recs = PQGetBlobIdsFromVersion.exec(idBlobHead, ver);
            if (recs.isEmpty())
                throw new EBlobVerNotFound();
            ListIterator<BlobVerRec> iRec = recs.listIterator();
            BlobVerRec rec = null;
            // Walks forward until the first non-delta record, e.g. for ver 2 with 2 and 3 as
            // deltas and 4 full, the loop stops at 4.
            while (iRec.hasNext()) {
                rec = iRec.next();
                if (!rec.bDelta)
                    break;
            }
            if (null == rec) {
                throw new EBlobFullVersionNotFound(idBlobHead);
            }
            InputStream src;
            try {
                IBlobDataRW rw = getBlobRW(blobHead.storageType);
                
                // A full version with no stored bytes yields a null stream.
                if (null == rec.id_blob) {
                    src = null;
                } else {
                    src = rw.readData(rec.id_blob);
                    if (rec.bCompressed) {
                        src = new BlobInflaterInputStream(src);
                    }
                    // The first previous() returns the full record just read, moving the cursor
                    // before it; the loop then visits the delta records in descending order, e.g.
                    // 3 then 2.
                    iRec.previous();
                    while (iRec.hasPrevious()){
                        rec = iRec.previous();
                        // Each delta is read fully into memory, decompressed if flagged, before
                        // patching.
                        InputStream deltaStream = rw.readData(rec.id_blob);
                        if (rec.bCompressed) {
                            InputStream tmp = decompress(deltaStream);
                            deltaStream.close();
                            deltaStream = tmp;
                        }else{
                            InputStream tmp = readStream(deltaStream);
                            deltaStream.close();
                            deltaStream = tmp;
                        }
                        // Applying the delta to the later version's content gives this version's
                        // content; the old source is closed and replaced, so after the loop src
                        // holds version ver.
                        InputStream dst = addDelta(src, deltaStream);
                        deltaStream.close();
                        src.close();
                        src = dst;
                    }
                }
            } catch (IOException e) {
                ApiAlgs.rethrowException(e);
                return null;
            }
            res = src;
        }
        return res;
    }

    /**
     * Copies the whole stream into memory so the delta can be read independently of the storage
     * stream, which the caller closes right after.
     */
    private InputStream readStream(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int nr;
        try {
            while ((nr = stream.read(buf)) > 0){
                out.write(buf, 0, nr);
            }
        }catch (IOException e) {
            ApiAlgs.rethrowException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Inflates the whole deflated stream into a byte array; closing the inflater also closes
     * deltaStream.
     */
    private InputStream decompress(InputStream deltaStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InflaterInputStream decompressor = new InflaterInputStream(deltaStream);
            try {
                byte[] buf = new byte[1024];
                int nr;
                while ((nr = decompressor.read(buf)) != -1) {
                    out.write(buf, 0, nr);
                }
            } finally {
                decompressor.close();
            }
        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
    

    /**
     * Patches src with the GDiff delta into an in-memory buffer; the seekable wrapper over src is
     * needed because delta copy commands read arbitrary offsets of the source.
     */
    private InputStream addDelta(InputStream src, InputStream deltaStream) {
        InputStream res;
        try {
            SeekableSource source = new InputStreamSeekableSource(src);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GDiffPatcher.runPatch(source,deltaStream,out);
            source.close();
            res = new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
            res = null;
        } 
        return res;
    }

    /**
     * Produces a GDiff delta that rebuilds dst from src: src is read as a seekable source and dst
     * as a stream of dst.length() bytes, passed as an int.
     */
    private byte[] computeDelta(InputStreamSeekableSource src, InputStreamSeekableSource dst) throws IOException {
        ByteArrayOutputStream bosDelta = new ByteArrayOutputStream();
        GDiffWriter fdw = new GDiffWriter(new DataOutputStream(bosDelta));
        Delta.computeDelta(src,dst.getInternalIS(),Long.valueOf(dst.length()).intValue(),fdw);
        fdw.flush();
        fdw.close();
        return bosDelta.toByteArray();
    }

    
    /**
     * Inflater stream that also closes the underlying blob stream
     *
     */
    static class BlobInflaterInputStream extends InflaterInputStream{
        /**
         * Kept separately so close() can close the storage stream explicitly after the inflater.
         */
        private InputStream m_blobStream;

        public BlobInflaterInputStream(InputStream blobStream) {
            super(blobStream);
            m_blobStream = blobStream;
        }

        @Override
        public void close() throws IOException {
            super.close();
            m_blobStream.close();
        }
        
    }

    /**
     * Reads the newest version directly without applying deltas; compress always writes the newest
     * version full, so it never holds a delta.
     */
    private InputStream getLastVerStream(long idBlobHead) {
        StorageType storageType = null;
        long blobId = 0;
        boolean bCompressed = false;
        IStmtContainer sc = SrvApiAlgs.getStmtContainer();
        try{
            ResSet rs = PQGetLastBlobId.exec(sc, idBlobHead);
            if(! rs.next()){
                getBlobHeadRec(idBlobHead);
                throw new EBlobVerNotFound();
            }
            // Storage type code 1 selects external storage; any other value means internal.
            storageType = rs.getInt(1) == 1 ?
                    StorageType.EXTERNAL : StorageType.INTERNAL;
            
            blobId = rs.getLong(2);
            
            // A version saved without data returns null; the finally block still closes the
            // container.
            if(rs.wasNull())
                return null;
            
            bCompressed = BlobVerRec.isCompressed(rs.getInt(3));
        }finally{
            sc.close();
        }
        IBlobDataRW iBlobRW = getBlobRW(storageType);
        InputStream res = iBlobRW.readData(blobId);
        if(bCompressed)
            res = new BlobInflaterInputStream(res);
        return res;
    }

    @Override
    public void saveNewVer(long idVBlob, InputStream is) throws EBlobHeadNotFound {
        // The null check covers a head lookup that returns null instead of throwing.
        BlobHeadRec head = getBlobHeadRec(idVBlob);
        if(head == null) throw new EBlobHeadNotFound();
        
        Long idData = null;
        // A null stream creates a version row with no data blob.
        if(is != null){
            IBlobDataRW iBlobRW = getBlobRW(head.storageType);
            idData = iBlobRW.writeData(is);
        }
        
        // Bytes are stored first, then the version row is inserted, then the head is updated; the
        // head must point to the new number only once its row exists, since latest-version queries
        // join on head version.
        head.ver++;
        
        insertNewVerRec(idVBlob, head.ver, idData);
        
        updateBlobHeadVer(idVBlob, head.ver);
    }

    private IBlobDataRW getBlobRW(StorageType storageType) {
        IBlobData iBD = SrvApiAlgs.getIBlobData();
        // Any storage type other than EXTERNAL uses internal storage.
        return storageType.equals(StorageType.EXTERNAL)
                ? iBD.getExternalRW()
                : iBD.getInternalRW();
    }

    public static class PQUpdateBlobHead extends PrepSql {

        @Override
        public QStatement buildSql() {
            // An empty prefix refers to the unaliased table; parameter 1 is the new version and 2
            // the head id.
            return new QUpdate(new SrvTable(BlobHead.class)
                .addCol(BlobHead.version))
                .where(new WhereClause()
                    .andCompare("", BlobHead.id.getName(), "="));
        }

        static void exec(long idVBlob, int ver) {
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try{
                PrepStmt ps = sc.prepareStatement(PQUpdateBlobHead.class);
                ps.setObject(1, ver);
                ps.setLong(2, idVBlob);
                ps.execute();
            }finally{
                sc.close();
            }
            
        }
    }

    public static class PQUpdateVerRec extends PrepSql {

        @Override
        public QStatement buildSql() {
            // Parameters: 1 data blob id (nullable), 2 flags, 3 head id, 4 version number.
            return new QUpdate(new SrvTable(BlobVer.class)
                .addCol(BlobVer.ID_BLOB)
                .addCol(BlobVer.FLAGS))
                .where(new WhereClause()
                    .andCompare("", BlobVer.ID_PARENT.getName(), "=")
                    .andCompare("", BlobVer.VERSION.getName(), "="));
        }

        public static void exec(long idBlobHead, int ver, Long blobId, boolean bCompressed,
            boolean bDelta, boolean bOperatedByDiffAlg) {
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try{
                PrepStmt ps = sc.prepareStatement(PQUpdateVerRec.class);
                ps.setNullable(1, BlobVer.ID_BLOB, blobId);
                
                // flag bits: 1 - compressed, 2 - delta, 4 - operated by diff algorithm
                int flags = bCompressed ? 1 : 0;
                // Example: a compressed delta produced by compress gets 1|2|4 = 7; an uncompressed
                // full version gets 4.
                if(bDelta) flags |= 2;
                if(bOperatedByDiffAlg) flags |= 4;
                ps.setObject(2, flags);
                
                ps.setLong(3, idBlobHead);
                ps.setObject(4, ver);
                ps.execute();
            }finally{
                sc.close();
            }
        }
    }

    private void updateBlobHeadVer(long idVBlob, int ver) {
        PQUpdateBlobHead.exec(idVBlob, ver);
        
    }
    
    public static class PQInsertNewVerRec extends PrepSql{
        @Override
        public QStatement buildSql() {
            return new QInsert(new SrvTable(BlobVer.class)
                .addCol(BlobVer.ID_PARENT)
                .addCol(BlobVer.CREATOR)
                .addCol(BlobVer.CREATED)
                .addCol(BlobVer.VERSION)
                .addCol(BlobVer.ID_BLOB)
            );
        }
        
        /**
         * Version and blob id are bound through setNullable, so either may be null; created is
         * epoch milliseconds.
         */
        public static void exec(long id_parent, long creator, long created, Integer ver, Long id_blob){
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try{
                PrepStmt ps = sc.prepareStatement(PQInsertNewVerRec.class);
                ps.setLong(1, id_parent);
                ps.setLong(2, creator);
                ps.setLong(3, created);
                ps.setNullable(4, BlobVer.VERSION, ver);
                ps.setNullable(5, BlobVer.ID_BLOB, id_blob);
                ps.execute();
            }finally{
                sc.close();
            }
        }
    }
    
    private void insertNewVerRec(long id_parent, int ver, Long id_blob) {
        // The creator is the current user and the time comes from ApiAlgs.getITime rather than the
        // system clock directly.
        long creator = SrvApiAlgs.getICurrentUser().getCurrentUserID();
        ITime time = ApiAlgs.getITime();
        long created = time.currentTimeMillis();
        PQInsertNewVerRec.exec(id_parent,creator,created,ver,id_blob);
    }

    @Override
    public void erase(long idBlobHead) throws EBlobHeadNotFound {
        BlobHeadRec blobHead = getBlobHeadRec(idBlobHead);
        IBlobDataRW blobRW = getBlobRW(blobHead.storageType);
        // Deletes the stored bytes of every version that has data, then removes the head row.
        for(BlobVerRec blobVerRec:getBlobVerRecs(idBlobHead))
            if(null != blobVerRec.id_blob)
                blobRW.delete(blobVerRec.id_blob);
        BlobHead.PQDelete.exec(idBlobHead);
    }
    
    static class BlobSource extends InputStreamSeekableSource{
        /**
         * Wraps a stored blob as a seekable source, inflating it when the version is flagged
         * compressed.
         */
        public BlobSource(IBlobDataRW rw, long blobId, boolean bCompressed) throws IOException{
            super(bCompressed ? 
                    new BlobInflaterInputStream(rw.readData(blobId)) : rw.readData(blobId));
        }

        @Override
        public void close() throws IOException {
            // The wrapped storage stream is closed explicitly before the superclass close.
            super.getInternalIS().close();
            super.close();
        }
    }

    public static class PQGetBlobIdsByFlag extends PQGetBlobVerRecs{
        @Override
        public QStatement buildSql() {
            QSelect res = (QSelect)super.buildSql();
            return res;
        }

        @Override
        protected WhereClause buildWhere() {
            WhereClause res = super.buildWhere();
            // Adds an exact match on FLAGS, so flag 5 finds only records whose flags equal 5, not
            // those with bit 4 set among others.
            res.andCompare(VER_PREFIX, BlobVer.FLAGS.getName(), "=");
            return res;
        }

        static List<BlobVerRec> exec(long idBlobHead, int flag) {
            ArrayList<BlobVerRec> res = new ArrayList<BlobVerRec>();
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try{
                PrepStmt ps = sc.prepareStatement(PQGetBlobIdsByFlag.class);
                // Binding order follows the where clause: head id first, then the flag value.
                ps.setLong(1, idBlobHead);
                ps.setObject(2, flag);
                ResSet rs = ps.executeQuery();
                while(rs.next())
                    res.add(PQGetBlobVerRecs.rs2blobRec(idBlobHead, rs));
            }finally{
                sc.close();
            }
            return res;
        }
    }
    
    public static class PQGetBlobIdsFromVersion extends PQGetBlobVerRecs{
        @Override
        public QStatement buildSql() {
            QSelect res = (QSelect) super.buildSql();
            res.orderBy(new OrderByClause().addCol(VER_PREFIX, BlobVer.VERSION.getName()));
            return res;
        }
        @Override
        protected WhereClause buildWhere() {
            WhereClause res = super.buildWhere();
            // Adds version >= parameter 2 to the parent filter, giving the tail of the history
            // from the requested version.
            res.andCompare(VER_PREFIX, BlobVer.VERSION.getName(), ">=");
            return res;
        }
        static List<BlobVerRec> exec(long idBlobHead, int ver) {
            ArrayList<BlobVerRec> res = new ArrayList<BlobVerRec>();
            IStmtContainer sc = SrvApiAlgs.getStmtContainer();
            try{
                PrepStmt ps = sc.prepareStatement(PQGetBlobIdsFromVersion.class);
                ps.setLong(1, idBlobHead);
                ps.setObject(2, ver);
                ResSet rs = ps.executeQuery();
                while(rs.next())
                    res.add(PQGetBlobVerRecs.rs2blobRec(idBlobHead, rs));
            }finally{
                sc.close();
            }
            return res;
        }
    }

    @Override
    public void compress(long idBlobHead, long threshold){
        BlobHeadRec head = getBlobHeadRec(idBlobHead);
        IBlobDataRW rw = getBlobRW(head.storageType);
        BlobVerRec[] blobRecs = getBlobVerRecs(idBlobHead);
        try{
            int iRec = 0;
            while(iRec<blobRecs.length && blobRecs[iRec].bOperatedByDiffAlg ) iRec++;
            if(iRec == blobRecs.length) return;
            
            // Example: versions 1 to 3 handled earlier (3 stored full), 4 and 5 new; iRec moves
            // from version 4 back to 3, so 3 becomes a delta against 4, 4 a delta against 5, and 5
            // stays full. If the previous version has no data, no step back happens.
            if(iRec != 0 && null != blobRecs[iRec-1].id_blob)
                --iRec;//leave full version untouched
            
            // A starting record with no data gets no source; it is only flagged as handled.
            BlobVerRec srcRec = blobRecs[iRec];
            BlobSource src = null == srcRec.id_blob ? null
                    : new BlobSource(rw, srcRec.id_blob, srcRec.bCompressed);
            while(iRec<blobRecs.length-1){
                // Each pass turns the current version (dst) into a delta against the next one
                // (src), which then becomes dst in the next pass.
                BlobSource dst = src;
                BlobVerRec dstRec = srcRec;
                
                srcRec = blobRecs[iRec+1];
                // A delta cannot point at an empty version, so the current one is stored full; the
                // next pass then has a null dst and only flags that empty version.
                if(null == srcRec.id_blob){//next version is empty, keep this one full
                    src = null;
                    writeFullVersion(rw,dst,dstRec,threshold);
                }else{
                    src = new BlobSource(rw, srcRec.id_blob, srcRec.bCompressed);
                    writeDiffVersion(rw, dst,dstRec, src, srcRec,threshold);
                }
                
                if(null != dst)
                    dst.close();
                
                // The next version's source was just read for the delta and is rewound so it can
                // be read again as the next target.
                if(null != src)
                    src.seek(0);
                
                iRec++;
            }
            // After the loop iRec is the last index, so the newest version is always written full.
            writeFullVersion(rw,src,blobRecs[iRec], threshold);//last version
            if(null != src)
                src.close();
            
        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
        }
    }

    /**
     * With no data for dst, the record is just flagged as handled with no blob.
     */
    private void writeDiffVersion(IBlobDataRW rw, BlobSource dst,
            BlobVerRec dstRec, BlobSource src, BlobVerRec srcRec, long threshold) throws IOException {
        if(null == dst)
            PQUpdateVerRec.exec(dstRec.id_parent, dstRec.ver, null, false, false, true);
        else{
            byte[] delta = computeDelta(src,dst);
            InputStream input = new ByteArrayInputStream(delta);
            // The delta is compressed only when longer than threshold, e.g. threshold 1024 and a
            // 3000-byte delta gives flags 7.
            rewriteVersion(rw, dstRec, input, delta.length>threshold,true);
        }
    }

    /**
     * New bytes are written and the row updated before the old blob is deleted, so the row never
     * points at deleted data.
     */
    private void rewriteVersion(IBlobDataRW rw, BlobVerRec rec, InputStream input,
            boolean bCompress, boolean bDelta) throws IOException {
        if(bCompress)
            input = compressData(input);
        try{
            long id = rw.writeData(input);
            PQUpdateVerRec.exec(rec.id_parent, rec.ver, id, bCompress,bDelta,true);
            rw.delete(rec.id_blob);
        }finally{
            // Only the in-memory compressed copy is closed here; an uncompressed input belongs to
            // the caller.
            if(bCompress)
                input.close();
        }
    }

    /**
     * Rewrites the version as full data, compressed when its length exceeds threshold; a missing
     * source only flags the record as handled.
     */
    private void writeFullVersion(IBlobDataRW rw, BlobSource input, BlobVerRec rec, long threshold) throws IOException {
        if(null != input)
            rewriteVersion(rw, rec, input.getInternalIS(), input.length() > threshold,false);
        else
            PQUpdateVerRec.exec(rec.id_parent, rec.ver, null, false, false, true);
    }

    /**
     * Deflates the whole input into memory; finish() must run before toByteArray so the deflate
     * trailer is included.
     */
    private InputStream compressData(InputStream input) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream compressor = new DeflaterOutputStream(bos);
        byte[] buf = new byte[1024];
        int nr;
        try {
            while ((nr = input.read(buf)) != -1)
                compressor.write(buf,0,nr);
            compressor.finish();
            
            ByteArrayInputStream res = new ByteArrayInputStream(bos.toByteArray());
            bos.close();
            compressor.close();
            return res;
        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
            return null;
        }
    }

    @Override
    public InputStream getRawVerStream(long idBlobHead, int ver) {
        StorageType storageType = null;
        long blobId = 0;
        IStmtContainer sc = SrvApiAlgs.getStmtContainer();
        try{
            ResSet rs = ver == 0 ? PQGetLastBlobId.exec(sc, idBlobHead):
                PQGetBlobId.exec(sc, idBlobHead, ver);
            if(! rs.next()){
                getBlobHeadRec(idBlobHead);
                throw new EBlobVerNotFound();
            }
            storageType = rs.getInt(1) == 1 ?
                    StorageType.EXTERNAL : StorageType.INTERNAL;
            
            blobId = rs.getLong(2);
            
            if(rs.wasNull())
                return null;
        }finally{
            sc.close();
        }
        IBlobDataRW iBlobRW = getBlobRW(storageType);
        return iBlobRW.readData(blobId);
    }
}
