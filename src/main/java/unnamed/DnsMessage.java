/*
 * Encodes and decodes DNS-style messages for PTR, mDNS, LLMNR and NetBIOS name lookups. One
 * constructor builds a single-question query, which write serializes into a caller's buffer. The
 * other parses a received packet's header, questions and three record sections. In each section,
 * ResourceRecord.read consumes one record and returns the index where the next begins. toJson then
 * folds every parsed record into one device JSON object through putInto, and the static helpers
 * handle length-prefixed labels and compression pointers for all of these paths.
 */
package unnamed;

import static com.melrarix.eprServer.eprUtils.*;

import java.util.Arrays;

import org.json.JSONObject;

public final class DnsMessage {

    /**
     * Header fields, mirrored one-to-one in the 12-byte header that write emits and the packet
     * constructor reads.
     */
    private short transactionId;
    private short flags;
    private short questionCount;
    private short answerCount;
    private short authorityCount;
    private short additionalCount;

    private Question [] questions;
    private ResourceRecord [] answers;
    private ResourceRecord [] authorities;
    private ResourceRecord [] additionals;

    /**
     * One query entry; the no-argument form is filled field by field by the packet constructor.
     */
    public final class Question {
        String name;
        short type;
        short rrClass;

       public Question(String queryName, short queryType) {
           name = queryName;
           type = queryType;
           rrClass = 1; // Internet class
       }

       public Question() {}
    }

    /**
     * One answer, authority or additional record. read decodes the type-specific payload into data
     * or the SRV and NetBIOS fields, and putInto maps those onto device attributes; rawData keeps
     * the bytes of unrecognised types.
     */
    public final class ResourceRecord {
        String name;
        short type;
        private short rrClass;
        private int ttl;
        private short rdLength;
        private byte [] rawData;
        String data;
        private short priority;
        private short weight;
        private short port;
        private String [] netBiosNames;
        private short [] netBiosFlags;
        private String macAddress;


        /**
         * Serializes the record at index and returns the next free index. data is treated as
         * '%'-separated strings, each written with a one-byte length prefix, so the payload is one
         * byte longer than data: "a=1%b=2" (7 chars) gives rdLength 8, written as
         * 3,'a','=','1',3,'b','=','2'.
         */
        public final int write(byte [] buff, int index) {

            index = writeName(name, buff, index);

            buff[index++] = msb(type);
            buff[index++] = lsb(type);
            buff[index++] = msb(rrClass);
            buff[index++] = lsb(rrClass);
            buff[index++] = msb(msb16(ttl));
            buff[index++] = lsb(msb16(ttl));
            buff[index++] = msb(lsb16(ttl));
            buff[index++] = lsb(lsb16(ttl));

            String[] s = data.split("%");
            final int N = s.length;
            rdLength = (short) (data.length() + 1);

            buff[index++] = msb(rdLength);
            buff[index++] = lsb(rdLength);

            // Each '%'-separated string is written with a length prefix
            for (int i = 0; i < N; i++){
                short slen = (short) s[i].length();
                buff[index++] = (byte) slen;
                for (int j = 0; j < slen; j++) {
                    buff[index++] = (byte) s[i].charAt(j);
                }
            }
            return index;
        }

