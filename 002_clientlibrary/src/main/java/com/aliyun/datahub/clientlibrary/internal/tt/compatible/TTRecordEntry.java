/*
 * A record entry that keeps tt-style file and message metadata as string attributes: file name,
 * inode, checksum, size, offset, ctime, host and encoding. Typed setters and getters convert these
 * values to and from numbers. The metadata setters write through the base addAttribute. The
 * overridden public addAttribute refuses those same reserved keys and any key starting with
 * __TT_R_, so ordinary attributes cannot overwrite them. convertFromRecordEntry turns a plain
 * entry into this type field by field, and getData and setData work only on blob payloads.
 */
package com.aliyun.datahub.clientlibrary.internal.tt.compatible;

import com.aliyun.datahub.client.exception.InvalidParameterException;
import com.aliyun.datahub.client.model.BlobRecordData;
import com.aliyun.datahub.client.model.RecordEntry;
import com.aliyun.datahub.client.model.RecordSchema;
import com.aliyun.datahub.client.model.TupleRecordData;
import com.aliyun.datahub.clientlibrary.exception.ClientException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TreeSet;

/**
 * tt record, used to compatible with tt
 */
@Deprecated
public class TTRecordEntry extends RecordEntry {

    public static final String FILE_NAME = "file_name";
    public static final String FILE_INODE = "file_inode";
    public static final String FILE_MD5SUM = "file_md5sum";
    public static final String MESSAGE_SIZE = "message_size";
    public static final String MESSAGE_LINENUM = "message_linenum";
    public static final String MESSAEG_OFFSET = "message_offset";
    public static final String FILE_CTIME = "file_ctime";
    public static final String FILE_LENGTH = "file_length";
    public static final String HOST_IP = "host_ip";
    public static final String ENCODING = "encoding";
    public static final String COMPRESS = "compress1";
    public static final String TT_RESERVED_PREFIX = "__TT_R_";
    public static final String ROW_KEY = "__rowkey__";
    /**
     * Keys the public addAttribute refuses; most of them have a typed setter that writes them
     * through the base method instead.
     */
    private static Set<String> reservedKey = new TreeSet<String>();

    static {
        reservedKey.add(FILE_NAME);
        reservedKey.add(FILE_CTIME);
        reservedKey.add(FILE_INODE);
        reservedKey.add(FILE_MD5SUM);
        reservedKey.add(MESSAGE_SIZE);
        reservedKey.add(MESSAEG_OFFSET);
        reservedKey.add(FILE_LENGTH);
        reservedKey.add(HOST_IP);
        reservedKey.add(ENCODING);
        reservedKey.add(COMPRESS);
        reservedKey.add(MESSAGE_LINENUM);
        reservedKey.add(ROW_KEY);
    }

    /**
     * Returns null for null and the same object when it is already a TTRecordEntry; otherwise it
     * builds a new entry filled from the source's getters.
     */
    public static TTRecordEntry convertFromRecordEntry(RecordEntry recordEntry) {
        if (recordEntry == null) {
            return null;
        }
        if (recordEntry instanceof TTRecordEntry) {
            return (TTRecordEntry)recordEntry;
        }
        RecordSchema schema = null;
        if (recordEntry.getRecordData() instanceof TupleRecordData) {
            schema = ((TupleRecordData)recordEntry.getRecordData()).getRecordSchema();
        }
        // Passing the tuple schema creates a fresh TupleRecordData in the constructor, which
        // setRecordData then replaces with the source's data.
        return new TTRecordEntry(schema) {{
            setShardId(recordEntry.getShardId());
            setRecordData(recordEntry.getRecordData());
            setAttributes(recordEntry.getAttributes());
            setCursor(recordEntry.getCursor());
            setNextCursor(recordEntry.getNextCursor());
            setSequence(recordEntry.getSequence());
            setSystemTime(recordEntry.getSystemTime());
            setSerial(recordEntry.getSerial());
            setHashKey(recordEntry.getHashKey());
            setPartitionKey(recordEntry.getPartitionKey());
            setKey(recordEntry.getKey());
            // -1 is passed as the first segment-info value, while the batch segment size and index
            // come from the source.
            innerSetSegmentInfo(-1, recordEntry.getSegmentSizeForBatch(), recordEntry.getSegmentIndexForBatch());
        }};
    }

    /**
     * With a null schema no record data is set, and getData then returns null.
     */
    public TTRecordEntry(RecordSchema schema) {
        if (schema != null)
        {
            setRecordData(new TupleRecordData(schema));
        }
    }

    public TTRecordEntry(byte[] data)
    {
        setRecordData(new BlobRecordData(data));
        // message_size starts as the byte length, and as 0 for null data.
        setMessageSize(data == null ? 0l : data.length);
    }

    /**
     * Each metadata field is written as an attribute before the blob payload is set; messageSize
     * is stored as given, not taken from data.length.
     */
    public TTRecordEntry(byte[] data, String encoding, long offset, long messageSize, String IP,
        String filename, int inode, String md5, long fileSize, long cTimeInSecond)
    {
        setFilectimeInSeconds(cTimeInSecond);
        setInode(inode);
        setFileSize(fileSize);
        setMD5(md5);
        setMessageSize(messageSize);
        setFilename(filename);
        setIP(IP);
        setOffset(offset);
        setEncoding(encoding);
        setRecordData(new BlobRecordData(data));
    }

    public RecordSchema getSchema()
    {
        if (getRecordData() instanceof TupleRecordData) {
            return ((TupleRecordData)getRecordData()).getRecordSchema();
        }
        return null;
    }

