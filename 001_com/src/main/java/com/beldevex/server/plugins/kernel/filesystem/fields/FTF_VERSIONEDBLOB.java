/*
 * Text field whose database column holds only the id of a versioned blob head; the text itself
 * lives in IVersionedBlob storage. filterInput wraps strings as CLOBValue, and getDbValue creates
 * the head on first save and writes a new version through save and createBinaryStream.
 * getResponseValueVersion reads a version back with its mime type, creation time and creator name.
 * Subclasses change behaviour through getStorageMimeType, getDefaultMimeType and
 * createBinaryStream, and an optional IStringFilter rewrites text before it is encoded.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.server.srvapi.filesystem.fields.IVersionedBLOB;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.dom.ConvertParameters;
import com.beldevex.dom.DOM2PlainTextConverter;
import com.beldevex.server.WikiDOMDeserializer;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.IVersionedBlob;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Optional blob storage field
 *
 */
public class FTF_VERSIONEDBLOB extends Filetype.Field implements IVersionedBLOB {

    /**
     * Rewrites a text value before it is stored (for example to bring it to a canonical form).
     */
    public interface IStringFilter {
        String filter(String src);
    }

    /**
     * Null when a constructor without a filter is used; then text is stored as given.
     */
    private IStringFilter m_filter;

    public FTF_VERSIONEDBLOB() {
        super();
    }

    public FTF_VERSIONEDBLOB(String name) {
        super();
        setName(name);
    }

    public FTF_VERSIONEDBLOB(String name, IStringFilter filter) {
        this(name);
        m_filter = filter;
    }
    
    @Override
    public VObject toVObject() {
        return super.toVObject();
    }
    
    @Override
    public void fromVObject(VObject fltrobj) {
        super.fromVObject(fltrobj);
    }

    String getMimeType(IWorkingFields data) {
        // The working value is expected to be a CLOBValue, as filterInput produces for strings.
        CLOBValue clobValue = (CLOBValue) data.getFieldData(this);
        return clobValue.getMimeType();
    }

    IVersionedBlob.StorageType getStorageType(){
        return IVersionedBlob.StorageType.INTERNAL;
    }
    
    @Override
    public Object getDbValue(IWorkingFields data) {
        // The previously stored value is the head id; null means the blob does not exist yet.
        Long headId = TFUtils.asLong(data.getOldFieldData(this));
        CLOBValue clobValue = (CLOBValue) data.getFieldData(this);
        IVersionedBlob blb = (IVersionedBlob) SrvApiAlgs.getIVersionedBlob();
        IVersionedBlob.BlobHeadRec headRec;
        if( null == headId ){ //Creation        
            // Creating with no text writes no blob and stores null in the column.
            if( null == clobValue ) return null;

            headRec = new IVersionedBlob.BlobHeadRec();
            headRec.diffAlg = 0;
            // The head takes the storage mime type, not the mime type of the incoming value, and
            // starts at version 0 with internal storage.
            headRec.mimeType = getStorageMimeType();
            headRec.storageType = getStorageType();
            headRec.ver = 0;

            headId = blb.createBlobHead(headRec);
        } else {
            headRec = blb.getBlobHeadRec(headId);
        }

        // The file type is passed on only when the working data is a whole file, for subclasses
        // that need it.
        IFiletype ft = data instanceof IFileData ? ((IFileData)data).getFiletype() : null;
        
        // A cleared value on an existing blob still saves a new version, with a null stream.
        if( null == clobValue ) 
            save(data, headId, headRec, null, null, ft);
        else
            save(data, headId, headRec, clobValue.getValue(), clobValue.getMimeType(), ft);
        
        // The head id is what goes into the column, so later saves find it as the old value.
        return headId;
    }
    
    @Override
    public Object getHistoryResponseValue(String value) {
        if(null == value) return value;
        // Text before the first colon is dropped and the rest parsed, e.g. "x:3" gives 3; a value
        // with no colon is returned unchanged.
        int pos = value.indexOf(':');
        if(pos < 0) return value;
        
        return Integer.parseInt(value.substring(pos+1));
    }
    
    /**
     * Override if need to restrict mime type
     */
    protected String getStorageMimeType() {
        return "text/plain";
    }

    /**
     * Override if you need  another default mime type
     */
    protected String getDefaultMimeType() {
        return "text/plain";
    }
    
    @Override
    public Object filterInput(Object value) {
        if(value instanceof String){
            // A plain string becomes a CLOBValue with the default mime type, so getDbValue can
            // cast the working value to CLOBValue.
            return new CLOBValue(getDefaultMimeType(), (String) value);
            
        }
        return super.filterInput(value);
    }

    protected void save(IWorkingFields data, long headId, IVersionedBlob.BlobHeadRec headRec, String value, String mimeType, IFiletype ft) {
        IVersionedBlob blb = (IVersionedBlob) SrvApiAlgs.getIVersionedBlob();
        
        InputStream is = null;
        
        // The stream is built only when there is text; otherwise null reaches saveNewVer.
        if( null != value ){
            is = createBinaryStream(data, headRec, value, mimeType, ft);
        }
        
        blb.saveNewVer(headId, is);
        
    }