        public final int read(byte [] buff, int index) {

            // readName decodes the name without moving index, so skipName is needed to step past
            // it, stopping after a compression pointer or the zero terminator.
            name = readName(buff, buff.length, index, (byte) '.');
            index = skipName(buff, index);

            type = pack16(buff[index++], buff[index++]);
            rrClass = pack16(buff[index++], buff[index++]);
            // Clearing the top bit lets mDNS records carrying the cache-flush bit compare as
            // ordinary classes, e.g. 0x8001 becomes 1.
            rrClass &= ~0x8000;  // Ignore mDNS cache flush flag

            ttl = pack32(pack16(buff[index++], buff[index++]),
                         pack16(buff[index++], buff[index++]));
            rdLength = pack16(buff[index++], buff[index++]);

            // Special case for windows workstations.
            if ((type == 33) && (name.equals("CKAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"))) {
                name = "*";
                type = 255;
            }

            // Each branch must leave index exactly at the end of this record, because the caller
            // passes it straight to the next read.
            switch (type) {
                case 1: // A  Address record
                    data = bytesToDotted(buff, index, rdLength);
                    index += rdLength;
                    break;
                case 12:    // PTR mDNS service directory
                    // The name may contain compression pointers back into the packet, which is why
                    // the whole packet buffer is passed in.
                    data = readName(buff, rdLength, index, (byte) '.');
                    index += rdLength;
                    break;
                case 16:    // TXT
                    // TXT strings are joined with '%' instead of '.', which putInto later splits
                    // back into key=value pairs.
                    data = readName(buff, rdLength, index, (byte) '%');
                    index += rdLength;
                    break;
                case 28:    // AAAA
                    data = formatHexColon(buff, index, rdLength);
                    index += rdLength;
                    break;
                case 33: // SRV
                    // Priority, weight and port take the first 6 bytes of the payload, hence the
                    // advance of rdLength - 6 after the target name.
                    priority = pack16(buff[index++], buff[index++]);
                    weight = pack16(buff[index++], buff[index++]);
                    port = pack16(buff[index++], buff[index++]);
                    data = readName(buff, rdLength, index, (byte) '.');
                    index += (rdLength - 6);
                    break;
                case 255: // All records !
                    // Layout read here: a count byte, then for each name 16 bytes of name and 2
                    // bytes of flags, then a 6-byte MAC and 42 bytes of statistics; rdLength is
                    // not consulted.
                    int N = byteToUint(buff[index++]);
                    if (N > 0) {
                        netBiosNames = new String[N];
                        netBiosFlags = new short[N];
                        for (int i = 0; i < N; i++) {
                            netBiosNames[i] = new String(buff, index, 16);
                            index += 16;
                            netBiosFlags[i] = pack16(buff[index++], buff[index++]);
                        }
                    }
                    macAddress = String.format("%02x:%02x:%02x:%02x:%02x:%02x", buff[index], buff[index+1], buff[index+2], buff[index+3], buff[index+4], buff[index+5]);
                    index += 6;
                    // Skip the stats portion
                    index += 42;
                    break;
                default:
                    // Unrecognised types keep their payload as raw bytes so parsing can continue
                    // past them.
                    rawData = new byte[rdLength];
                    for (int i = 0; i < rdLength; i++) {
                        rawData[i] = buff[index++];
                    }
                    break;
            }
            return index;
        }