    public TTRecordEntry setEncoding(String encoding)
    {
        super.addAttribute(ENCODING, encoding);
        return this;
    }

    public TTRecordEntry setOffset(long offset)
    {
        super.addAttribute(MESSAEG_OFFSET, String.valueOf(offset));
        return this;
    }

    public TTRecordEntry setMessageSize(long messageSize)
    {
        super.addAttribute(MESSAGE_SIZE, String.valueOf(messageSize));
        return this;
    }

    public TTRecordEntry setIP(String IP)
    {
        super.addAttribute(HOST_IP, IP);
        return this;
    }
    public TTRecordEntry setFilename(String filename)
    {
        super.addAttribute(FILE_NAME, filename);
        return this;
    }

    public TTRecordEntry setInode(int inode)
    {
        super.addAttribute(FILE_INODE, String.valueOf(inode));
        return this;
    }
    public TTRecordEntry setMD5(String md5)
    {
        super.addAttribute(FILE_MD5SUM, md5);
        return this;
    }
    public TTRecordEntry setFileSize(long fileSize)
    {
        super.addAttribute(FILE_LENGTH, String.valueOf(fileSize));
        return this;
    }
    public TTRecordEntry setFilectimeInSeconds(long cTime)
    {
        super.addAttribute(FILE_CTIME, String.valueOf(cTime));
        return this;
    }
    public TTRecordEntry setFilectimeInMillis(long cTime)
    {
        // Stored in seconds like setFilectimeInSeconds: 1500 ms becomes 1 through integer
        // division.
        super.addAttribute(FILE_CTIME, String.valueOf(cTime/1000));
        return this;
    }

    public TTRecordEntry setMessageLineNum(long lineNum)
    {
        super.addAttribute(MESSAGE_LINENUM, String.valueOf(lineNum));
        return this;
    }

    /**
     * Null when the record has no attribute map or the key is absent.
     */
    public String getAttribute(String key)
    {
        return super.getAttributes() == null ? null : super.getAttributes().get(key);
    }

    public String getEncoding()
    {
        return getAttribute(ENCODING);
    }
    public long getOffset()
    {
        String result = getAttribute(MESSAEG_OFFSET);
        // A missing offset reads as -1; a stored value that is not numeric throws
        // NumberFormatException.
        return result != null ? Long.parseLong(result) : -1L;
    }

    public long getMessageSize()
    {
        String result = getAttribute(MESSAGE_SIZE);
        // A missing size reads as 0, unlike the -1 default of the other numeric getters.
        return result != null ? Long.parseLong(result) : 0L;
    }

    public String getIP()
    {
        return getAttribute(HOST_IP);
    }
    public String getFilename()
    {
        return getAttribute(FILE_NAME);
    }
    public int getInode()
    {
        String result = getAttribute(FILE_INODE);
        return result != null ? Integer.parseInt(result) : -1;
    }
    public String getMD5()
    {
        return getAttribute(FILE_MD5SUM);
    }
    public long getFileSize()
    {
        String result = getAttribute(FILE_LENGTH);
        return result != null ? Long.parseLong(result) : -1L;
    }
    public long getFilectime()
    {
        String result = getAttribute(FILE_CTIME);
        return result != null ? Long.parseLong(result) : -1L;
    }

    /**
     * Parses the text with the given SimpleDateFormat pattern, in the JVM's default time zone, and
     * stores whole epoch seconds, dropping the milliseconds.
     */
    public TTRecordEntry setFilectime(String ctimeStr, String dateFormat)
    {
        if (ctimeStr == null || ctimeStr.length() == 0) {
            throw new InvalidParameterException("ctimeStr must not be null or empty.");
        }
        if (dateFormat == null) {
            throw new InvalidParameterException("dateFormat must not be null.");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        long result;
        try {
            // A parse failure is printed and rethrown as IllegalArgumentException.
            result = sdf.parse(ctimeStr).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
        super.addAttribute(FILE_CTIME, String.valueOf(result));
        return this;
    }

    @Override
    public void addAttribute(String key, String value)
    {
        // Both the set lookup and the prefix check are case-sensitive, so __TT_R_x is refused
        // while __tt_r_x passes to the base map.
        if (reservedKey.contains(key) || key.startsWith(TT_RESERVED_PREFIX))
        {
            throw new ClientException(key + " is reserved, please use another key instead.");
        }
        super.addAttribute(key, value);
    }

    /**
     * Blob payload only: tuple data throws, and absent data returns null.
     */
    public byte[] getData()
    {
        if (getRecordData() instanceof TupleRecordData)
        {
            throw new InvalidParameterException("getData method only valid for no schema record");
        }
        if (getRecordData() == null) {
            return null;
        }
        return ((BlobRecordData)getRecordData()).getData();
    }

    /**
     * Replaces the blob payload and keeps message_size in step with its length, 0 for null.
     */
    public void setData(byte[] data)
    {
        if (getRecordData() instanceof TupleRecordData)
        {
            throw new InvalidParameterException("getData method only valid for no schema record");
        }
        ((BlobRecordData)getRecordData()).setData(data);
        setMessageSize(data == null ? 0l : data.length);
    }

    /**
     * Writes __rowkey__ through the base method, because the public addAttribute refuses that key.
     */
    public TTRecordEntry setRowKeyStr(String rowKeyStr) {
        super.addAttribute(ROW_KEY, rowKeyStr);
        return this;
    }

    public String getRowKeyStr() {
        return getAttribute(ROW_KEY);
    }
}
