/*
 * Parses Android binary XML (a compiled manifest) or a compiled resource table from an in-memory
 * byte array, returning an AbxNode tree or a StringResourcesMap depending on the FileType. Both
 * paths walk a sequence of chunks, each opening with a 2-byte type, a 2-byte header size and a
 * 4-byte chunk size decoded with toInt. Each chunk body is copied into a buffer sized by
 * allocateChunk and handed to a per-chunk method. String pools are kept in fields and read later
 * through poolEntry, so a pool chunk must be parsed before any chunk that indexes into it. All
 * parse state lives in instance fields, so createAndParse builds a fresh parser for each input.
 */
package com.crashlytics.tools.utils.abx;

import static com.crashlytics.tools.utils.abx.AbxUtils.toInt;

import com.android.sdklib.util.SparseArray;
import com.crashlytics.tools.utils.ApkUtils;
import com.crashlytics.tools.utils.abx.AbxConstants.FileType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Stack;

public class AbxParser<T> {
  
  /**
   * The constructor is private, so this is the only way in; each call gets a new instance, so
   * pools, the resource map and namespace indices never carry over between inputs.
   */
  public static <T> T createAndParse(FileType<T> type, byte[] binaryXml) throws IOException {
    return new AbxParser<T>(type, binaryXml).parse();
  }
  
  private final FileType<?> mFileType;
  private final byte[] mData;
  
  //Global Variables
  private byte[] _chunkTypeBuf = new byte[2];
  /**
   * Scratch buffers reused for every chunk header; each read overwrites the previous chunk's
   * values.
   */
  private byte[] _headerSizeBuf = new byte[2];
  private byte[] _chunkSizeBuf = new byte[4];
  /**
   * Used only on the resource table path, and overwritten by each chunk header read there.
   */
  private int _headerSize;
  private int _chunkSize;
  private byte[] _buf1 = new byte[1];
  private byte[] _buf2 = new byte[2];
  private byte[] _buf4 = new byte[4];
  
  /**
   * One-based type id of the "string" type, or -1 until parseResPackage finds it in the type-name
   * pool.
   */
  private int _stringTypeId = -1;
  
  /**
   * Each pool maps a string's position in its pool to its entry, so an index read from a chunk
   * looks the string up directly.
   */
  private SparseArray<AbxStringPoolEntry> _stringPoolManifest = new SparseArray<AbxStringPoolEntry>();
  private SparseArray<AbxStringPoolEntry> _stringPoolValues = new SparseArray<AbxStringPoolEntry>();
  private SparseArray<AbxStringPoolEntry> _stringPoolKeys = new SparseArray<AbxStringPoolEntry>();
  private SparseArray<AbxStringPoolEntry> _stringPoolResTypes = new SparseArray<AbxStringPoolEntry>();

  /**
   * Resource ids in the order they appear in the resource-map chunk; here they are only logged.
   */
  private ArrayList<Integer> _resMap = new ArrayList<Integer>();

  /**
   * Set by the start-namespace chunk; -1 means none seen, and parseXMLStart only tags elements
   * with a namespace when both indices are set.
   */
  private int nsPrefixIndex = -1;
  private int nsUriIndex = -1;
  private int nsLineNumber = 0;

  private AbxParser(FileType<T> type, byte[] binaryXml) {
    mFileType = type;
    mData = binaryXml;
  }
  
  @SuppressWarnings("unchecked")
  public T parse() throws IOException, IllegalArgumentException {
    try {
      if (mFileType == FileType.MANIFEST) {
        return (T) parseManifest();
      } else if (mFileType == FileType.STRINGS) {
        return (T) parseResourceTable(); 
      }
    } catch (ClassCastException c) { }
    throw new IllegalArgumentException("Parsing for type " + mFileType.getClass().getName()
        + " not implemented.");
  }