        /**
         * Adds this record's attributes to a shared object, so when several records set the same
         * key the later one wins; only AAAA uses accumulate, which gathers repeated addresses into
         * an array.
         */
        public final void putInto(JSONObject deviceAttrs){
            // The "*" name set for NetBIOS replies is not reported as a device name.
            if (!name.equals("*")) {
                deviceAttrs.put("name", name);
            }
            switch (type) {
                case 1: // A  Address record
                    deviceAttrs.put("ipv4Address", data);
                    break;
                case 12:    // PTR mDNS service directory
                    deviceAttrs.put("domainName", data);
                    deviceAttrs.put("service", name);
                    break;
                case 16:    // TXT
                    String [] properties = data.split("%");
                    // Splitting "" yields one empty element, so the equals check skips empty TXT
                    // data. Example: "path=/a=b%ro" gives text_path "/a=b" and text_ro ""; the
                    // split limit of 2 keeps later '=' signs in the value.
                    if ((properties.length > 0) && !data.equals("")) {
                       for (int i = 0; i < properties.length; i++) {
                           String [] attValue = properties[i].split("=", 2);
                           if (attValue.length == 2) {
                              deviceAttrs.put("text_" + attValue[0], attValue[1]);
                           }
                           else {
                               deviceAttrs.put("text_" + attValue[0], "");
                           }
                       }
                    }
                    break;
                case 28:
                    deviceAttrs.accumulate("ipv6Address", data);
                    break;
                case 33: // SRV
                    // port is a signed short, so ports above 32767 read as negative; 50000 arrives
                    // as -15536, and adding 65536 restores it.
                    int port_no = (port < 0) ? port + 65536 : port;
                    deviceAttrs.put("priority", priority);
                    deviceAttrs.put("weight",   weight);
                    deviceAttrs.put("port",     port_no);
                    break;
                case 255: // All records !
                    if (netBiosNames != null) {
                        for (int i = 0; i < netBiosNames.length; i++) {
                            byte [] bytes = netBiosNames[i].getBytes();
                            // The 16th byte is the name suffix: 0 with the high flag bit set is
                            // reported as domain, 0 without it as workstation, and 0x20 as server,
                            // while other suffixes are skipped. The first 15 bytes are kept as the
                            // name, padding included.
                            if (bytes[15] == 0) {
                                if ((netBiosFlags[i] & 0x8000) != 0) {
                                    deviceAttrs.put("netBiosDomain", new String(bytes, 0, 15));
                                }
                                else {
                                    deviceAttrs.put("netBiosWorkstation", new String(bytes, 0, 15));
                                }
                            }
                            else if (bytes[15] == 0x20) {
                                deviceAttrs.put("netBiosServer", new String(bytes, 0, 15));
                            }
                        }
                    }
                    deviceAttrs.put("MACAddress", macAddress);
                    break;
                case 47: // NSEC
                    break;
                default:
                    log("**** Unexpected mDNS resource type: " + type);
            }
        }

    } // End of class ResourceRecord

    /**
     * Builds a one-question query: "*" becomes a NetBIOS query with an encoded name, type 0x21 and
     * flags 0x0010, and anything else becomes a PTR (type 12) question for that name. The record
     * counts stay zero, so write emits no records.
     */
    public DnsMessage(String serviceName) {
        boolean windowsQuery = serviceName.equals("*");
        transactionId = 0;
        flags = windowsQuery ? (short) (0x0010) : 0;
        questionCount = 1;
        answerCount = 0;
        authorityCount = 0;
        additionalCount = 0;
        questions = new Question[1];

        if (windowsQuery) {
            questions[0] = new Question(encodeNetbiosName(serviceName), (short) 0x21);
        }
        else {
            // Construct a PTR question structure for the specified service
            questions[0] = new Question(serviceName, (short) 12);
        }
    }

    /**
     * Sections are parsed in wire order because records have variable length and each read returns
     * the offset of the next. A count above 32767 arrives negative and the array creation throws,
     * and a truncated packet throws an index exception.
     */
    public DnsMessage(byte [] packet) {
        // Decomposes incoming DNS messages into objects

        int index = 0;
        transactionId = pack16(packet[index++], packet[index++]);
        flags = pack16(packet[index++], packet[index++]);
        questionCount = pack16(packet[index++], packet[index++]);
        answerCount = pack16(packet[index++], packet[index++]);
        authorityCount = pack16(packet[index++], packet[index++]);
        additionalCount = pack16(packet[index++], packet[index++]);

        questions = new Question[questionCount];
        answers = new ResourceRecord[answerCount];
        authorities = new ResourceRecord[authorityCount];
        additionals = new ResourceRecord[additionalCount];

        for (int q = 0; q < questionCount; q++){
            questions[q] = new Question();
            questions[q].name = readName(packet, packet.length, index, (byte) '.');
            // Now parse past the name, to type field
            index = skipName(packet, index);
            questions[q].type = pack16(packet[index++], packet[index++]);
            questions[q].rrClass = pack16(packet[index++], packet[index++]);
        }

        for (int a = 0; a < answerCount; a++){
            answers[a] = new ResourceRecord();
            index = answers[a].read(packet, index);
        }

        for (int a  = 0; a < authorityCount; a++){
            authorities[a] = new ResourceRecord();
            index = authorities[a].read(packet, index);
        }

        for (int a = 0; a < additionalCount; a++){
            additionals[a] = new ResourceRecord();
            index = additionals[a].read(packet, index);
        }
    }

