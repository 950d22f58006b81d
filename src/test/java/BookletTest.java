/*
 * Runs the Booklet MIDlet once in MicroEmulator's headless mode, then drives it by calling the
 * navigator's commandAction directly and polling the display until the shown screen changes. All
 * tests share that one running MIDlet and its display, so order matters: name-ascending order puts
 * t1 first, while the splash is still up, and z_ last, after which the MIDlet is gone. Before each
 * test, backToMainMenu walks back to the menu. The t9 tests bypass the screens and check Book
 * itself, including one run that loads a second copy of Book through a class loader whose resource
 * streams yield one byte per call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the real MIDlet, started once in MicroEmulator's headless mode, through its own screens and commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookletTest {

    @BeforeClass
    public static void startMidlet() {
        // The test reads Booklet's static fields directly, so the MIDlet is started on the system
        // class loader that also loaded this test.
        Headless.main(new String[] {"--usesystemclassloader", "Booklet"});
        // With old null, this waits up to five seconds until the MIDlet has set a display and
        // shows some screen.
        waitFor(null);
    }

    /** Each screen test starts from the main menu. */
    @Before
    public void backToMainMenu() {
        // The splash is left alone so t1 still finds it; any other screen is walked back to the
        // menu.
        if (!(current() instanceof SplashCanvas)) {
            // The main menu is recognised by its Выход command. Screens without Назад, such as a
            // search result, offer Меню instead, and command() fails the test if neither exists,
            // so the loop cannot spin silently.
            while (find(current(), "Выход") == null) {
                Command back = find(current(), "Назад");
                act(back != null ? back : command("Меню"));
            }
        }
    }

    static Displayable current() {
        // Display is null until the MIDlet has started, and callers treat that as no screen yet.
        return Booklet.display == null ? null : Booklet.display.getCurrent();
    }

    /** Waits a little for the screen that the last action shows. */
    static Displayable waitFor(Displayable old) {
        // Polls every 10 ms for at most five seconds; on timeout the assertion below fails rather
        // than hanging.
        long end = System.currentTimeMillis() + 5000;
        while ((current() == old || current() == null) && System.currentTimeMillis() < end) {
            sleep(10);
        }
        // This also fails when an action leaves the same Displayable object shown, so every step
        // must bring up a different screen.
        assertTrue("the screen did not change", current() != old);
        return current();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The command with this label that the screen carries, or null. */
    static Command find(Displayable d, String label) {
        try {
            // Commands are read through reflection with setAccessible, so this works whatever
            // access the emulator's Displayable gives getCommands.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector<?> commands = (Vector<?>) m.invoke(d);
            for (Object o : commands) {
                // Labels must match exactly; the first match wins.
                if (((Command) o).getLabel().equals(label)) {
                    return (Command) o;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Command command(String label) {
        Command c = find(current(), label);
        // The failure message names the screen's title so a missing command is easy to place.
        assertNotNull("no " + label + " on " + current().getTitle(), c);
        return c;
    }

    static Displayable act(Command c) {
        Displayable old = current();
        // The old screen is passed as the source, as a real key press would pass it; the call runs
        // on the test thread.
        BookletNavigator.instance.commandAction(c, old);
        return waitFor(old);
    }

    static Displayable press(String label) {
        return act(command(label));
    }

    /**
     * Selecting the row and then sending SELECT_COMMAND mimics an implicit List firing on
     * selection.
     */
    static Displayable select(int row) {
        ((List) current()).setSelectedIndex(row, true);
        return act(List.SELECT_COMMAND);
    }

    static String[] rows(List list) {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = list.getString(i);
        }
        return s;
    }

    static String text(Form form, int i) {
        StringItem item = (StringItem) form.get(i);
        // Gives "label=text", for example "Пол=Мужское".
        return item.getLabel() + "=" + item.getText();
    }

    @Test
    public void t1_startShowsSplashThenMainMenuAndAKeyEndsTheWait() {
        SplashCanvas splash = (SplashCanvas) current();
        assertFalse(splash.dismissed);
        long pressed = System.currentTimeMillis();
        // Any key code should end the wait; 0 is enough.
        splash.keyPressed(0);
        List menu = (List) waitFor(splash);
        // The key must dismiss the splash within two seconds instead of it waiting out its own
        // delay.
        assertTrue("the splash held on after the key", System.currentTimeMillis() - pressed < 2000);
        assertEquals("Словарь имён", menu.getTitle());
        assertEquals(Arrays.asList("Все имена", "По полу", "Поиск по имени", "Поиск по значению",
                "Картинка", "О словаре"), Arrays.asList(rows(menu)));
        assertNotNull(find(menu, "Выход"));
    }

    @Test
    public void t2_chapterPagesThroughNames() {
        List page1 = (List) select(0);
        assertEquals("Все имена", page1.getTitle());
        String[] rows = rows(page1);
        // Eight names plus the next-page row at index 8.
        assertEquals(9, rows.length);
        assertEquals("Александр", rows[0]);
        assertEquals("[Следующая страница]", rows[8]);

        // Page 2 gains a previous-page row at 0, so its names sit at 1 to 8 and the next-page row
        // at 9.
        List page2 = (List) select(8);
        rows = rows(page2);
        assertEquals("[Предыдущая страница]", rows[0]);
        assertEquals("Екатерина", rows[1]);
        assertEquals("[Следующая страница]", rows[9]);
        // The selection starts on the first name, not on the navigation row.
        assertEquals(1, page2.getSelectedIndex());

        List back = (List) select(0);
        assertEquals("Александр", back.getString(0));
        // Going back selects Дмитрий, the last name of page 1, the entry next to where the reader
        // left.
        assertEquals("Дмитрий", back.getString(back.getSelectedIndex()));
    }

    @Test
    public void t3_entryCardShowsLayoutRowsAndCrossesPages() {
        select(0);
        Form card = (Form) select(7);
        // Row 7 is the eighth entry, shown as position/total, with 24 entries in all.
        assertEquals("[8/24] Дмитрий", card.getTitle());
        assertEquals(5, card.size());
        assertEquals("Пол=Мужское", text(card, 0));
        assertEquals("Происхождение=Греческое", text(card, 1));
        assertEquals("Значение=посвящённый Деметре", text(card, 2));
        assertEquals("Букв=7", text(card, 3));
        ImageItem picture = (ImageItem) card.get(4);
        assertNull(picture.getLabel());
        assertEquals(48, picture.getImage().getWidth());

        // Следующее crosses from the last entry of page 1 to the first of page 2.
        card = (Form) press("Следующее");
        assertEquals("[9/24] Екатерина", card.getTitle());
        // the picture row has flags 2: it is left out for an entry without a picture
        assertEquals(4, card.size());
        assertEquals("Букв=9", text(card, 3));

        card = (Form) press("Предыдущее");
        assertEquals("[8/24] Дмитрий", card.getTitle());
        press("Следующее");

        List list = (List) press("Назад");
        // Back lands on the list page that holds the current entry, with that entry selected.
        assertEquals("Екатерина", list.getString(list.getSelectedIndex()));
        assertEquals("[Предыдущая страница]", list.getString(0));
    }

    @Test
    public void t4_submenuAndBack() {
        List menu = (List) current();
        List sub = (List) select(1);
        assertEquals("По полу", sub.getTitle());
        assertEquals("Женские имена", sub.getString(0));
        assertEquals("Мужские имена", sub.getString(1));
        // assertSame proves the menu object is reshown, not rebuilt.
        assertSame(menu, press("Назад"));
    }

    @Test
    public void t5_textItem() {
        Form form = (Form) select(5);
        assertEquals("О словаре", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("MobiDB: словарь русских имён."));
    }

    @Test
    public void t6_imageItem() {
        Form form = (Form) select(4);
        assertEquals("Картинка", form.getTitle());
        assertEquals(96, ((ImageItem) form.get(0)).getImage().getWidth());
    }

    @Test
    public void t7_searchWithTwoFields() {
        List menu = (List) current();
        Form form = (Form) select(2);
        assertEquals("Поиск по имени", form.getTitle());
        assertEquals(2, form.size());
        ((TextField) form.get(0)).setString("на");
        ((TextField) form.get(1)).setString("греч");
        // Анна, Наталья, Светлана and Татьяна match the name only
        assertEquals("Результат поиска:Екатерина", press("Найти").getTitle());
        assertEquals("Результат поиска:Елена", press("Ещё").getTitle());
        assertEquals("Результат поиска:Ирина", press("Ещё").getTitle());
        // After the last hit, Ещё shows a form whose only text is Не найдено.
        Form none = (Form) press("Ещё");
        assertEquals("Не найдено", ((StringItem) none.get(0)).getText());
        // Поиск returns to the same form object, so typed texts survive for another Найти.
        assertSame(form, press("Поиск"));
        press("Найти");
        assertSame(menu, press("Меню"));
    }

    @Test
    public void t8_emptySearchFieldMatchesEveryEntry() {
        select(3);
        assertEquals("Результат поиска:Александр", press("Найти").getTitle());
        int found = 1;
        // Counts hits by pressing Ещё until a result lacks it; the cap of 100 stops a runaway
        // loop.
        while (found < 100 && find(press("Ещё"), "Ещё") != null) {
            found++;
        }
        // 24 matches the total shown in the card titles, so an empty field excludes nothing.
        assertEquals(24, found);
    }

    @Test
    public void t9_bookEdgeFlags() {
        // Its second argument matches the eight names a page seen in t2; with 12 entries that
        // gives pages of 8 and 4, and the assertions pin the flags at entries 0 and 7 of page 1
        // and at the step into page 2.
        Book book = Library.instance.openBook(6, 8);
        assertEquals(12, book.total);
        assertEquals(1 | 4 | 0x10, book.getEdgeFlags());
        book.setEntry(7);
        assertEquals(2 | 0x10, book.getEdgeFlags());
        book.nextEntry();
        assertEquals(1 | 0x20, book.getEdgeFlags());
        book.setEntry(3);
        assertEquals(2 | 8 | 0x20, book.getEdgeFlags());
    }

    /** The names and meanings of chapter Все имена's pages 1, 2, 3 and 2 again, as the book reads them. */
    static String pages(Object book) throws Exception {
        // Everything goes through reflection so the same code reads a Book from either class
        // loader.
        Method text = book.getClass().getMethod("getAllText", int.class);
        book.getClass().getMethod("open", int.class, int.class).invoke(book, 5, 8);
        String seen = "";
        // null reads the opening page; then next, next, previous, so the last read revisits page 2
        // after moving away.
        for (String move : new String[] {null, "nextPage", "nextPage", "previousPage"}) {
            if (move != null) book.getClass().getMethod(move).invoke(book);
            seen += Arrays.toString((String[]) text.invoke(book, 0)) + Arrays.toString((String[]) text.invoke(book, 3));
        }
        return seen;
    }

    @Test
    public void t9_bookReadsWholeRecordsFromAStreamThatGivesOneByteACall() throws Exception {
        // a phone's resource stream may read and skip fewer bytes than asked; this one gives one a call
        URL classes = Book.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent makes Book and its helpers load afresh from the same classes location, so
        // their resource reads go through getResourceAsStream below.
        URLClassLoader trickle = new URLClassLoader(new URL[] {classes}, null) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // javax classes go to the emulator's loader so Image and the other UI types stay
                // the same classes the rest of the test uses.
                return name.startsWith("javax.") ? Image.class.getClassLoader().loadClass(name) : super.loadClass(name, resolve);
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // A request for zero bytes still asks for zero; any other request gets at
                        // most one byte.
                        return super.read(b, off, Math.min(len, 1));
                    }

                    public long skip(long n) throws IOException {
                        return super.skip(Math.min(n, 1));
                    }
                };
            }
        };
        // Both books get the navigator's item types, so they parse records the same way.
        int[] kinds = BookletNavigator.instance.itemTypes;
        Object book = trickle.loadClass("Book").getConstructor(int.class, int[].class).newInstance(kinds.length, kinds);
        // Equal text proves Book keeps reading and skipping until whole records are in, not
        // trusting one call.
        assertEquals(pages(new Book(kinds.length, kinds)), pages(book));
    }

    @Test
    public void z_exitEndsTheMidlet() {
        Booklet midlet = (Booklet) Booklet.midlet;
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        // z_ sorts after every t test, so exiting here leaves the others a running MIDlet.
        BookletNavigator.instance.commandAction(command("Выход"), current());
        // The MIDlet context is gone once the MIDlet has been destroyed.
        assertNull("the MIDlet still runs", MIDletBridge.getMIDletContext(midlet));
    }

}