  /**
   * Expects the chunk order: XML header (type 3), optional string pool (1), optional resource map
   * (384), optional start namespace (256), then element chunks until end namespace (257). Returns
   * null, not an exception, when the first type is not 3.
   */
  private AbxNode parseManifest() throws IOException {
    BufferedInputStream in = null;
    AbxNode root = null;
    try {
      in = new BufferedInputStream(new ByteArrayInputStream(mData));
      
      //Read the chunk type of the XML file
      in.read(_chunkTypeBuf);
  
      if(toInt(_chunkTypeBuf, false) != 3){
        ApkUtils.logW("Invalid Android Binary XML file.", null);
        return null;
      }
      
      //Read header size and chunk size
      in.read(_headerSizeBuf);
      // The outer chunk size spans the whole file and is only logged; the body is not read as one
      // block, so the next read lands on the first inner chunk's type.
      int headerSize = toInt(_headerSizeBuf, false);      
      in.read(_chunkSizeBuf);
      int chunkSize = toInt(_chunkSizeBuf, false);
      
      ApkUtils.log("Header Size: " + headerSize + " Chunk size: " + chunkSize);
      
      //Parse string pool - for the manifest.
      in.read(_chunkTypeBuf);
      
      int chunkType;
      
      // Each optional block ends by reading the next chunk type, so the following check sees it;
      // if a block is absent, _chunkTypeBuf still holds the unmatched type for the next check.
      if(toInt(_chunkTypeBuf, false) == 1){
        ApkUtils.log("String Pool for manifest...");
        in.read(_headerSizeBuf);
        headerSize = toInt(_headerSizeBuf, false);      
        in.read(_chunkSizeBuf);
        chunkSize = toInt(_chunkSizeBuf, false);
        ApkUtils.log("String Pool for manifest...Header Size: " + headerSize + " Chunk Size: " + chunkSize);
        // allocateChunk subtracts the 8 header bytes already read, so spBuf starts at the pool's
        // own header fields.
        byte[] spBuf = allocateChunk(chunkSize);
        in.read(spBuf);
        parseStringPool(spBuf, headerSize, chunkSize, _stringPoolManifest);
        in.read(_chunkTypeBuf);
      }

      if(toInt(_chunkTypeBuf, false) == 384){
        in.read(_headerSizeBuf);
        headerSize = toInt(_headerSizeBuf, false);      
        in.read(_chunkSizeBuf);
        chunkSize = toInt(_chunkSizeBuf, false);
        byte[] rmBuf = allocateChunk(chunkSize);
        in.read(rmBuf);
        parseResMapping(rmBuf, headerSize, chunkSize);
        in.read(_chunkTypeBuf);
      }
      
      // Unlike the blocks above, this one does not read the next type itself; the read right after
      // it does.
      if(toInt(_chunkTypeBuf, false) == 256){
        in.read(_headerSizeBuf);
        headerSize = toInt(_headerSizeBuf, false);      
        in.read(_chunkSizeBuf);
        chunkSize = toInt(_chunkSizeBuf, false);
        byte[] nsStartBuf = allocateChunk(chunkSize);
        in.read(nsStartBuf);
        parseStartNameSpace(nsStartBuf, headerSize, chunkSize);
      }
      
      in.read(_chunkTypeBuf);
      chunkType = toInt(_chunkTypeBuf, false);
      
      // Holds the open elements; the top is the parent of the next start tag and is null for the
      // first one.
      Stack<AbxNode> currentParent = new Stack<AbxNode>();
      
      // Type 258 is an element start and 259 an element end; any other type has its body read and
      // discarded.
      while(chunkType != 257){
        ApkUtils.log("Parsing XML node...Chunk_Type " + chunkType);
        in.read(_headerSizeBuf);
        headerSize = toInt(_headerSizeBuf, false);      
        in.read(_chunkSizeBuf);
        chunkSize = toInt(_chunkSizeBuf, false);
        byte[] elementBuf = allocateChunk(chunkSize);
        in.read(elementBuf);
        
        if(chunkType == 258){
          AbxNode parent = currentParent.size() > 0 ? currentParent.peek(): null;
          currentParent.add(parseXMLStart(parent, elementBuf, headerSize, chunkSize));
        }
        else if(chunkType == 259){
          parseXMLEnd(elementBuf, headerSize, chunkSize);
          // Each end tag pops its element, so the last pop is the outermost one: for
          // <manifest><application/></manifest> the stack goes [m], [m,a], [m], [] and root ends
          // as manifest.
          root = currentParent.pop();
        }
  
        in.read(_chunkTypeBuf);
        chunkType = toInt(_chunkTypeBuf, false);
      }
  
      // The loop only exits on 257, so this reads the end-namespace chunk.
      if(chunkType == 257){
        in.read(_headerSizeBuf);
        headerSize = toInt(_headerSizeBuf, false);      
        in.read(_chunkSizeBuf);
        chunkSize = toInt(_chunkSizeBuf, false);
        byte[] nsEndBuf = allocateChunk(chunkSize);
        in.read(nsEndBuf);
        parseEndNameSpace(nsEndBuf, headerSize, chunkSize);
      }
    } finally { 
      if (in != null) {
        in.close();
      }
    }

    return root;
  }
  