    /**
     * The response code is the low four bits of flags; e.g. flags 0x8183 give 3 and false. A
     * freshly constructed query also reports success.
     */
    public final boolean isSuccess() {
        // Returns true if the response code is zero (success)
        return ((flags & 0xf) == 0);
    }

    /**
     * Writes the header and then only questions[0]. The returned byte count is what callers pass
     * to the UDP sender as the length to send.
     */
    public final int write(byte [] buff) {
        int index = 0;
        buff[index++] = msb(transactionId);
        buff[index++] = lsb(transactionId);
        buff[index++] = msb(flags);
        buff[index++] = lsb(flags);
        buff[index++] = msb(questionCount);
        buff[index++] = lsb(questionCount);
        buff[index++] = msb(answerCount);
        buff[index++] = lsb(answerCount);
        buff[index++] = msb(authorityCount);
        buff[index++] = lsb(authorityCount);
        buff[index++] = msb(additionalCount);
        buff[index++] = lsb(additionalCount);

        // Supports only one question in  query packets
        index = writeName(questions[0].name, buff, index);
        buff[index++] = msb(questions[0].type);
        buff[index++] = lsb(questions[0].type);
        buff[index++] = msb(questions[0].rrClass);
        buff[index++] = lsb(questions[0].rrClass);

        for (int a = 0; a < answerCount; a++){
            index = answers[a].write(buff, index);
        }

        for (int a  = 0; a < authorityCount; a++){
            index = authorities[a].write(buff, index);
        }

        for (int a = 0; a < additionalCount; a++){
            index = additionals[a].write(buff, index);
        }
        return index;
    }

    /**
     * Collects the data of answer PTR records whose name starts with "_services", trimmed to the
     * number found; with no match the result is an empty array.
     */
    public final String [] getServiceNames() {
        // Scans the answer records for PTR records whose name starts with _services
        String [] result = new String [answerCount];
        String s;
        ResourceRecord record;
        int count = 0;
        for (int a = 0; a < answerCount; a++) {
            record = answers[a];
            if (record.name.startsWith("_services") && (record.type == 12)) {
                s = record.data;
            }
            else {
                s = null;
            }

            if (s != null) {
               result[count++] = s;
            }
        }
        result =  Arrays.copyOfRange(result, 0, count);
        return result;
    }

    public final JSONObject toJson(String ip) {
        JSONObject deviceAttrs = null;
        // Returns null when the reply holds no records at all, which DnsLookupThread checks before
        // caching.
        if ((answerCount + authorityCount + additionalCount) > 0) {
            deviceAttrs = new JSONObject();
            deviceAttrs.put("ipAddress", ip);
            for (int a = 0; a < answerCount; a++) {
                answers[a].putInto(deviceAttrs);
            }
            for (int a  = 0; a < authorityCount; a++) {
                authorities[a].putInto(deviceAttrs);
            }
            for (int a = 0; a < additionalCount; a++) {
                additionals[a].putInto(deviceAttrs);
            }
        }
        return deviceAttrs;
    }

