/*
 * Reads the packed library from resource "/0" in two stages over one shared stream. readHeader
 * checks the signature and returns the splash resource id and the image flag. load then continues
 * from the same position through the kind table, the navigator tables and menus, and the search
 * index, and reads the string table last before closing the stream. Other resources are addressed
 * by number, and Book and SearchBook readers are built with the kind table read here.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Library {

    public static Library instance;

    private String[] strings;
    private int kindCount;
    private int[] kinds;
    public boolean hasImages = false;

    private DataInputStream stream = null;

    public Library() {
        instance = this;
    }

    /**
     * Maps a numeric id to a resource name: for example, 12 gives "/12", and 0 gives the library
     * file itself.
     */
    public static final String resourcePath(int id) {
        return "/" + String.valueOf(id);
    }

    public final Book openBook(int resId, int pageSize) {
        Book b = new Book(kindCount, kinds);
        b.open(resId, pageSize);
        return b;
    }

    public final Book openFilter(int count, int[] codes, String[] queries) {
        SearchBook b = new SearchBook(kindCount, kinds);
        b.setFilter(count, codes, queries);
        return b;
    }

    public final String getString(int stringId) {
        return strings[stringId];
    }

    private void readStrings(DataInputStream in) throws IOException {
        int strCount = in.readShort();
        strings = new String[strCount];

        for (int i = 0; i < strCount; i++) {
            String name = in.readUTF();
            strings[i] = name;
        }
    }

    private void readKinds(DataInputStream in) throws IOException {
        kindCount = in.readByte();
        kinds = new int[kindCount];

        for (int i = 0; i < kindCount; i++) {
            kinds[i] = in.readByte();
        }
    }

    /**
     * Must run before load, which reads on from where this method stops. The returned id stays -1
     * if reading fails before the id is reached.
     */
    public final int readHeader() {
        int splashResId = -1;

        stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath(0)));

        try {
            int signature;

            signature = stream.readInt();
            if (signature != 0x01234567) {
                System.exit(-1);
            }

            splashResId = stream.readShort();
            hasImages = stream.readByte() != 0;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return splashResId;
    }

    public final void load() {
        try {
            readKinds(stream);
            
            BookletNavigator.instance.itemTypes = kinds;
            BookletNavigator.instance.loadIndex(stream);

            BookletNavigator.instance.loadChapters(stream);
            BookletNavigator.instance.loadMenus(stream);

            // Two short values sit at this point in the stream and are read only to move past
            // them.
            stream.readShort();
            stream.readShort();

            BookletNavigator.instance.loadSearchIndex(stream);
            readStrings(stream);

            // Closing and clearing the shared stream makes load a one-time step after readHeader.
            stream.close();
            stream = null;
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

}
