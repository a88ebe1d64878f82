/*
 * Provides two blob stores behind IBlobData and defines the database table that one of them uses.
 * The constructor declares the table's columns and builds both stores. getExternalRW returns the
 * store that keeps each blob as a file under the root folder, named from its id. getInternalRW
 * returns the store that keeps each blob in a row of this table. In both stores writeData returns
 * a long id, and readData and delete take that id back.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.db.dml.IStmtContainer;
import com.beldevex.db.dml.PrepSql;
import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.db.qbuilder.QInsert;
import com.beldevex.db.qbuilder.QSelect;
import com.beldevex.db.qbuilder.QStatement;
import com.beldevex.db.qbuilder.WhereClause;
import com.beldevex.server.plugins.kernel.SrvTable;
import com.beldevex.server.srvapi.IBlobData;
import com.beldevex.server.srvapi.IBlobIdGenerator;
import com.beldevex.server.srvapi.IIdGenerator;
import com.beldevex.server.srvapi.ISrvSmartTran;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.MessageFormat;

/** Stores blob data either in files under a root folder or in a database table.
 *
 */
public class BlobData extends TableDef implements IBlobData {

	/**
	 * Column names of the blob table: id holds the blob id, pk names the primary key over id, and
	 * fdata holds the bytes.
	 */
	public static final String FID = "id";
	public static final String PK = "pk";
	public static final String FDATA = "fdata";
	
	/**
	 * Keeps each blob in its own file, whose path FileNameGenerator builds from the root, the
	 * folder size and the string blb; ids come from the shared FileIdGenerator.
	 */
	public static class FileBlobDataRW implements IBlobDataRW {
		private static final int DEFAULT_BUFFER_SIZE = 1024 * 64;
		private FileIdGenerator m_idGen;
		private FileNameGenerator m_filenameGen;
		
		public FileBlobDataRW(String root, FileIdGenerator idGen, int fsFolderSize) {
			m_idGen = idGen;
			m_filenameGen = new FileNameGenerator(root, fsFolderSize, "blb");
			new File(root).mkdirs();
		}

		@Override
		public InputStream readData(long id) {
			// A missing file yields null instead of an exception.
			InputStream res = null;
			try {
				res = new FileInputStream(getFileName(id));
			} catch (FileNotFoundException e) {
			}
			return res;
		}

		@Override
		public void delete(long id) {
			// The boolean result of delete is ignored, so deleting an id with no file does nothing
			// visible.
			new File(getFileName(id)).delete();
		}
		
		@Override
		public long writeData(InputStream is) {
			long id = 0L;
			try {
				id = m_idGen.getKey();
				File f = new File(getFileName(id));
				// Any missing parent folders of the target path are created before the file
				// itself.
				new File(f.getParent()).mkdirs();
				 
				// createNewFile returns false when the file already exists; that case throws with
				// the id as the message, so an existing blob is not overwritten.
				if(false==f.createNewFile()){
					throw new IOException(Long.toString(id));
				}
				
				OutputStream out = new FileOutputStream(f);
				try {
					// The caller's input stream is read to its end but not closed here; only the
					// output file is closed.
					copyStream(is, out, DEFAULT_BUFFER_SIZE); 
				} finally {
					out.close();
				}
			} catch (IOException e) {
				ApiAlgs.rethrowException(e);
			}
			return id;
		}

		private long copyStream(InputStream source, OutputStream dest, int bufferSize)
				throws IOException {
			byte buf[] = new byte[bufferSize];
			long overall = 0;
			while(true) {
			  int read = source.read(buf);
			  // read returns -1 at the end of the stream; a return of 0 just loops again.
			  if(read<0) {
				break;
			  }
			  overall += read;
			  dest.write(buf, 0, read);
			}
			return overall;
		}
		
		private String getFileName(long id) {
			return m_filenameGen.get(id);
		}

	}
	
	public static class DBBlobDataRW implements IBlobDataRW {

		/**
		 * Integer.MAX_VALUE, the most setBinaryStream takes: the upper bound for the size probe in
		 * getStreamSize.
		 */
		public static final int MAX_BYTES = Integer.MAX_VALUE;
		
		public static class PQGetBlob extends PrepSql {
			public QStatement buildSql() {
				return new QSelect().joinLast(new SrvTable(BlobData.class, "").addCol(FDATA))
					.where(new WhereClause()
						.andCompare("", FID, "=")
					);
			}
			
			/**
			 * Returns null when no row has the id. The container is closed in finally, so without
			 * bCopyStream the returned stream comes straight from a blob whose container is
			 * already closed.
			 */
			public static InputStream exec(long id, boolean bCopyStream){
				InputStream res = null;
				IStmtContainer sc = SrvApiAlgs.getStmtContainer();
				try {
					PrepStmt ps = sc.prepareStatement(PQGetBlob.class);
					ps.setLong(1, id);
					
					ResSet rs = ps.executeQuery();
					if(rs.next()){
						Blob blob = rs.getResultSet().getBlob(1);
						res = blob.getBinaryStream();
						
						if(bCopyStream){
							//copy data to ByteArrayInputStream before the container is closed
							res = copyStream(res);
						}
					}
				} catch (SQLException e) {
					ApiAlgs.rethrowException(e);
				}finally{
					sc.close();
				}
				return res;
			}

