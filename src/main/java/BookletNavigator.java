/*
 * Runs the booklet's screen flow: the load methods read section, entry, chapter, menu and search
 * tables from data streams, and commandAction handles the commands of every screen built here.
 * Screens live on an eight-slot stack whose parallel arrays record a kind (0 page or search
 * result, 1 chapter list, 2 menu, 3 text, 4 image, 5 search form) and an argument. Menu items lead
 * to chapter lists, submenus, texts, images or search forms. A list row opens one entry's page,
 * and a search shows its matches one at a time. Content comes from the shared reader and from
 * string ids resolved by Library, so the tables must be loaded before showStart.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Registered as the listener on every screen it builds, so each command comes back here and is
 * dispatched by the kind of the top screen.
 */
public final class BookletNavigator implements CommandListener {
    public static BookletNavigator instance;

    /**
     * Index of the top screen; -1 means empty, so the first push lands in slot 0, and popping from
     * slot 0 ends the MIDlet.
     */
    private int stackTop = -1;
    /**
     * Screens, kinds and arguments are parallel arrays indexed by stackTop, with room for eight
     * screens.
     */
    private Displayable[] screens = new Displayable[8];
    private int[] screenKinds = new int[8];
    private int[] screenArgs = new int[8];

    /**
     * Handled like List.SELECT_COMMAND on chapter lists.
     */
    private Command okCommand = new Command("OK", Command.OK, 0);
    private Command backCommand = new Command("Назад", Command.BACK, 9);
    private Command exitCommand = new Command("Выход", Command.EXIT, 9);

    private Command nextPageCommand = new Command("Следующая страница", Command.SCREEN, 1);
    private Command prevPageCommand = new Command("Предыдущая страница", Command.SCREEN, 2);
    private Command nextItemCommand = new Command("Следующее", Command.SCREEN, 1);
    private Command prevItemCommand = new Command("Предыдущее", Command.SCREEN, 2);

    private Command findCommand = new Command("Найти", Command.SCREEN, 1);
    /**
     * Leaves a search result or message by dropping it together with the search form beneath it.
     */
    private Command menuCommand = new Command("Меню", Command.BACK, 9);
    private Command searchCommand = new Command("Поиск", Command.SCREEN, 9);
    private Command moreCommand = new Command("Ещё", Command.SCREEN, 9);

    /**
     * Current book; openChapter and the find command close it before replacing it, and after a
     * search it is the SearchBook that the more command casts back.
     */
    private Book reader = null;

    // section index: (start, length) per page type
    private int sectionCount;
    /**
     * Per page type, the first entry id and the number of entries that buildPageForm lays out.
     */
    private int[] sectionStarts;
    private int[] sectionLengths;

    // entries: (kind, textId, flags) per entry id
    private int[] entryKinds;
    /**
     * Indexed by entry id: kind picks the reader field and the item type, text id gives the label,
     * and flags control title, visibility and skipping.
     */
    private int[] entryTextIds;
    private int[] entryFlags;

    /**
     * recycleForm hands out whichever of these two was not returned last time, so the most
     * recently built form is never the one refilled.
     */
    private Form mainForm = null;
    private Form spareForm = null;

    private int pageSize;
    private int itemCount;

    /**
     * Per chapter row: title string id, the source field whose texts fill the list, and the book
     * target handed to openBook.
     */
    private int[] listTitles;
    private int[] listSources;
    private int[] listTargets;

    /**
     * Indexed by entry kind; type 8 renders the entry as an image, any other type as text.
     */
    public int[] itemTypes;

    /**
     * Per menu: title string id, index of its first item and number of items.
     */
    private int menuGroupCount;
    private int[] menuTitles;
    private int[] menuFirst;
    private int[] menuSpans;

    /**
     * Per menu item: title string id, action code (1 chapter, 2 submenu, 3 text, 4 image, 5 search
     * form) and that action's argument.
     */
    private int[] menuItemTitles;
    private int[] menuItemActions;
    private int[] menuItemArgs;

    /**
     * Four slots per search group, indexed group * 4 plus slot: field kind (255 ends the group)
     * and label string id.
     */
    private int[] fieldKinds;
    private int[] fieldLabels;
    private int fieldGroupCount;
    private int[] fieldTitles;

    /**
     * Key kinds and typed values of the current search, aligned by slot; searchKeyCount is how
     * many values were read.
     */
    private int[] searchKeys = new int[4];
    private String[] searchValues = new String[4];
    private int searchKeyCount;

    public BookletNavigator() {
        instance = this;
    }

