package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telvora.jabber.Peer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlet in MicroEmulator's headless runner as a user does: it reads the current
 * screen and presses the commands on it.
 */
public class Phone {
    static Mimmo midlet;
    static String user;

    static final File home;
    static {
        // the record stores live in files under this JVM's own home, kept from start to start
        try {
            home = Files.createTempDirectory("phone").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("user.home", home.getPath());
    }

    /**
     * Starts the MIDlet as the phone does, with what earlier starts stored; today it shows the
     * expired screen.
     */
    static Mimmo start() throws Exception {
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                                     "com.telvora.mimmo.Mimmo" });
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Mimmo
                                     && MIDletBridge.getCurrentMIDlet() != midlet); i++)
            Thread.sleep(50);
        midlet = (Mimmo) MIDletBridge.getCurrentMIDlet();
        waitFor("uMessenger has expired!");
        return midlet;
    }

    /**
     * Starts the MIDlet on a phone with nothing stored and goes on behind the expiry check.
     */
    static Mimmo startBehindCheck() throws Exception {
        Files.walk(home.toPath()).map(Path::toFile).sorted(Comparator.reverseOrder())
            .filter(file -> !file.equals(home)).forEach(File::delete);
        return nextStartBehindCheck();
    }

    /**
     * Starts the MIDlet again, with what the last start stored, behind the expiry check.
     */
    static Mimmo nextStartBehindCheck() throws Exception {
        start();
        midlet.buildScreens();
        Field introForm = Mimmo.class.getDeclaredField("introForm");
        introForm.setAccessible(true);
        display().setCurrent((Displayable) introForm.get(null));
        waitFor("uMessenger");
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Waits up to ten seconds for a screen with this title and returns it.
     */
    static Displayable waitFor(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable current = current();
            if (current != null && title.equals(current.getTitle())) return current;
            Thread.sleep(50);
        }
        fail("no screen \"" + title + "\", but \"" + current().getTitle() + "\": " + text(current()));
        return null;
    }

    /**
     * Waits up to ten seconds until the screen's text holds this string, or no longer does.
     */
    static void waitForText(Displayable screen, String part, boolean shown) throws Exception {
        for (int i = 0; i < 200 && (text(screen).indexOf(part) != -1) != shown; i++)
            Thread.sleep(50);
        if ((text(screen).indexOf(part) != -1) != shown)
            fail((shown ? "no \"" : "still \"") + part + "\" in " + text(screen));
    }

    /**
     * Presses the command with this label on the current screen.
     */
    static void press(String label) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current());
                return;
            }
        }
        fail("no command " + label + " on " + current().getTitle());
    }

    /**
     * Types into the text field with this label on the current form.
     */
    static void type(String label, String text) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        fail("no field " + label + " in " + text(form));
    }

    /**
     * Selects the first row of the current list that holds this text; open presses it too.
     */
    static void select(String part, boolean open) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).indexOf(part) != -1) {
                list.setSelectedIndex(i, true);
                if (open) display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no row " + part + " in " + text(list));
    }

    /**
     * Picks the choice with this text in a choice group of the current form.
     */
    static void choose(String choice) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (!(form.get(i) instanceof ChoiceGroup)) continue;
            ChoiceGroup group = (ChoiceGroup) form.get(i);
            for (int j = 0; j < group.size(); j++) {
                if (group.getString(j).equals(choice)) {
                    group.setSelectedIndex(j, true);
                    return;
                }
            }
        }
        fail("no choice " + choice + " in " + form.getTitle());
    }

    /**
     * @return what the screen shows: an alert's text, a form's strings, a list's rows
     */
    static String text(Displayable screen) {
        synchronized (screen) { // as the lists rebuild their rows
            return textOf(screen);
        }
    }

    private static String textOf(Displayable screen) {
        StringBuffer text = new StringBuffer();
        if (screen instanceof Alert) text.append(((Alert) screen).getString());
        if (screen instanceof Form) {
            Form form = (Form) screen;
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof StringItem)
                    text.append(((StringItem) form.get(i)).getText()).append('|');
                else if (form.get(i) instanceof TextField)
                    text.append(((TextField) form.get(i)).getString()).append('|');
                else if (form.get(i) instanceof ChoiceGroup) {
                    ChoiceGroup group = (ChoiceGroup) form.get(i);
                    text.append(group.getString(group.getSelectedIndex())).append('|');
                }
            }
        }
        if (screen instanceof List) {
            List list = (List) screen;
            for (int i = 0; i < list.size(); i++) text.append(list.getString(i)).append('|');
        }
        return text.toString();
    }

    /**
     * Starts a phone with nothing stored and logs in with a new account, user, password "pw".
     */
    static List loginNewAccount() throws Exception {
        user = Peer.newAccount("alice", "pw");
        startBehindCheck();
        return login(user, "pw");
    }

    /**
     * Logs in through the Login screen and waits for Contacts.
     */
    static List login(String user, String password) throws Exception {
        press("Login");
        Displayable form = waitFor("Login");
        type("Username *", user);
        type("Password *", password);
        type("Server", "localhost");
        press("Login");
        List contacts = (List) waitFor("Contacts");
        assertEquals("Connecting to localhost ...\n|Verifying Username and Password ...\n|",
                     text(form));
        return contacts;
    }
}