    /**
     * Override for text filtering
     * @param data
     * @param value source value
     * @param mimeType source mime type
     * @param ft  future available to perform complicated stuff (for extensions)
     */
    protected InputStream createBinaryStream(IWorkingFields data, IVersionedBlob.BlobHeadRec headRec, String value, String mimeType, IFiletype ft) {
        // The filter runs before encoding, and the result is stored as UTF-8 bytes.
        if (null != m_filter) {
            value = m_filter.filter(value);
        }
        try {
            return new ByteArrayInputStream(value.getBytes("utf-8"));
        } catch (Exception e) {
            ApiAlgs.rethrowException(e);
        }
        return null;
    }


    @Override
    public CLOBValue getResponseValue(Object key) {
        // Reads version 0 of the blob.
        return getResponseValueVersion(key, 0);
    }
    
    @Override
    public CLOBValue getResponseValueVersion(Object key, int version) {

        // A null key means the field has no blob.
        if(null == key) return null ;

        //Get file content
        long headId = ((Long) key).longValue();
        IVersionedBlob blb = (IVersionedBlob) SrvApiAlgs.getIVersionedBlob();
        IVersionedBlob.BlobHeadRec headRec = blb.getBlobHeadRec(headId);
        IVersionedBlob.BlobVerRec rec = blb.getBlobVerRec(headId, version);
        // The creator id from the version record is looked up in the TFile flat cache to give a
        // user name.
        String userName = (String) SrvApiAlgs.queryTableFieldFromFlatCache(TFile.class, TFile.name, rec.creator);      
        
        InputStream is =blb.getVerStream(headId, version);
        
        String content = readStreamToString(is);
        
        // No stream gives no response value.
        if(null == content) return null;
        
        CLOBValue clobValue = new CLOBValue(headRec.mimeType, content, rec.created, userName, rec.creator); //content
        
        return clobValue;

    }

    static public String readStreamToString(InputStream is){
        
        if(null == is) return null;
        StringBuffer sb = new StringBuffer();
        
        // Reads 256-character chunks decoded as UTF-8 until read reports the end of the stream.
        // Try-with-resources closes the stream afterwards, and an empty stream gives "".
        char[] chars = new char[256];
        try (is) {
            for (InputStreamReader r = new InputStreamReader(is, "utf-8"); ;) {
                int count = r.read(chars);
                if (count <= 0) break;
                sb.append(chars, 0, count);
            }

        } catch (IOException e) {
            ApiAlgs.rethrowException(e);
        }
        
        return sb.toString();
    }
    
    @Override
    public void erase(Object value) {
        // A field without a blob has nothing to erase.
        if( null == value ) return; 
        Long blbId = (Long)value;
        IVersionedBlob blb = (IVersionedBlob) SrvApiAlgs.getIVersionedBlob();
        blb.erase(blbId);
    }
    
    @Override
    public boolean isVersionedField() {
        return true;
    }
    
    @Override
    public int getVersion(Object value) {
        Long blbId = (Long)value;
        // A field with no blob reports version 0; otherwise the number comes from the head record.
        if(null == blbId) return 0;
        ApiAlgs.assertNotNull(blbId, getName());
        IVersionedBlob blb = (IVersionedBlob) SrvApiAlgs.getIVersionedBlob();
        IVersionedBlob.BlobHeadRec headRec = blb.getBlobHeadRec(blbId);
        return headRec.ver;
    }
    
    public static String clobValue2Text(CLOBValue clobValue, Long fileId) {
        String plainText;
        // Values starting with a TicketDef element, with either case of its first letter, are
        // parsed as a wiki document and converted to plain text; any other value is returned as
        // is.
        if(clobValue.getValue().startsWith("<TicketDef")
                || clobValue.getValue().startsWith("<ticketDef"))
        {
            TicketDef td = new WikiDOMDeserializer().deserialize(clobValue.getValue());
            DOM2PlainTextConverter converter = new DOM2PlainTextConverter();
            // With a file id, the converter also gets that id and the server URL as the base.
            if (null != fileId) {
                IServerParameters serverParam = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
                ConvertParameters convertParams = new ConvertParameters();
                convertParams.setFileId(fileId);
                convertParams.setAppBaseURL(serverParam.getServerUrl());
                converter.setConvertParameters(convertParams);
            }
            plainText = converter.convert(td);
        }
        else {
            plainText = clobValue.getValue();
        }
        return plainText;
    }
    
    public static String clobValue2Text(CLOBValue clobValue) {
        return clobValue2Text(clobValue, null);
    }

    @Override
    public Object getDbAppValue(Object dbValue) {
        // Any numeric column value becomes a Long, e.g. Integer 17 gives 17L, matching the Long
        // casts in erase, getVersion and getResponseValueVersion.
        return null == dbValue ? null : ((Number) dbValue).longValue(); 
    }
}