    private void pushScreen(Displayable displayable, int kind, int arg) {
        // Pre-increment puts the new screen in the slot above the current top.
        this.screens[++this.stackTop] = displayable;
        this.screenKinds[this.stackTop] = kind;
        this.screenArgs[this.stackTop] = arg;
        Booklet.display.setCurrent(displayable);
    }

    /**
     * Overwrites the top slot and keeps the depth, so Back still reaches the screen beneath after
     * paging or stepping entries.
     */
    private void replaceScreen(Displayable displayable, int kind, int arg) {
        this.screens[this.stackTop] = displayable;
        this.screenKinds[this.stackTop] = kind;
        this.screenArgs[this.stackTop] = arg;
        Booklet.display.setCurrent(displayable);
    }

    private void popScreen() {
        if (this.stackTop > 0) {
            // Shows the screen below before clearing the top slot; kinds and arguments stay until
            // the next push overwrites them.
            Booklet.display.setCurrent(this.screens[this.stackTop - 1]);
            this.screens[this.stackTop--] = null;
        } else {
            Booklet.midlet.notifyDestroyed();
        }
    }

    /**
     * Reads a byte section count, then per section two unsigned shorts (start, length), then an
     * unsigned short entry count and per entry a byte kind, short text id and int flags, 7 bytes
     * each.
     */
    public final void loadIndex(DataInputStream in) {
        try {
            this.sectionCount = in.readByte();
            this.sectionStarts = new int[this.sectionCount];
            this.sectionLengths = new int[this.sectionCount];
            for (int i = 0; i < this.sectionCount; i++) {
                this.sectionStarts[i] = in.readUnsignedShort();
                this.sectionLengths[i] = in.readUnsignedShort();
            }
            int entries = in.readUnsignedShort();
            this.entryKinds = new int[entries];
            this.entryTextIds = new int[entries];
            this.entryFlags = new int[entries];
            for (int i = 0; i < entries; i++) {
                this.entryKinds[i] = in.readByte();
                this.entryTextIds[i] = in.readShort();
                this.entryFlags[i] = in.readInt();
            }
        } catch (IOException e) {
            // A read error is only printed, leaving the tables filled as far as reading got.
            e.printStackTrace();
        }
    }

    /**
     * Empties the spare form, or a new one, of all items and of every command a page or message
     * form may carry, then makes it the main form and the old main form the spare.
     */
    private Form recycleForm() {
        Form form = this.spareForm;
        if (form == null) {
            form = new Form("");
        }
        // Deleting from the end keeps the remaining indexes valid.
        for (int i = form.size() - 1; i >= 0; i--) {
            form.delete(i);
        }
        // MIDP ignores removal of a command the form does not have, so all are removed whatever
        // the form showed last.
        form.removeCommand(this.backCommand);
        form.removeCommand(this.nextItemCommand);
        form.removeCommand(this.prevItemCommand);
        form.removeCommand(this.searchCommand);
        form.removeCommand(this.menuCommand);
        form.removeCommand(this.moreCommand);
        this.spareForm = this.mainForm;
        this.mainForm = form;
        return form;
    }

    private Displayable buildPageForm(boolean isSearch) {
        String title;
        if (isSearch) {
            title = "Результат поиска:";
        } else {
            // E.g. getIndex 4 with total 20 gives the prefix [5/20].
            title = new StringBuffer().append("[").append(this.reader.getIndex() + 1).append("/")
                    .append(this.reader.total).append("] ").toString();
        }
        Form form = recycleForm();
        int pageType = this.reader.getPageType();
        // Entries run from the section start up to start + length, exclusive; e.g. start 10,
        // length 3 lays out entries 10, 11 and 12.
        int eid = this.sectionStarts[pageType];
        int end = eid + this.sectionLengths[pageType];
        while (eid < end) {
            int kind = this.entryKinds[eid];
            String label = Library.instance.getString(this.entryTextIds[eid]);
            // An empty label becomes null so the item shows no label.
            if ("".equals(label)) {
                label = null;
            }
            int mode = this.entryFlags[eid];
            int itemType = this.itemTypes[kind];
            String text = null;
            Image image = null;
            // Flag 32 appends this field's text to the title.
            if ((mode & 32) != 0) {
                title = new StringBuffer().append(title).append(this.reader.getText(kind)).toString();
            }
            // Flag 16 keeps the field out of the form body; it can still feed the title.
            if ((mode & 16) == 0) {
                if (this.reader.isMissing(kind)) {
                    // Only a mode of exactly 2 drops a missing field; with mode 34 (2 plus 32) a
                    // missing field is still appended, with null content.
                    if (mode == 2) {
                        // missing entries in this mode are left out
                        eid++;
                        continue;
                    }
                } else {
                    if (itemType == 8) {
                        image = this.reader.getImage(kind);
                    } else {
                        text = this.reader.getText(kind);
                    }
                }
                // Missing fields that are not dropped arrive here with null image or text, giving
                // a labelled empty item.
                if (itemType == 8) {
                    form.append(new ImageItem(label, image, ImageItem.LAYOUT_CENTER, null));
                } else {
                    form.append(new StringItem(label, text));
                }
            }
            eid++;
        }
        // Search results get More, Search and Menu; entry pages get Next unless edge flag 8 is
        // set, Previous unless flag 4 is set, and Back.
        if (isSearch) {
            form.addCommand(this.moreCommand);
            form.addCommand(this.searchCommand);
            form.addCommand(this.menuCommand);
        } else {
            int ef = this.reader.getEdgeFlags();
            if ((ef & 8) == 0) {
                form.addCommand(this.nextItemCommand);
            }
            if ((ef & 4) == 0) {
                form.addCommand(this.prevItemCommand);
            }
            form.addCommand(this.backCommand);
        }
        form.setCommandListener(this);
        form.setTitle(title);
        return form;
    }