    /**
     * Decodes a name into separator-joined labels. The loop stops at a zero byte, at the end of
     * the packet, or after dataLength bytes counted from start. A byte with its top two bits set
     * is a compression pointer: its low 6 bits and the next byte give an absolute offset, so 0xC0
     * 0x0C jumps to 12. jumps caps the number of pointer hops so that a looping chain ends.
     */
    static String readName(byte [] buff, int dataLength, int index, byte separator) {
        byte [] str = new byte[1024];
        int k = 0;
        int packetLength = buff.length;
        int start = index;
        int jumps = 0;
        // Check for compression
        while ((index < packetLength) && (buff[index] != 0) && ((index - start ) < dataLength)) {
            if ((buff[index] & 0xc0) == 0xc0) {
               // Compressed format
               if ((index + 1 >= packetLength) || (++jumps > packetLength)) {
                  break;
               }
               index = ((buff[index] & 0x3f) << 8) | (buff[index + 1] & 0xff);
            }
            else {
               int segLen = byteToUint(buff[index++]);
               // A label that would run past the packet or past the 1024-byte scratch buffer ends
               // decoding, and the labels read so far are returned.
               if ((index + segLen > packetLength) || (k + segLen + 1 > str.length)) {
                  break;
               }
               for (int i = 0; i < segLen; i++) {
                  str[k++] = buff[index++];
               }
               str[k++] = separator;
            }
        }
        return (k == 0) ? "" : new String(str, 0, k - 1);
    }

    /**
     * Advances past a name without decoding it. A compression pointer ends a name in two bytes
     * with no terminator; otherwise each label's length byte and contents are skipped, then the
     * zero byte.
     */
    static int skipName(byte [] buff, int index) {
        int packetLength = buff.length;
        while ((index < packetLength) && (buff[index] != 0)) {
            int v = byteToUint(buff[index]);
            if ((v & 0xc0) == 0xc0) {
                index += 2;
                return index;
            }
            index += (byteToUint(buff[index]) + 1);
        }
        return index + 1; // Return pointer past null terminator
    }

    /**
     * Writes each dot-separated label as a length byte followed by its bytes and ends with a zero
     * byte: "a.bc" becomes 1 'a' 2 'b' 'c' 0. Returns the next free index.
     */
    static int writeName(String name, byte [] buff, int index) {
        String [] s = name.split("\\.");
        for (int i = 0; i < s.length; i++) {
            byte [] bytes = s[i].getBytes();
            buff[index++] = (byte) s[i].length();
            for (int j = 0; j < s[i].length(); j++) {
                buff[index++] = bytes[j];
            }
        }
        buff[index++] = 0;
        return index;
    }

    /**
     * Splits each of the first 16 bytes into two nibbles and adds each to 'A', so 'B' (0x42)
     * becomes "EC". Missing bytes are padded as "AA", so the result is always 32 characters.
     */
    private static String encodeNetbiosName(String serviceName) {
        byte [] rawName = serviceName.getBytes();
        byte [] encodedName = new byte[32];
        for (int i = 0; i < 16; i++) {
            if(i < rawName.length) {
                encodedName[i * 2] = (byte) ('A' + ((rawName[i] & 0xf0) >> 4));
                encodedName[(i * 2) +1] = (byte) ('A' + (rawName[i] & 0xf));
            }
            else {
                encodedName[i * 2] = (byte) 'A';
                encodedName[(i * 2) +1] = (byte) 'A';
            }
        }
        return new String(encodedName);
    }

    static String bytesToDotted(byte [] buff, int index, int bCount){
        // Converts a list of bytes into a dotted IP address string
        String s = "";
        for (int i = 0; i < bCount; i++){
            int j = index + i;
            s += buff[j]& 0xff;
            if (i < bCount - 1) {
                s += ".";
            }
        }
        return s;
    }

    /**
     * Groups the bytes in pairs written as hex without leading zeros, so 0x20,0x01,0x0d,0xb8 give
     * "2001:db8". An odd trailing byte is ignored and runs of zero blocks are not shortened.
     */
    static String formatHexColon(byte [] buff, int index, int len) {
        // Converts a byte sequence formatted in 16 bit hex blocks with colon separators
        String s = "";
        short hex;
        int blockCount = len / 2;

        for (int i = 0; i < blockCount; i++){
            hex = pack16(buff[index++], buff[index++]);
            s += Integer.toHexString(hex & 0xffff);
            if (i < blockCount - 1) {
                s += ":";
            }
        }
        return s;
    }

}// End of class DnsMessage