			private static InputStream copyStream(InputStream res) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				BufferedInputStream bis = new BufferedInputStream(res);
				byte[] bindata = new byte[1024];
				int bytesread = 0;
				try {
					while ((bytesread = bis.read(bindata, 0, bindata.length)) != -1) {
						baos.write(bindata, 0, bytesread);
					}
					bis.close();
				} catch (IOException e) {
					ApiAlgs.rethrowException(e);
				}
				res = new ByteArrayInputStream(baos.toByteArray());
				return res;
			}
		}
		
		static public class PQInsert extends PrepSql {
			public QStatement buildSql() {
				return new QInsert(new SrvTable(BlobData.class)
					.addCol(FID)
					.addCol(FDATA)
				);
			}
		}

		private static final String DELETE_STMNT = "delete from {0} where id = ?";
		private boolean m_bCopyBynaryStream;
		
		public DBBlobDataRW(FileIdGenerator gen, UpgradeRunner.DbType dbType) {
			// Only Firebird copies blob streams into memory on read; other database types get the
			// driver's stream.
			m_bCopyBynaryStream = UpgradeRunner.DbType.FIREBIRD.equals(dbType);
		}

		@Override
		public InputStream readData(long id) {
			return PQGetBlob.exec(id, m_bCopyBynaryStream);
		}

		@Override
		public long writeData(InputStream is) {
			long id = 0L;
			// The size is measured before the insert because setBinaryStream takes a length; the
			// stream must support mark/reset.
			int streamSize = getStreamSize(is);
			StmtContainer sc = SrvApiAlgs.getStmtContainer();
			try {
				PrepStmt ps = sc.prepareStatement(PQInsert.class);
				// This id comes from the IBlobIdGenerator implementor, not from the
				// FileIdGenerator that the file store uses.
				id = getBlobId();
				ps.setLong(1, id);
				ps.setBinaryStream(2, is, streamSize);
				ps.execute();
			} finally {
				sc.close();
			}
			return id;
		}
		
		long getBlobId(){
			IIdGenerator gen = (IIdGenerator) ApiStack.getApi().getIntfImplementor(IBlobIdGenerator.class);
			return gen.getKey();
		}

		/**
		 * Marks, skips to the end (at most MAX_BYTES) and resets, so the stream is unchanged
		 * afterwards. One skip may pass fewer bytes than asked (a BufferedInputStream skips only
		 * what its buffer holds), so it is repeated until it passes none. This needs a stream that
		 * supports mark/reset; on a plain InputStream, reset throws IOException.
		 */
		private int getStreamSize(InputStream is) {
			int res = 0;
			
			is.mark(MAX_BYTES);
			try {
				long skipped;
				// Asking for MAX_BYTES - res keeps the total at or below MAX_BYTES; for example,
				// after 1000 bytes are skipped, the next skip asks for at most Integer.MAX_VALUE -
				// 1000.
				while ((skipped = is.skip(MAX_BYTES - res)) > 0)
					res += skipped;
				
				is.reset();
			} catch (IOException e) {
				ApiAlgs.rethrowException(e);
			}
			
			return res;
		}

		@Override
		public void delete(long id) {
			// Deletes through the current server transaction rather than a statement container,
			// with the table's database name filled into {0} of DELETE_STMNT.
			ISrvSmartTran tr = SrvApiAlgs.getIServerTran();
			PrepStmt ps = tr.prepareStatement(
					MessageFormat.format(DELETE_STMNT, 
							SrvApiAlgs.getISODbInfo().getTableDbName(BlobData.class.getName())
					)
			);
			try {
				ps.setLong(1, id);
				ps.execute();
			} finally {
				// The transaction closes the statement even if execute throws.
				tr.closeStatement(ps);
			}
		}
		
	}
	
	private FileIdGenerator m_idGen;
	private FileBlobDataRW m_fileBD;
	private DBBlobDataRW m_dbBD;
	
	public BlobData(String root, int fsFolderSize, UpgradeRunner.DbType dbType) throws EDBObjectException {
		// The table is declared in order: the long id column, the primary key on it, then the blob
		// column.
		addScalarField(1, FID, FieldDef.ColumnType.LONG, true, 0L);
		addPrimaryKey(2, PK, new String[]{FID});
		addScalarField(3, FDATA, FieldDef.ColumnType.BLOB, false, null);
		
		// One FileIdGenerator built on the root is handed to both stores.
		m_idGen = new FileIdGenerator(root);
		m_fileBD = new FileBlobDataRW(root, m_idGen, fsFolderSize);
		m_dbBD = new DBBlobDataRW(m_idGen, dbType);
	}

	@Override
	public IBlobDataRW getExternalRW() {
		return m_fileBD;
	}

	@Override
	public IBlobDataRW getInternalRW() {
		return m_dbBD;
	}

}