    /**
     * Reads a byte page size and a byte row count, then per row a short title id, a byte source
     * and a byte target; errors are printed rather than thrown.
     */
    public final void loadChapters(DataInputStream in) throws IOException {
        try {
            this.pageSize = in.readByte();
            this.itemCount = in.readByte();
            this.listTitles = new int[this.itemCount];
            this.listSources = new int[this.itemCount];
            this.listTargets = new int[this.itemCount];
            for (int i = 0; i < this.itemCount; i++) {
                this.listTitles[i] = in.readShort();
                this.listSources[i] = in.readByte();
                this.listTargets[i] = in.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the current page of the chapter's source field, with optional paging rows before and
     * after, and selects the row of the reader's current entry.
     */
    private Displayable buildListForm(int index) {
        List list = new List(Library.instance.getString(this.listTitles[index]), List.IMPLICIT);
        int ef = this.reader.getEdgeFlags();
        int selection = this.reader.entry;
        // Edge flag 16 clear adds a previous-page row at the top, shifting every entry row down
        // one; e.g. entry 2 is then selected at row 3.
        if ((ef & 16) == 0) {
            list.append("[Предыдущая страница]", null);
            selection++;
        }
        String[] items = this.reader.getAllText(this.listSources[index]);
        for (int j = 0; j < items.length; j++) {
            list.append(items[j], null);
        }
        // Edge flag 32 clear adds a next-page row at the bottom.
        if ((ef & 32) == 0) {
            list.append("[Следующая страница]", null);
        }
        list.addCommand(this.backCommand);
        list.setCommandListener(this);
        list.setSelectedIndex(selection, true);
        return list;
    }

    /**
     * Opens the target book for a chapter row and pushes its list as kind 1 with the chapter
     * index, which Back from a page later uses to rebuild the list.
     */
    private void openChapter(int chapter) {
        if (this.reader != null) {
            this.reader.closeStream();
        }
        this.reader = Library.instance.openBook(this.listTargets[chapter], this.pageSize);
        pushScreen(buildListForm(chapter), 1, chapter);
    }

    /**
     * Reads a byte menu count, per menu an unsigned short title, an unsigned short first item and
     * an unsigned byte span, then a short item count and per item an unsigned short title, a byte
     * action and an unsigned short argument.
     */
    public final void loadMenus(DataInputStream in) throws IOException {
        this.menuGroupCount = in.readByte();
        this.menuTitles = new int[this.menuGroupCount];
        this.menuFirst = new int[this.menuGroupCount];
        this.menuSpans = new int[this.menuGroupCount];
        for (int i = 0; i < this.menuGroupCount; i++) {
            this.menuTitles[i] = in.readUnsignedShort();
            this.menuFirst[i] = in.readUnsignedShort();
            this.menuSpans[i] = in.readUnsignedByte();
        }
        short total = in.readShort();
        this.menuItemTitles = new int[total];
        this.menuItemActions = new int[total];
        this.menuItemArgs = new int[total];
        for (int i = 0; i < total; i++) {
            this.menuItemTitles[i] = in.readUnsignedShort();
            this.menuItemActions[i] = in.readByte();
            this.menuItemArgs[i] = in.readUnsignedShort();
        }
    }

    /**
     * Reads an unsigned short group count, then three blocks: all group titles, then four field
     * kinds per group, then four label ids per group; e.g. 2 groups give 2 titles, 8 kinds and 8
     * labels.
     */
    public final void loadSearchIndex(DataInputStream in) throws IOException {
        this.fieldGroupCount = in.readUnsignedShort();
        this.fieldTitles = new int[this.fieldGroupCount];
        this.fieldLabels = new int[this.fieldGroupCount * 4];
        this.fieldKinds = new int[this.fieldGroupCount * 4];
        int fieldTotal = this.fieldGroupCount * 4;
        for (int i = 0; i < this.fieldGroupCount; i++) {
            this.fieldTitles[i] = in.readUnsignedShort();
        }
        for (int i = 0; i < fieldTotal; i++) {
            this.fieldKinds[i] = in.readUnsignedByte();
        }
        for (int i = 0; i < fieldTotal; i++) {
            this.fieldLabels[i] = in.readUnsignedShort();
        }
    }

    /**
     * Pushes a list of items menuFirst through menuFirst + span - 1; e.g. first 10 with span 3
     * lists items 10 to 12.
     */
    private void showMenu(int menu) {
        String title = Library.instance.getString(this.menuTitles[menu]);
        List list = new List(title, List.IMPLICIT);
        int first = this.menuFirst[menu];
        int last = (first + this.menuSpans[menu]) - 1;
        for (int i = first; i <= last; i++) {
            list.append(Library.instance.getString(this.menuItemTitles[i]), null);
        }
        // Menu 0 is the start screen, so it offers Exit instead of Back.
        if (menu == 0) {
            list.addCommand(this.exitCommand);
        } else {
            list.addCommand(this.backCommand);
        }
        list.setCommandListener(this);
        pushScreen(list, 2, menu);
    }

    public final void showStart() {
        showMenu(0);
    }

    private void showText(String title, String content) {
        Form form = new Form(title);
        form.append(content);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        pushScreen(form, 3, 0);
    }

    private void showImage(String title, int id) {
        Form form = new Form(title);
        try {
            // A failed load is ignored, leaving the form empty but still shown.
            form.append(Image.createImage(Library.resourcePath(id)));
        } catch (IOException e) {
        }
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        pushScreen(form, 4, 0);
    }

    /**
     * Copies all four key kinds of the group, clears the values, and adds one text field of up to
     * 34 characters per slot until a kind of 255; e.g. kinds 3, 7, 255 give two fields.
     */
    private void showSearchForm(int group) {
        Form form = new Form(Library.instance.getString(this.fieldTitles[group]));
        int index = group * 4;
        for (int i = 0; i < 4; i++) {
            this.searchKeys[i] = this.fieldKinds[index + i];
            this.searchValues[i] = "";
        }
        this.searchKeyCount = 0;
        for (int i = index; i < index + 4 && this.fieldKinds[i] != 255; i++) {
            form.append(new TextField(Library.instance.getString(this.fieldLabels[i]), "", 34, TextField.ANY));
        }
        form.addCommand(this.backCommand);
        form.addCommand(this.findCommand);
        form.setCommandListener(this);
        pushScreen(form, 5, 0);
    }

    private void readSearchInput() {
        // The search form is the top screen when Find arrives.
        Form form = (Form) this.screens[this.stackTop];
        int total = form.size();
        int i = 0;
        int idx = 0;
        while (i < total && idx < 4) {
            Item item = form.get(i);
            if (item instanceof TextField) {
                // Values are upper-cased and stored in field order, which matches the key order
                // set by showSearchForm, so value i goes with searchKeys[i].
                this.searchValues[idx++] = ((TextField) item).getString().toUpperCase();
            }
            i++;
        }
        this.searchKeyCount = idx;
    }

    /**
     * Shows a message on a recycled form with Search, which returns to the search form, and Menu.
     */
    private Displayable buildMessageForm(String message) {
        Form form = recycleForm();
        form.append(message);
        form.addCommand(this.searchCommand);
        form.addCommand(this.menuCommand);
        form.setCommandListener(this);
        form.setTitle("");
        return form;
    }

    private void onListSelect(List list, int menu) {
        int sel = list.getSelectedIndex();
        if (sel >= 0) {
            // Rows are relative to the menu, so the menu's first item index is added to get the
            // global item.
            int index = sel + this.menuFirst[menu];
            // The argument is a chapter row for 1, a menu for 2, a string id for 3, a resource id
            // for 4 and a search group for 5; other codes do nothing.
            switch (this.menuItemActions[index]) {
                case 1:
                    openChapter(this.menuItemArgs[index]);
                    return;
                case 2:
                    showMenu(this.menuItemArgs[index]);
                    return;
                case 3:
                    showText(Library.instance.getString(this.menuItemTitles[index]),
                            Library.instance.getString(this.menuItemArgs[index]));
                    return;
                case 4:
                    showImage(Library.instance.getString(this.menuItemTitles[index]), this.menuItemArgs[index]);
                    return;
                case 5:
                    showSearchForm(this.menuItemArgs[index]);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles chapter-list commands; index is the chapter row stored with the list.
     */
    private void handleNavigation(Command command, Displayable displayable, int index) {
        if (command == this.nextPageCommand) {
            this.reader.nextPage();
            replaceScreen(buildListForm(index), 1, index);
        }
        if (command == this.prevPageCommand) {
            this.reader.previousPage();
            replaceScreen(buildListForm(index), 1, index);
        }
        if (command == List.SELECT_COMMAND || command == this.okCommand) {
            List list = (List) displayable;
            int selection = list.getSelectedIndex();
            int edge = this.reader.getEdgeFlags();
            // Paging rows are checked first; e.g. with both rows and five entries the list has 7
            // rows, so row 0 goes back a page, row 6 forward, and row 3 opens entry 2.
            if (selection == 0 && (edge & 16) == 0) {
                this.reader.previousPage();
                replaceScreen(buildListForm(index), 1, index);
            } else if (selection == list.size() - 1 && (edge & 32) == 0) {
                this.reader.nextPage();
                replaceScreen(buildListForm(index), 1, index);
            } else {
                // skip the leading "previous page" row
                if ((edge & 16) == 0) {
                    selection--;
                }
                if (selection >= 0) {
                    this.reader.setEntry(selection);
                    pushScreen(buildPageForm(false), 0, 0);
                }
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // A command from a screen no longer on top is ignored, and the top screen is shown again.
        if (displayable != this.screens[this.stackTop]) {
            Booklet.display.setCurrent(this.screens[this.stackTop]);
            return;
        }
        // kind and arg are read before any handler changes the stack, so the later checks still
        // test the screen the command came from.
        int kind = this.screenKinds[this.stackTop];
        int arg = this.screenArgs[this.stackTop];
        if (kind == 2 && command == List.SELECT_COMMAND) {
            onListSelect((List) displayable, arg);
        }
        if (kind == 1) {
            handleNavigation(command, displayable, arg);
        }
        if (command == this.nextItemCommand) {
            this.reader.nextEntry();
            replaceScreen(buildPageForm(false), 0, 0);
        }
        if (command == this.prevItemCommand) {
            this.reader.previousEntry();
            replaceScreen(buildPageForm(false), 0, 0);
        }
        // Reads the typed values, replaces the reader with a filter over them, and pushes the
        // first match, or a not-found message, as kind 0.
        if (command == this.findCommand) {
            readSearchInput();
            if (this.reader != null) {
                this.reader.closeStream();
            }
            this.reader = Library.instance.openFilter(this.searchKeyCount, this.searchKeys, this.searchValues);
            if (((SearchBook) this.reader).nextMatch()) {
                pushScreen(buildPageForm(true), 0, 0);
            } else {
                pushScreen(buildMessageForm("Не найдено"), 0, 0);
            }
        }
        // Drops the result and the search form beneath it; e.g. from top 3 (result) over top 2
        // (search form) it ends at top 1, which is shown.
        if (command == this.menuCommand && this.stackTop > 1) {
            this.screens[this.stackTop--] = null;
            Booklet.display.setCurrent(this.screens[this.stackTop - 1]);
            this.screens[this.stackTop--] = null;
        }
        // Returns to the search form beneath, whose fields still hold the last input.
        if (command == this.searchCommand) {
            popScreen();
        }
        // Steps to the next match in place, keeping the search form directly beneath.
        if (command == this.moreCommand) {
            if (((SearchBook) this.reader).nextMatch()) {
                replaceScreen(buildPageForm(true), 0, 0);
            } else {
                replaceScreen(buildMessageForm("Не найдено"), 0, 0);
            }
        }
        if (command == this.backCommand) {
            // From an entry page, drops it and rebuilds the chapter list beneath from its stored
            // chapter, so the selection follows any entries stepped to; other screens just pop.
            if (kind == 0) {
                this.screens[this.stackTop--] = null;
                int chapter = this.screenArgs[this.stackTop];
                replaceScreen(buildListForm(chapter), 1, chapter);
            } else {
                popScreen();
            }
        }
        if (command == this.exitCommand) {
            Booklet.midlet.notifyDestroyed();
        }
    }
}
