import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Book {

    private int pageSize;
    public int entry;
    private int index;

    public int total;
    private int entryCount;
    private int pageCount;

    private int[] kinds;
    private byte[][] records;
    private byte[] data;

    private String resourcePath = null;
    private DataInputStream stream = null;
    private int streamPos;

    private int page;

    public Book(int kindCount, int[] kinds) {
        this.pageSize = 10;
        this.kinds = kinds;
    }

    /**
     * Loads page 0 and selects its first entry. Nulling the stream makes seekPage reopen the
     * resource and reread the header.
     */
    public final void open(int dbResId, int pageSize) {
        this.pageSize = pageSize;
        this.records = new byte[pageSize][];

        resourcePath = Library.resourcePath(dbResId);

        stream = null;
        seekPage(0);
        setEntry(0);
    }

    /**
     * Position of the current entry in the whole book, e.g. page 2 with pageSize 10 and entry 3
     * gives 23.
     */
    public final int getIndex() {
        return page * pageSize + entry;
    }

    // bits: 1/2 first/last entry of page, 4/8 first/last entry of book,
    // 0x10/0x20 first/last page
    public int getEdgeFlags() {
        // Several bits can be set at once; a page holding one entry sets both 1 and 2.
        int f = 0;

        if (entry == 0) f = 1;
        if (entry == entryCount - 1) f |= 2;
        if (index == 0) f |= 4;
        if (index == total - 1) f |= 8;
        if (page == 0) f |= 0x10;
        if (page == pageCount - 1) f |= 0x20;

        return f;
    }

    public final void nextPage() {
        seekPage(page + 1);
        setEntry(0);
    }

    public final void previousPage() {
        seekPage(page - 1);
        setEntry(entryCount - 1);
    }

    public final void nextEntry() {
        entry ++;
        index ++;
        // Running off the page loads the next one, which resets entry to 0. Nothing here stops at
        // the book's ends; SearchBook checks flag 8 before stepping.
        if (entry >= entryCount) nextPage();
        setEntry(entry);
    }

    public final void previousEntry() {
        entry --;
        index --;
        // previousPage leaves entry at the new page's last slot, so the setEntry below reapplies
        // that value.
        if (entry < 0) previousPage();
        setEntry(entry);
    }

    /**
     * The record for i must already be loaded by seekPage; index is recomputed here, so earlier
     * increments of it are overwritten.
     */
    public final void setEntry(int i) {
        entry = i;
        data = records[entry];
        index = page * pageSize + entry;
    }

    // kinds: 1 int, 2 string, 4 string id, 8 image id
    private int findTag(byte[] ext, int id) {
        int extLen = ext.length;
        for (int p = 1; p < extLen; ) {
            int t = ext[p] & 0xff;

            if (t == id) {
                return p;
            }

            switch (kinds[t]) {
                case 1: p += 5; break;
                case 4:
                case 8: p += 3; break;
                case 2: {
                    int len = ((ext[p + 1] & 0xFF) << 8) + ((ext[p + 2] & 0xFF) << 0);
                    p += 3 + len;
                    break;
                }
                default: return -1;
            }
        }
        return -1;
    }

    private static int readShort(byte[] available, int offset) {
        return ((available[offset] & 0xff) << 8) +
                ((available[offset + 1] & 0xff) << 0);
    }

    private static int readInt(byte[] available, int offset) {
        return ((available[offset] & 0xFF) << 24) + 
                ((available[offset + 1] & 0xFF) << 16) + 
                ((available[offset + 2] & 0xFF) << 8) +
                ((available[offset + 3] & 0xFF) << 0);
    }

    /**
     * Decodes a length-prefixed modified UTF-8 string. The byte length bounds the char count. A
     * malformed or truncated sequence stops decoding and returns the chars read so far, instead of
     * throwing.
     */
    private String readString(byte[] available, int offset) {
        int length = readShort(available, offset);
        int t = offset + 2;
        int end = t + length;

        byte b0, b1;
        int c;
        char[] utf = new char[length];
        int i = 0;
mainloop:
        while (t < end) {
            b0 = available[t];
            switch ((b0 & 0xFF) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    c = b0 & 0xFF;
                    t++;
                    utf[i++] = (char)c;
                    break;
                case 12:
                case 13:
                    t += 2;
                    if (t > end) {
                        break mainloop;
                    }
                    b1 = available[t - 1];
                    if ((b1 & 0xC0) != 0x80) {
                        break mainloop;
                    }
                    c = ((b0 & 0x1F) << 6) | (b1 & 0x3F);
                    utf[i++] = (char)c;
                    break;
                case 14:
                    t += 3;
                    if (t > end) {
                        break mainloop;
                    }
                    b1 = available[t - 2];
                    byte b2 = available[t - 1];

                    if (((b1 & 0xC0) != 0x80) ||
                        ((b2 & 0xC0) != 0x80)) {
                        break mainloop;
                    }
                    c = ((b0 & 0x0F) << 12) |
                            ((b1 & 0x3F) << 6) |
                            ((b2 & 0x3F) << 0);
                    utf[i++] = (char)c;
                    break;
                default:
                    break mainloop;
            }
        }
        return new String(utf, 0, i);
    }

    /**
     * Returns "" when the tag is absent or has an unlisted kind.
     */
    public final String getText(int id) {
        int p = findTag(data, id);

        if (p >= 0) {
            switch (kinds[id]) {
                case 1: {
                    return String.valueOf(readInt(data, p + 1));
                }
                case 2: {
                    return readString(data, p + 1);
                }
                case 4: {
                    int textId = readShort(data, p + 1);
                    return Library.instance.getString(textId);
                }
                case 8: {
                    return "[Image]";
                }
            }
        }
        return "";
    }

    /**
     * Null when the tag is absent, is not an image id, or the image fails to load.
     */
    public final Image getImage(int id) {
        int p = findTag(data, id);

        if (p >= 0 && kinds[id] == 8) {
            int imageId = readShort(data, p + 1);

            try {
                return Image.createImage(Library.resourcePath(imageId));
            } catch (IOException e) {
                System.out.println(imageId);
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public final boolean isMissing(int id) {
        return (findTag(data, id) < 0);
    }

    public final int getPageType() {
        return data[0] & 0xff;
    }

    /**
     * Visits every entry on the current page, then restores the selected entry and its index.
     */
    public final String[] getAllText(int id) {
        int saved = this.entry;

        String[] s = new String[entryCount];
        for (int i = 0; i < entryCount; i++) {
            setEntry(i);
            s[i] = getText(id);
        }

        setEntry(saved);
        return s;
    }

    private int readRecord(int index, DataInputStream pagesStream) throws IOException {
        int sh = pagesStream.read();
        int sl = pagesStream.read();

        // A record length is a big-endian 2-byte prefix. Returns the bytes consumed, prefix
        // included.
        if ((sh == -1) & (sl == -1)) {
            throw new EOFException();
        }

        int len = ((sh & 0xFF) << 8) + (sl & 0xFF);
        byte[] buf = new byte[len];

        records[index] = buf;
        pagesStream.readFully(buf, 0, len);

        return 2 + len;
    }

    /**
     * Offsets hold the file id in the high 16 bits and the byte position in the low 16. Sorting
     * them ascending, with order tracking the entry slot, groups reads by file and keeps positions
     * increasing. skipBytes can then only move forward, and each file opens once per page.
     */
    private void loadRecords(int[] offsets, int count) {
        DataInputStream pagesStream;

        for (int i = 0; i < count; i++) records[i] = null;

        int[] order = new int[count];
        for (int i = 0; i < order.length; i++) order[i] = i;

        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (offsets[i] > offsets[j]) {
                    int tmp = offsets[i];
                    offsets[i] = offsets[j];
                    offsets[j] = tmp;

                    tmp = order[i];
                    order[i] = order[j];
                    order[j] = tmp;
                }
            }
        }

        int prevFile = -1;
        int pos = 0;
        pagesStream = null;
        
        for (int i = 0; i < count; i++) {
            int whichFile = offsets[i] >> 16;
            int pagePos = offsets[i] & 0x0000FFFF;

            if (whichFile != prevFile) {
                if (pagesStream != null) {
                    try {
                        pagesStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                prevFile = whichFile;
                pagesStream = new DataInputStream(this.getClass().getResourceAsStream(Library.resourcePath(prevFile)));
                pos = 0;
            }

            try {
                pagesStream.skipBytes(pagePos - pos);
                // pos becomes the position just after this record, e.g. position 100 with a
                // 20-byte record gives 122.
                pos = pagePos + readRecord(order[i], pagesStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            pagesStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stream only moves forward, so going back a page reopens it. The header is a skipped int
     * and an unsigned short total, 6 bytes, so page n's offset table starts at 6 + n * pageSize *
     * 4. With total 25 and pageSize 10, pageCount is 3.
     */
    private void seekPage(int index) {
        if (index < page || stream == null) {
            closeStream();

            stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));

            try {
                stream.readInt();
                total = stream.readUnsignedShort();
                pageCount = total / pageSize + (total % pageSize == 0 ? 0 : 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            streamPos = 6;
        }

        try {
            stream.skipBytes(6 + index * pageSize * 4 - streamPos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        streamPos = 6 + index * pageSize * 4;

        page = index;

        int i;
        int[] pageOffsets = new int[pageSize];
        entryCount = 0;
        // A read failure at the end of the table ends the page early, so the last page may hold
        // fewer than pageSize entries.
        for (i = 0; i < pageSize; i++) {
            try {
                pageOffsets[i] = stream.readInt();
                entryCount++;
            } catch (IOException e) {
                break;
            }
        }
        streamPos += entryCount * 4;

        loadRecords(pageOffsets, entryCount);
    }

    public final void closeStream() {
        try {
            if (stream != null) stream.close();
            stream = null;
        } catch (IOException ex) {}
    }

}