  /**
   * spBuf starts after the 8-byte chunk header: five 4-byte fields (string count, style count,
   * flags, strings start, styles start), then one offset per string and per style. A string's byte
   * size is the gap to the next offset; the last uses styleStart, or what is left of the chunk
   * when there are no styles.
   */
  private void parseStringPool(byte[] spBuf, int headerSize, int chunkSize, SparseArray<AbxStringPoolEntry> list) throws IOException{
    ByteArrayInputStream in = new ByteArrayInputStream(spBuf);
    byte[] buffer = new byte[4];
    
    in.read(buffer);
    int stringCount = toInt(buffer, false);
    in.read(buffer);
    int styleCount = toInt(buffer, false);
    in.read(buffer);
    int flag = toInt(buffer, false);
    in.read(buffer);
    int stringStart = toInt(buffer, false);
    in.read(buffer);
    int styleStart = toInt(buffer, false);
    
    ApkUtils.log("String Count: " + stringCount + " Style Count: " + styleCount + " Flag: " + flag + " String Start: " + stringStart + " Style Start: " + styleStart);
    
    // Each string needs at least a 4-byte offset in this buffer, which bounds the count and
    // rejects negatives before the array is allocated.
    if (stringCount < 0 || stringCount > spBuf.length / 4) {
      throw new IOException("Invalid string count: " + stringCount);
    }
    int[] stringIndices = new int[stringCount];
    
    if(stringCount > 0){
      for(int i = 0; i < stringCount; i++){
        in.read(buffer);
        stringIndices[i] = toInt(buffer, false);
      }
    }
    
    if(styleCount > 0){
      // Style offsets are skipped, not stored; string data is read right after the offset tables,
      // and stringStart is never used to seek.
      in.skip(styleCount * 4);
    }
    
    for(int i = 0; i < stringCount; i++){
      int stringLen = 0;
      if(i == stringCount - 1){
          if(styleStart == 0){
              // With chunkSize 100, headerSize 28, 3 strings and a last offset of 40, this gives
              // 100 - 40 - 28 - 12 = 20 bytes.
              stringLen = (chunkSize - stringIndices[i] - headerSize - (4 * stringCount)); //Determined by subtracting all other entities from the chunk size
              ApkUtils.log("Last String size: " + stringLen + " Chunk_Size: " + chunkSize + " Index: " + stringIndices[i]);
          }
          else{
              stringLen = styleStart - stringIndices[i];
          }
      }
      else{
          // Offsets 0 and 12 give the first string a 12-byte slot, which includes its length
          // prefix.
          stringLen = stringIndices[i + 1] - stringIndices[i];
      }
      // At least 2 bytes are needed for the length prefix.
      if (stringLen < 2 || stringLen - 2 > spBuf.length) {
        throw new IOException("Invalid string length at index " + i + ": " + stringLen);
      }

      // Marking lets reset return to the slot start, so skip(stringLen) moves exactly one slot
      // however many bytes the prefix and text used.
      in.mark(stringLen);
      // Flag bit 0x100 selects UTF-8; otherwise the strings are UTF-16LE.
      boolean utf8 = (flag & 0x100) != 0;
      if (utf8) {
        // UTF-8 strings carry a character count and then a byte count; the first is discarded and
        // the byte count sizes the read.
        readLength(in, true); // length in characters
      }
      // The UTF-16 length counts 16-bit units, so it is doubled into bytes.
      int actualStrLen = utf8 ? readLength(in, true) : readLength(in, false) * 2;
      
      if (actualStrLen < 0) {
        throw new IOException("Invalid string length at index " + i + ": " + actualStrLen);
      }
      if (actualStrLen > stringLen) {
        throw new IOException("String data exceeds declared length at index " + i);
      }
      byte[] strBuffer = new byte[actualStrLen];
      in.read(strBuffer);
      in.reset();
      in.skip(stringLen);
      String value = new String(strBuffer, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
      
      ApkUtils.log("Found in String Pool: " + value + " - " + stringIndices[i] + "; " + i);
      if (list.size() < i && list.valueAt(i) != null) {
        throw new IOException("Overwriting value at index " + i + ": old value: "
            + list.valueAt(i) + ", new value: " + value);
      }
      // The key is the string's position in the pool, matching the indices other chunks use.
      list.append(i, new AbxStringPoolEntry(value, i));
    }
    
    ApkUtils.log("[String Pool] Size: " + _stringPoolValues.size());
    ApkUtils.log("[String Pool] " + _stringPoolValues);
  }
  
  /**
   * Reads a one- or two-unit length: if the high bit of the first unit is set, its remaining bits
   * become the upper part. For UTF-8, bytes 0x81 0x05 give (0x01 << 8) | 0x05 = 261; for UTF-16,
   * units 0x8001 0x0002 give (0x0001 << 16) | 0x0002 = 65538.
   */
  private static int readLength(ByteArrayInputStream in, boolean utf8) {
    // Shift binds tighter than |, and Java evaluates left to right, so the first byte is the low
    // byte and the second the high byte.
    int length = utf8 ? in.read() : in.read() | in.read() << 8;
    int high = utf8 ? 0x80 : 0x8000;
    if ((length & high) != 0) {
      length = (length & ~high) << (utf8 ? 8 : 16) | (utf8 ? in.read() : in.read() | in.read() << 8);
    }
    return length;
  }

  /**
   * Each 4-byte word of the chunk body is taken as one resource id, in order.
   */
  private void parseResMapping(byte[] rmBuf, int headerSize, int chunkSize) throws IOException{
    ByteArrayInputStream in = new ByteArrayInputStream(rmBuf);
  
    int resIdCount = rmBuf.length/4;
    byte[] intBuffer = new byte[4];
    
    for(int i = 0; i < resIdCount; i++){
      in.read(intBuffer);
      _resMap.add(toInt(intBuffer, false));
    }
    
    ApkUtils.log("[Res Mapping] Resource Mapping " + _resMap);
  }

  /**
   * The body holds line number, comment index, prefix index and URI index; the prefix and URI are
   * kept in fields so parseXMLStart applies them to every later element.
   */
  private void parseStartNameSpace(byte[] nsStartBuf, int headerSize, int chunkSize) throws IOException{
    ByteArrayInputStream in = new ByteArrayInputStream(nsStartBuf);
  
    byte[] intBuffer = new byte[4];
    
    in.read(intBuffer);
    nsLineNumber = toInt(intBuffer, false);
    in.read(intBuffer); //Skip comment
    in.read(intBuffer);
    nsPrefixIndex = toInt(intBuffer, false);
    in.read(intBuffer);
    nsUriIndex    = toInt(intBuffer, false);

    ApkUtils.log("[Namespace Start]Line Number: " + nsLineNumber + " Prefix: " + poolEntry(_stringPoolManifest, nsPrefixIndex) + " URI: " + poolEntry(_stringPoolManifest, nsUriIndex));
  }
  
  /**
   * After the line number, the comment and namespace words are skipped and the name index is kept.
   * Two 2-byte fields are skipped, the attribute count is read, and 6 more bytes are skipped.
   * Attributes are then read as back-to-back 20-byte records right after.
   */
  private AbxNode parseXMLStart(AbxNode parent, byte[] xmlStartBuf, int headerSize, int chunkSize) throws IOException{
    AbxNode node = new AbxNode(parent);
    
    ByteArrayInputStream in = new ByteArrayInputStream(xmlStartBuf);
    
    byte[] intBuf = new byte[4];
    
    in.read(intBuf);
    int lineNumber = toInt(intBuf, false);
    
    node.setLineNumber(lineNumber);
    
    // Three reads: comment, namespace, then name; only the last is kept.
    in.read(intBuf);
    in.read(intBuf);
    in.read(intBuf);
    
    int nameIndex = toInt(intBuf, false);
    
    byte[] shortBuffer = new byte[2];
    in.read(shortBuffer);
    in.read(shortBuffer);
    
    in.read(shortBuffer); //Attribute Count
    
    
    int attributeCount = toInt(shortBuffer, false);
    in.skip(6);
    
    
    ApkUtils.log("[XML Node] Name: " + (nameIndex == -1 ? "-1" : poolEntry(_stringPoolManifest, nameIndex)) + " Attr count: " + attributeCount);
    
    
    if(nameIndex != -1){
      node.setName(poolEntry(_stringPoolManifest, nameIndex).getValue());
      // The namespace comes from the latest start-namespace chunk, not from the element's own
      // namespace field.
      if(nsPrefixIndex != -1 && nsUriIndex != -1){
        node.setNamespacePrefix(poolEntry(_stringPoolManifest, nsPrefixIndex).getValue());
        node.setNamespaceURI(poolEntry(_stringPoolManifest, nsUriIndex).getValue());
      }
    }
    
    if(attributeCount == 0){
      return node;
    }
    
    for(int i = 0; i < attributeCount; i++){
      
      AbxAttribute attr = new AbxAttribute();

      in.read(intBuf); // read namespace
      in.read(intBuf); // read name
      int attrNameIndex = toInt(intBuf, false);
      in.read(intBuf); // read raw value
      int attrRawValue = toInt(intBuf, false);
      String attrValue = "";
      // A raw value of -1 means no string form, so the typed value is read: size, a skipped
      // reserved byte, a discarded data-type byte, then the data word written as decimal text,
      // e.g. data 16 gives "16".
      if (attrRawValue == -1) {
        in.read(shortBuffer); // read size
        in.skip(1);
        in.read(); // read data_type
        in.read(intBuf); // read data
        int data = toInt(intBuf, false);
        attrValue = data + "";
      } else {
        attrValue = poolEntry(_stringPoolManifest, attrRawValue).getValue();
        // Skips the 8-byte typed value so both branches consume 20 bytes per attribute (12 + 8, or
        // 12 + 2 + 1 + 1 + 4).
        in.skip(8);
      }
      
      // Attributes without a name are read but dropped; i still counts them, so the stored indices
      // can have gaps.
      if(attrNameIndex != -1){
        attr.setName(poolEntry(_stringPoolManifest, attrNameIndex).getValue());
        attr.setValue(attrValue);
        attr.setIndex(i);
        node.addAttribute(attr);
      }
      
    }
    
    return node;
  }
  
  /**
   * Reads line number, comment, namespace and name; named end tags have their name and the
   * namespace indices resolved through poolEntry, so an unknown index throws IOException.
   */
  private void parseXMLEnd(byte[] xmlEndBuf, int headerSize, int chunkSize) throws IOException{
    ByteArrayInputStream in = new ByteArrayInputStream(xmlEndBuf);
    
    byte[] intBuffer = new byte[4];
    
    in.read(intBuffer);
    int lineNumber = toInt(intBuffer, false); 
    in.read(intBuffer); //Skip comment
    in.read(intBuffer);
    int nsIndex = toInt(intBuffer, false);
    in.read(intBuffer);
    int nameIndex    = toInt(intBuffer, false);

    ApkUtils.log("[XML_END] Line Number: " + lineNumber + " Namespace: " + nsIndex + " Name: " + (nameIndex == -1 ? "-1" : poolEntry(_stringPoolManifest, nameIndex)));

    if(nameIndex != -1){
      AbxNode node = new AbxNode();
      node.setName(poolEntry(_stringPoolManifest, nameIndex).getValue());
      node.setLineNumber(lineNumber);
      node.setNamespacePrefix(poolEntry(_stringPoolManifest, nsPrefixIndex).getValue());
      node.setNamespaceURI(poolEntry(_stringPoolManifest, nsUriIndex).getValue());
    }
  }
  
  /**
   * Same layout as the start-namespace chunk; the values are only logged and the namespace fields
   * stay set.
   */
  private void parseEndNameSpace(byte[] nsStartBuf, int headerSize, int chunkSize) throws IOException{
    ByteArrayInputStream in = new ByteArrayInputStream(nsStartBuf);
    
    byte[] intBuffer = new byte[4];
    
    in.read(intBuffer);
    int lineNumber = toInt(intBuffer, false); 
    in.read(intBuffer); //Skip comment
    in.read(intBuffer);
    int prefixIndex = toInt(intBuffer, false);
    in.read(intBuffer);
    int uriIndex    = toInt(intBuffer, false);

    ApkUtils.log("[Namespace END]Line Number: " + lineNumber + " Prefix: " + prefixIndex + " URI: " + uriIndex);
    
  }
  
  /**
   * Reads the table header (type 2, header size, chunk size, package count), then the global value
   * pool, then hands a following package chunk (0x200) to parseResPackage. Returns null when the
   * header type or value pool is missing, and an empty map when no package chunk follows.
   */
  public StringResourcesMap parseResourceTable() throws IOException{
    StringResourcesMap map = new StringResourcesMap();
 
    ApkUtils.log("[Res_Table] Parsing resources.arsc...");
    
    BufferedInputStream in = null;
    
    try {
      in = new BufferedInputStream(new ByteArrayInputStream(mData));
      
      //Read the chunk type of the resource table
      in.read(_buf2);
  
      if(toInt(_buf2, false)!= 2){
        ApkUtils.logW("Invalid resources.arsc file.", null);
        return null;
      }
      
      // The header size is read but not used; the reads that follow consume 12 bytes of table
      // header in total.
      in.read(_buf2);
      
      //Read chunk size (ignored)
      in.read(_buf4);
      
      //Read the number of package elements (not used for now)
      in.read(_buf4);
      
      //Parse string pool - stores the values
      in.read(_buf2);
      
      if (toInt(_buf2, false) == 1) {
        ApkUtils.log("String Pool...");
        in.read(_buf2);
        _headerSize = toInt(_buf2, false);
        in.read(_buf4);
        _chunkSize = toInt(_buf4, false);
        
        byte[] spBuf = allocateChunk(_chunkSize);
        in.read(spBuf);
        parseStringPool(spBuf, _headerSize, _chunkSize, _stringPoolValues);
        in.read(_buf2);
        
        ApkUtils.log("[Res_Table] Chunk type: " + toInt(_buf2, false));
        
        ApkUtils.log("=== parseResPackage() ===");
        //Parse res package
        if (toInt(_buf2, false) == 0x200) {
          parseResPackage(in, map);
        }
      } else {
        ApkUtils.logW("Expected string pool containing values.", null);
        return null;
      }
    } finally {
      if (in != null) {
        in.close();
      }
    }

    
    return map;
  }
  
  /**
   * Reads the package header: id, a 256-byte name, four words of offsets and ids, then skips the
   * rest of the header. Next come the type-name pool, where "string" is located, and the key pool.
   * Typespec (514) and type (513) chunks are then walked until the first type chunk for the string
   * type, whose entries fill the map.
   */
  private void parseResPackage(BufferedInputStream in, StringResourcesMap map) throws IOException{
    
    in.read(_buf2);
    _headerSize = toInt(_buf2, false);
    in.read(_buf4);
    _chunkSize = toInt(_buf4, false);
      
    //Read the package ID
    in.read(_buf4);
    int packageId = toInt(_buf4, false);
    
    ApkUtils.log("String Pool...Header Size: " + _headerSize + " Chunk Size: " + _chunkSize + " Packg_ID: " + packageId);
    
    byte[] packageNameBuffer = new byte[256];
    in.read(packageNameBuffer);
    String packageName = AbxUtils.toString(packageNameBuffer, false);
    
    ApkUtils.log("Package Name: " + packageName);
    
    //Read the offset of the type strings
    in.read(_buf4);
    int typeStrings = toInt(_buf4, false);
    
    in.read(_buf4);
    int lastPublicType = toInt(_buf4, false);
    
    in.read(_buf4);
    int keyString = toInt(_buf4, false);
    
    //Last public key
    in.read(_buf4);
    int lastPublicKey = toInt(_buf4, false);
    // 284 is the 8-byte chunk header plus the 4-byte id, the 256-byte name and four 4-byte words;
    // any remaining header bytes are skipped.
    in.skipNBytes(_headerSize - 284);
    
    ApkUtils.log("[Res_Table] typeStrings=" + typeStrings + " lastPublicType=" + lastPublicType + " keyString=" + keyString + " lastPublicKey=" + lastPublicKey);
    
    //Chunk type of the type string pool
    in.read(_buf2);
    
    if (toInt(_buf2, false) == 1) {
      ApkUtils.log("typeString String Pool...");
      in.read(_buf2);
      _headerSize = toInt(_buf2, false);
      in.read(_buf4);
      _chunkSize = toInt(_buf4, false);
      
      ApkUtils.log("String Pool...Header Size: " + _headerSize + " Chunk Size: " + _chunkSize);
      byte[] spBuf = allocateChunk(_chunkSize);
      in.read(spBuf);
      parseStringPool(spBuf, _headerSize, _chunkSize, _stringPoolResTypes);
      for (int i = 0; i < _stringPoolResTypes.size(); i++) {
        AbxStringPoolEntry entry = _stringPoolResTypes.valueAt(i);
        ApkUtils.log("Entry: " + entry.getValue() + ": " + entry.getIndex());
        if ("string".equals(entry.getValue())) {
          // Type ids are one-based, so a "string" at pool index 2 has type id 3; if "string"
          // occurs more than once, the last one wins.
          _stringTypeId = entry.getIndex() + 1;
        }
      }
      if(_stringTypeId < 0){
        throw new IOException("Could not find string type in resource table.");
      }
      in.read(_buf2);
    }

    // Relies on _buf2 holding the next chunk type; if the type-name pool was absent, it still
    // holds the type checked above.
    if (toInt(_buf2, false) == 1) {
      ApkUtils.log("String Pool...");
      in.read(_buf2);
      _headerSize = toInt(_buf2, false);
      in.read(_buf4);
      _chunkSize = toInt(_buf4, false);
      
      ApkUtils.log("String Pool...Header Size: " + _headerSize + " Chunk Size: " + _chunkSize);
      byte[] spBuf = allocateChunk(_chunkSize);
      in.read(spBuf);
      parseStringPool(spBuf, _headerSize, _chunkSize, _stringPoolKeys);
      in.read(_buf2);
    }

    // Assigned only in the 513 branch just before its break, which is the only way out of the
    // loop.
    int entryCount;
    while (true) {
      ApkUtils.log("Next table type is 0x" + Integer.toHexString(toInt(_buf2, false)));
      if (toInt(_buf2, false) == 514) {
        in.read(_buf2);
        _headerSize = toInt(_buf2, false);
        in.read(_buf4);
        _chunkSize = toInt(_buf4, false);
        ApkUtils.log("Typespec table...Header Size: " + _headerSize + " Chunk Size: " + _chunkSize);
        
        in.read(_buf1);
        int id = toInt(_buf1, false);
        in.read(_buf1);
        int res0 = toInt(_buf1, false);
        in.read(_buf2);
        int res1 = toInt(_buf2, false);
        in.read(_buf4);
        int typeSpecEntryCount = toInt(_buf4, false);
        ApkUtils.log("[Typespec] (N/A) id: " + id + " (" + poolEntry(_stringPoolResTypes, id-1).getValue() + "); res0: " + res0 + "; res1: " + res1 + "; entryCount: " + typeSpecEntryCount);
        
        // Subtracts the 8-byte header and the 8 bytes just read (id, two reserved fields, count),
        // skipping the rest; chunkSize 40 skips 24 bytes.
        in.skipNBytes(_chunkSize-8-8); // skip over all useless payload

        in.read(_buf2);
      }
      else if (toInt(_buf2, false) == 513) {
        in.read(_buf2);
        _headerSize = toInt(_buf2, false);
        in.read(_buf4);
        _chunkSize = toInt(_buf4, false);
        ApkUtils.log("Type table...Header Size: " + _headerSize + " Chunk Size: " + _chunkSize);
        
        in.read(_buf1);
        int id = toInt(_buf1, false);
        in.read(_buf1);
        int res0 = toInt(_buf1, false);
        in.read(_buf2);
        int res1 = toInt(_buf2, false);
        in.read(_buf4);
        entryCount = toInt(_buf4, false);
        in.read(_buf4);
        int entriesStart = toInt(_buf4, false);
        in.read(_buf4);
        int resTableConfigSize = toInt(_buf4, false);

        // The config size includes its own 4-byte size word, already read.
        in.skipNBytes(resTableConfigSize-4);

        ApkUtils.log("[ResTable_type] id: " + id + " (" + poolEntry(_stringPoolResTypes, id-1).getValue() + "); res0: " + res0 + "; res1: " + res1 + "; entryCount: " + entryCount + "; entriesStart: " + entriesStart + "; resTableConfigSize: " + resTableConfigSize);

        // Stops at the first type chunk for the string type, leaving the stream at its entry
        // offset array; later configurations are not read.
        if (id == _stringTypeId) {
          break;
        }

        ApkUtils.log("Skipping table type chunk with ID " + id);
        // This chunk has consumed 8 header bytes, 12 bytes (id, reserved fields, count, entries
        // start) and the config; chunkSize 200 with a 64-byte config skips 116.
        in.skipNBytes(_chunkSize - 8 - resTableConfigSize - 12);

        in.read(_buf2);
      }
      else {
        throw new IOException("Could not find the list of strings in the app's resource table.");
      }
    }

    // Each entry needs at least a 4-byte offset, which bounds the count by the input size.
    if (entryCount < 0 || entryCount > mData.length / 4) {
      throw new IOException("Invalid entry count: " + entryCount);
    }

    // Offsets are only logged; entries are then read back to back, not located by offset.
    for (int i = 0; i < entryCount; i++) {
      in.read(_buf4);
      int entryOffset = toInt(_buf4, false);
      ApkUtils.log("[ResTable_type] Offset for entry " + i + ": " + entryOffset);
    }
    
    // Each entry is size (2), flags (2), key index (4), then a value of size (2), reserved (1),
    // data type (1) and data (4).
    for (int i = 0; i < entryCount; i++) {
      in.read(_buf2);
      int entryKeyStructSize = toInt(_buf2, false);
      in.read(_buf2);
      int flags = toInt(_buf2, false);
      in.read(_buf4);
      int stringpoolIndex = toInt(_buf4, false);
      
      String key = poolEntry(_stringPoolKeys, stringpoolIndex).getValue();
      ApkUtils.log("[ResTable_entry] key: " + stringpoolIndex + " = " + key + "[size: " + entryKeyStructSize + "]");

      // Flag bit 0x0001 marks complex entries, whose layout differs, so parsing stops with an
      // IOException.
      if ((flags&0x0001) > 0) {
        throw new IOException("Complex types are currently not supported.");
      }

      in.read(_buf2);
      int entryValueStructSize = toInt(_buf2, false);

      in.read(_buf1); // res0

      in.read(_buf1);
      int dataType = toInt(_buf1, false);

      // Data type 3 is a string reference; for other types the 4 header bytes already read are
      // subtracted, so a value of size 8 skips its 4 data bytes.
      if (dataType != 0x3) {
        ApkUtils.log("[ResTable_entry] Value is not of type string but instead: " + dataType + ". Skipping. [size: " + entryValueStructSize + "]");
        in.skipNBytes(entryValueStructSize - 4);
      } else {
        in.read(_buf4);
        int stringpoolValueIndex = toInt(_buf4, false);

        AbxStringPoolEntry value = _stringPoolValues.get(stringpoolValueIndex);

        ApkUtils.log("[ResTable_entry] value: " + stringpoolValueIndex + " = " + value);

        map.put(key, value);
      }
    }

    in.read(_buf2);
  }

  /**
   * chunkSize counts the 8-byte common header already consumed, so the buffer holds the rest;
   * sizes below 8 or bodies longer than the whole input throw, and chunkSize 28 yields 20 bytes.
   */
  private byte[] allocateChunk(int chunkSize) throws IOException {
    if (chunkSize < 8 || chunkSize - 8 > mData.length) {
      throw new IOException("Invalid chunk size: " + chunkSize);
    }
    return new byte[chunkSize - 8];
  }

  /**
   * Turns a missing index, including -1, into an IOException rather than a null result.
   */
  private static AbxStringPoolEntry poolEntry(SparseArray<AbxStringPoolEntry> pool, int index) throws IOException {
    AbxStringPoolEntry entry = pool.get(index);
    if (entry == null) {
      throw new IOException("Invalid string pool index: " + index);
    }
    return entry;
  }
}
