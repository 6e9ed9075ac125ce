/*
 * Drives the search widget, the scope menu, the preference page and the engine page in the running
 * workbench by finding controls in the widget tree and sending them SWT events directly. Tests run
 * in @Order sequence and depend on it. Test 1 waits for the scope sets later tests use, test 5
 * hides the widget and opens secondWindow, and test 6 shows the widget again and closes that
 * window. A press that opens a modal dialog does not return until the dialog closes, so answer is
 * always set up before such a press. Edits on the engine page are checked through
 * SyndicationPreferences, not through the widgets.
 */
package com.ibm.ut.widget.search.tests;

import static com.ibm.ut.widget.search.tests.SearchSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ut.help.common.MessageLibrary;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.widget.search.HelpSearchControl;
import com.ibm.ut.widget.search.ScopeMenuControl;
import com.ibm.ut.widget.search.engine.SearchEngineManager;
import com.ibm.ut.widget.search.engine.SearchEngineParser;
import com.ibm.ut.widget.search.engine.syndication.SyndicationPreferences;
import com.ibm.ut.widget.search.engine.syndication.ui.SyndicationEnginePage;
import com.ibm.ut.widget.search.engine.syndication.ui.SyndicationUIDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.help.ui.internal.Messages;
import org.eclipse.help.ui.internal.views.ScopePreferenceDialog;
import org.eclipse.help.ui.internal.views.ScopePreferenceManager;
import org.eclipse.help.ui.internal.views.ScopeSet;
import org.eclipse.help.ui.internal.views.ScopeSetDialog;
import org.eclipse.help.ui.internal.views.ScopeSetManager;
import org.eclipse.help.ui.internal.views.ScopeState;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The toolbar widget, the scope sets, the preference page and the engine page in the running workbench. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SearchUITest {
    static final String PLUGIN = "com.ibm.ut.widget.search";
    /**
     * Opened in test 5 and closed in test 6; it is static so the later test can reach it.
     */
    static IWorkbenchWindow secondWindow;

    @BeforeAll
    static void server() throws Exception {
        start();
    }

    @Test
    @Order(1)
    public void contributedScopesBecomeScopeSetsAtStart() {
        ScopeSetManager m = ScopeState.getInstance().getScopeSetManager();
        // The sets may not exist yet when the tests begin, so events are pumped until the first
        // set appears.
        waitFor(() -> m.findSet("UT Product Scope") != null);
        assertNotNull(m.findSet("UT Other Scope"));
        assertEquals("UT Product Scope", m.getActiveSet().getName());
        // The product set switches off the help's local search engine, while the other set leaves
        // it on.
        assertFalse(m.getActiveSet().getEngineEnabled(SearchEngineManager.edm.findEngine("org.eclipse.help.ui.localSearch")));
        assertTrue(m.findSet("UT Other Scope").getEngineEnabled(SearchEngineManager.edm.findEngine("org.eclipse.help.ui.localSearch")));
    }

    @Test
    @Order(2)
    public void toolbarBoxSearchesHelp() {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // the help system searches in the window only when it is the active shell, as after a click in it
        shell.forceActive();
        // forceActive can take effect later, hence the wait.
        waitFor(() -> shell.getDisplay().getActiveShell() == shell);
        Text box = find(shell, Text.class, t -> t.getText().startsWith(com.ibm.ut.widget.search.Messages.getString("SearchHelp")));
        // The hint text has its own colour. Focus clears the text and changes the colour, and
        // losing focus with an empty box restores both.
        Color grey = box.getForeground();
        box.notifyListeners(SWT.FocusIn, new Event());
        assertEquals("", box.getText());
        assertNotEquals(grey, box.getForeground());
        box.notifyListeners(SWT.FocusOut, new Event());
        assertTrue(box.getText().startsWith(com.ibm.ut.widget.search.Messages.getString("SearchHelp")));
        assertEquals(grey, box.getForeground());

        box.notifyListeners(SWT.FocusIn, new Event());
        box.setText("workbench");
        // DefaultSelection is the event Enter sends in a Text, which starts the help search.
        box.notifyListeners(SWT.DefaultSelection, new Event());
        // the help view's search expression field
        waitFor(() -> find(shell, CCombo.class, c -> c.getText().equals("workbench")) != null
                || find(shell, Combo.class, c -> c.getText().equals("workbench")) != null);
        // The search has opened the help view in the active page.
        assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("org.eclipse.help.ui.HelpView"));
    }

    @Test
    @Order(3)
    public void feedsAddedTestedEditedDisabledMovedAndRemovedAreKept() {
        // Starts with no stored feeds, so the stored strings below list only what this test adds.
        SyndicationPreferences.clearFeeds(TEST_ENGINE);
        PreferenceDialog dialog = openEnginePage(TEST_ENGINE);
        SyndicationEnginePage page = (SyndicationEnginePage) dialog.getSelectedPage();
        Composite c = (Composite) page.getControl();
        Table table = page.getTable().getTable();
        String atom = base + "/atom?q=${query}", rss = base + "/rss?q=${query}", json = base + "/json?q=${query}";

        // Queued before the press, because the press blocks until the dialog is closed; the poller
        // then fills the name and URL fields and presses OK.
        answer(SyndicationUIDialog.class, s -> fill(s, "Atom", atom));
        press(c, Messages.HelpContentBlock_addICTitle);
        answer(SyndicationUIDialog.class, s -> fill(s, "RSS", rss));
        press(c, Messages.HelpContentBlock_addICTitle);
        // Each added feed is appended and enabled.
        assertEquals("[Atom=" + atom + ",true, RSS=" + rss + ",true]", stored(TEST_ENGINE));

        List<String> status = new ArrayList<String>();
        select(table, 0);
        answer(SyndicationUIDialog.class, s -> {
            // Every label of the test dialog is collected before OK, so the status message can be
            // found among them.
            findAll(s, Label.class, l -> true).forEach(l -> status.add(l.getText()));
            press(s, IDialogConstants.OK_LABEL);
        });
        press(c, Messages.HelpContentBlock_testConnectionTitle);
        assertTrue(status.contains(Messages.TestConnectionDialog_12), status.toString());

        // Edit replaces the selected feed in place and keeps its position.
        select(table, 0);
        answer(SyndicationUIDialog.class, s -> fill(s, "JSON", json));
        press(c, Messages.HelpContentBlock_editICTitle);
        assertEquals("[JSON=" + json + ",true, RSS=" + rss + ",true]", stored(TEST_ENGINE));

        select(table, 0);
        // The button labelled by HelpContentBlock_3 clears the enabled flag of the selected row,
        // as the stored ,false shows.
        press(c, Messages.HelpContentBlock_3);
        assertEquals("[JSON=" + json + ",false, RSS=" + rss + ",true]", stored(TEST_ENGINE));

        select(table, 0);
        // Moving the first row down swaps it with the second.
        press(c, Messages.HelpContentBlock_downTitle);
        assertEquals("[RSS=" + rss + ",true, JSON=" + json + ",false]", stored(TEST_ENGINE));

        select(table, 1);
        // Removal asks for confirmation in a MessageDialog, which is answered Yes.
        answer(MessageDialog.class, s -> press(s, IDialogConstants.YES_LABEL));
        press(c, Messages.HelpContentBlock_removeICTitle);
        assertEquals("[RSS=" + rss + ",true]", stored(TEST_ENGINE));
        dialog.close();
    }

    @Test
    @Order(4)
    public void publicEngineOverrideIsStoredAndUsedByTheNextSearch() throws Exception {
        // The override is stored under the active set's name followed by the engine id without its
        // trailing .1. It is cleared first so the page starts from the listed values.
        String key = ScopeState.getInstance().getScopeSetManager().getActiveSet().getName() + "/com.ibm.ut.widget.search.Product_Docs";
        SyndicationPreferences.clearFeeds(key);
        PreferenceDialog dialog = openEnginePage(PUBLIC_ENGINE);
        Composite c = (Composite) ((SyndicationEnginePage) dialog.getSelectedPage()).getControl();
        // The page shows the listed feed URL and the search terms Product.
        Text url = find(c, Text.class, t -> t.getText().equals(base + "/rss?q=${query}"));
        Text terms = find(c, Text.class, t -> t.getText().equals("Product"));
        Button edit = find(c, Button.class, b -> b.getText().equals(MessageLibrary.getString("Edit")));
        // setSelection sends no event, so Selection is sent by hand to let the page react to the
        // ticked box.
        edit.setSelection(true);
        edit.notifyListeners(SWT.Selection, new Event());
        url.setText(base + "/atom?q=${query}");
        terms.setText("Custom");
        // OK stores the override as one enabled feed named after the engine.
        press(dialog.getShell(), IDialogConstants.OK_ID);
        assertEquals("[Product Docs=" + base + "/atom?q=${query},true]", stored(key));
        // The next search uses the stored Atom feed and the new terms with no restart.
        assertEquals("Atom hit for Custom hello (2024-01-02)", search(PUBLIC_ENGINE, "hello").get(0).getLabel());

        dialog = openEnginePage(PUBLIC_ENGINE);
        c = (Composite) ((SyndicationEnginePage) dialog.getSelectedPage()).getControl();
        edit = find(c, Button.class, b -> b.getText().equals(MessageLibrary.getString("Edit")));
        // The box is still ticked because an override is stored.
        assertTrue(edit.getSelection());
        edit.setSelection(false);
        edit.notifyListeners(SWT.Selection, new Event());
        // Unticking brings back the listed terms. OK then stores an empty list, and the search
        // falls back to the listed RSS feed.
        assertNotNull(find(c, Text.class, t -> t.getText().equals("Product")));
        press(dialog.getShell(), IDialogConstants.OK_ID);
        assertEquals("[]", stored(key));
        assertEquals("RSS hit for Product hello", search(PUBLIC_ENGINE, "hello").get(0).getLabel());
    }

    @Test
    @Order(5)
    public void scopeMenuListsAndPicksSetsOpensDialogAndCloses() throws Exception {
        ScopeSetManager m = ScopeState.getInstance().getScopeSetManager();
        // readAndDispatch returns false once the queue is empty, which ends the loop.
        while (Display.getCurrent().readAndDispatch()) {
            // the menu is rebuilt by runnables queued when the scope sets were added
        }
        // Reads the private menu and toolbar of the single ScopeMenuControl by reflection.
        Menu menu = (Menu) field(ScopeMenuControl.getInstance(), ScopeMenuControl.class, "menu");
        ToolBar toolbar = (ToolBar) field(ScopeMenuControl.getInstance(), ScopeMenuControl.class, "toolbar");
        // instance is a static field, hence null as the object.
        Text box = (Text) field(field(null, HelpSearchControl.class, "instance"), HelpSearchControl.class, "text");
        // Picking a set in the menu makes it the active set.
        item(menu, "UT Other Scope").notifyListeners(SWT.Selection, new Event());
        assertEquals("UT Other Scope", m.getActiveSet().getName());
        item(menu, "UT Product Scope").notifyListeners(SWT.Selection, new Event());
        assertEquals("UT Product Scope", m.getActiveSet().getName());

        List<String> titles = new ArrayList<String>();
        answer(ScopeSetDialog.class, s -> {
            titles.add(s.getText());
            press(s, IDialogConstants.CANCEL_ID);
        });
        Event click = new Event();
        // detail NONE marks a press on the item itself rather than on its drop-down arrow, and
        // that press opens the scope set dialog.
        click.detail = SWT.NONE;
        toolbar.getItem(0).notifyListeners(SWT.Selection, click);
        // The dialog's title shows which window opened.
        assertEquals(List.of(com.ibm.ut.widget.search.Messages.getString("SelectScope")), titles);

        // Close in the menu stores visible=false and hides both the toolbar and the search box.
        item(menu, MessageLibrary.getString("Close")).notifyListeners(SWT.Selection, new Event());
        assertEquals("false", Preferences.get(PLUGIN, "visible"));
        assertFalse(toolbar.getParent().getVisible());
        assertFalse(box.getVisible());

        // a new window builds the toolbar as the next start does
        secondWindow = PlatformUI.getWorkbench().openWorkbenchWindow(null);
        // ScopeMenuControl now holds the new window's toolbar, and that toolbar is built hidden
        // because visible is false.
        ToolBar toolbar2 = (ToolBar) field(ScopeMenuControl.getInstance(), ScopeMenuControl.class, "toolbar");
        assertNotSame(toolbar, toolbar2);
        assertFalse(toolbar2.getParent().getVisible());
    }

    @Test
    @Order(6)
    public void preferencePageShowsTheWidgetAgain() throws Exception {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(secondWindow.getShell(), PLUGIN + ".SearchPreferencePage", null, null);
        // Non-blocking, so the test can work the dialog after open returns.
        dialog.setBlockOnOpen(false);
        dialog.open();
        Button show = find(dialog.getShell(), Button.class,
                b -> b.getText().equals(com.ibm.ut.widget.search.Messages.getString("ShowWidget")));
        // The checkbox reflects visible=false from the previous test.
        assertFalse(show.getSelection());
        show.setSelection(true);
        press(dialog.getShell(), IDialogConstants.OK_ID);
        assertEquals("true", Preferences.get(PLUGIN, "visible"));
        // OK both stores visible=true and shows the toolbar again in the open window.
        assertTrue(((ToolBar) field(ScopeMenuControl.getInstance(), ScopeMenuControl.class, "toolbar")).getParent().getVisible());
        secondWindow.close();
    }

    @Test
    @Order(7)
    public void helpSearchControlMadeWithAnIdIsTheOneShownOrHidden() {
        Shell shell = new Shell(Display.getCurrent());
        // Builds a widget with an id into a bare shell; its Text is the shell's first child.
        new HelpSearchControl("test").fill(shell);
        Text text = (Text) shell.getChildren()[0];
        // The static call hides this newly made control, so it became the instance.
        HelpSearchControl.setInstanceVisible(false);
        assertFalse(text.getVisible());
        shell.dispose();
    }

    @Test
    @Order(8)
    public void publicEnginePageShownOfflineIsSavedByOk() {
        // Reads the engine list while the server still answers, before listDown turns it into a
        // 404.
        SearchEngineParser.getEngines();
        listDown = true;
        try {
            PreferenceDialog dialog = openEnginePage(PUBLIC_ENGINE);
            SyndicationEnginePage page = (SyndicationEnginePage) dialog.getSelectedPage();
            // The page opens anyway and shows the unavailable message.
            assertNotNull(find((Composite) page.getControl(), Label.class,
                    l -> l.getText().equals(com.ibm.ut.widget.search.Messages.getString("SearchEnginesFeedUnavailable"))));
            // performOk still succeeds while the list cannot be reached.
            assertTrue(page.performOk());
            dialog.close();
        } finally {
            listDown = false;
        }
    }

    private static PreferenceDialog openEnginePage(String engineId) {
        // as the scope dialog's Edit button opens the engines of a scope set
        ScopeSet set = ScopeState.getInstance().getScopeSetManager().getActiveSet();
        // Built as the scope dialog builds it: a preference manager for the set's engines,
        // editable only if the set is.
        ScopePreferenceDialog dialog = new ScopePreferenceDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                new ScopePreferenceManager(SearchEngineManager.edm, set), SearchEngineManager.edm, set.isEditable());
        dialog.setPreferenceStore(set.getPreferenceStore());
        // Preselects the engine's page by its node id.
        dialog.setSelectedNode(engineId);
        dialog.setBlockOnOpen(false);
        // a page that fails to open shows an error dialog: close it so the test fails instead of waiting
        boolean[] opened = answer(MessageDialog.class, s -> {});
        // open returns at once because blocking is off.
        dialog.open();
        // Stops the error-dialog watcher, so it cannot close a MessageDialog that a later answer
        // is waiting for, such as the remove confirmation.
        opened[0] = true;
        return dialog;
    }

    private static String stored(String engineId) {
        // Read from storage, not from the page, so it checks what was saved.
        return SyndicationPreferences.getFeeds(engineId).toString();
    }

    private static void fill(Shell shell, String name, String url) {
        // The feed dialog's name field comes before its URL field in tree order.
        List<Text> texts = findAll(shell, Text.class, t -> true);
        texts.get(0).setText(name);
        texts.get(1).setText(url);
        press(shell, IDialogConstants.OK_LABEL);
    }

    private static void select(Table table, int row) {
        table.setSelection(row);
        // setSelection sends no event, so one is sent for the page to update its buttons.
        table.notifyListeners(SWT.Selection, new Event());
    }

    private static MenuItem item(Menu menu, String text) {
        for (MenuItem item : menu.getItems()) {
            if (item.getText().equals(text)) return item;
        }
        throw new AssertionError("no menu item " + text + " in " + java.util.Arrays.toString(menu.getItems()));
    }

    private static Object field(Object o, Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared by that class itself, so the declaring class
        // must be passed.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Presses the button with this label (String) or dialog button id (Integer). */
    private static void press(Composite root, Object labelOrId) {
        // A String matches the button text and an Integer matches the id that JFace dialogs store
        // as button data. find returns null when nothing matches, so a missing button fails with a
        // NullPointerException.
        find(root, Button.class, b -> b.getText().equals(labelOrId) || labelOrId.equals(b.getData())).notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Acts on the next shown shell of a window of this type (a modal dialog a button is about to open), then
     * closes it; setting the returned flag stops the waiting.
     */
    private static boolean[] answer(Class<?> window, Consumer<Shell> action) {
        Display display = Display.getCurrent();
        boolean[] stop = new boolean[1];
        Runnable[] poll = new Runnable[1];
        // Polls every 100 ms through timerExec, which also runs inside a modal dialog's event
        // loop. The Runnable is held in an array so the lambda can reschedule itself.
        poll[0] = () -> {
            if (stop[0]) return;
            for (Shell s : display.getShells()) {
                // A JFace dialog stores its Window as the shell's data, which tells the wanted
                // dialog apart from other shells.
                if (s.isVisible() && window.isInstance(s.getData())) {
                    try {
                        action.accept(s);
                    } finally {
                        // The dialog is closed even if the action throws or leaves it open; an
                        // action that pressed OK has already disposed it.
                        if (!s.isDisposed()) ((Window) s.getData()).close();
                    }
                    // Handles one dialog only and then stops polling; a later dialog needs its own
                    // answer.
                    return;
                }
            }
            display.timerExec(100, poll[0]);
        };
        display.timerExec(100, poll[0]);
        return stop;
    }

    private static void waitFor(BooleanSupplier condition) {
        Display display = Display.getCurrent();
        // Gives up after 20 seconds with a failed assertion.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // Sleeps only when no event was pending, so queued work runs without delay.
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private static <T extends Control> T find(Composite root, Class<T> type, Predicate<T> test) {
        List<T> all = findAll(root, type, test);
        // Returns the first match in tree order, or null when nothing matches.
        return all.isEmpty() ? null : all.get(0);
    }

    private static <T extends Control> List<T> findAll(Composite root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<T>();
        for (Control child : root.getChildren()) {
            if (type.isInstance(child) && test.test(type.cast(child))) found.add(type.cast(child));
            // Depth-first: a child is checked before its descendants, and those come before the
            // next child.
            if (child instanceof Composite) found.addAll(findAll((Composite) child, type, test));
        }
        return found;
    }
}
