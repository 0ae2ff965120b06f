package com.gk.pilliards;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator's headless host runs the MIDlet as it
 * runs it from the jar, and the tests press its buttons and read its screen.
 */
class Phone {

  /** Starts the MIDlet in a new host, on the host's own phone unless told otherwise, with a new record store in memory. */
  static PilliardMIDlet start(String... device) {
    // --usesystemclassloader makes the host load the MIDlet with the tests' own class loader.
    // Otherwise the cast below and field() would see a different PilliardMIDlet class and fail.
    // --rms memory gives each start an empty record store.
    List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
        "--propertiesjad", System.getProperty("midlet.manifest"), "--device", DeviceImpl.DEFAULT_LOCATION));
    // Device options go before the MIDlet's class name, for example --resizableDevice 90 60.
    args.addAll(Arrays.asList(device));
    args.add(PilliardMIDlet.class.getName());
    Headless.main(args.toArray(new String[0]));
    return (PilliardMIDlet) MIDletBridge.getCurrentMIDlet();
  }

  /** Starts the MIDlet again in the same host, with the record store that the last one left. */
  static PilliardMIDlet restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return (PilliardMIDlet) MIDletBridge.getCurrentMIDlet();
  }

  /** Waits for the main menu to take its place, ready for keys. */
  static PilliardMIDlet atMenu(PilliardMIDlet midlet) {
    // State 0 is the menu at rest. Until then keys may be lost.
    await(() -> current() != null && current() == midlet.menu && (Integer) field(midlet.menu, "state") == 0);
    return midlet;
  }

  /** Picks a line of the main menu by moving down to it from Easy. */
  static void choose(PilliardMIDlet midlet, int line) {
    atMenu(midlet);
    for (int i = 1; i < line; i++) {
      press("DOWN");
    }
    press("SELECT");
  }

  /** The texts that the text screen shows, once it shows. */
  static String text(PilliardMIDlet midlet) {
    await(() -> current() == midlet.textView);
    StringBuffer text = new StringBuffer();
    // The array may be longer than the text. The first null ends it.
    for (int i = 0; i < midlet.textView.texts.length && midlet.textView.texts[i] != null; i++) {
      text.append(midlet.textView.texts[i]).append('\n');
    }
    return text.toString();
  }

  /** Presses and releases the button of that name: UP, DOWN, SELECT, SOFT1, SOFT2... */
  static void press(String name) {
    press(button(name));
  }

  /** Holds the button of that name down for that long, as a player's tap does. */
  static void hold(String name, long millis) throws InterruptedException {
    J2SEButton button = button(name);
    J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    // This presses at once, without the wait for settling that press does. The button stays down
    // in real time, so any key repeat runs meanwhile.
    keys.buttonPressed(button, '\0');
    Thread.sleep(millis);
    keys.buttonReleased(button, '\0');
  }

  private static J2SEButton button(String name) {
    for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
      J2SEButton button = (J2SEButton) e.nextElement();
      if (button.getName().equals(name)) {
        return button;
      }
    }
    // An unknown name fails the test, naming the button.
    throw new AssertionError("no button " + name);
  }

  /** Presses a button once the screen has settled, the host's queued events run, as a player's key comes. */
  private static void press(J2SEButton button) {
    AtomicBoolean settled = new AtomicBoolean();
    // callSerially runs after the events queued before it. Once it has run, earlier presses and
    // screen changes are done, and this key cannot reach the screen being left.
    display().callSerially(() -> settled.set(true));
    await(settled::get);
    J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    keys.buttonPressed(button, '\0');
    keys.buttonReleased(button, '\0');
  }

  /** Presses the soft key that shows the command of that label. */
  static void command(String label) {
    await(() -> {
      for (Enumeration<?> e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
        SoftButton button = (SoftButton) e.nextElement();
        // A soft button showing no command has a null command.
        if (button.getCommand() != null && button.getCommand().getLabel().equals(label)) {
          // The press happens inside the wait, which retries every 20 ms until a soft key shows
          // the label.
          press((J2SEButton) button);
          return true;
        }
      }
      return false;
    });
  }

  static Display display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
  }

  static Displayable current() {
    return display().getCurrent();
  }

  /** Waits up to ten seconds for the condition. */
  static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        // Naming the screen shown says where the run got stuck.
        throw new AssertionError("timed out on " + current());
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** A private member of the game's code, for what the screen shows only as pixels. */
  static Object field(Object owner, String name) {
    try {
      // Only fields declared on the owner's own class are found. One declared on a superclass
      // fails as an AssertionError.
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Paints the current canvas and gives the strings drawn on it, one a line. */
  static String screen() {
    return screen(current());
  }

  /** Paints that canvas, as a repaint still queued for it does. */
  static String screen(Displayable canvas) {
    final StringBuffer text = new StringBuffer();
    // Only drawString records anything. The other drawing calls that are overridden draw nothing.
    Graphics g = new Graphics() {
      public void drawString(String s, int x, int y, int anchor) {
        text.append(s).append('\n');
      }
      public void drawImage(Image image, int x, int y, int anchor) {
        // a missing image fails here as it does on the phone
        image.getWidth();
      }
      public void setColor(int rgb) {
      }
      public void setFont(Font font) {
      }
      public void setClip(int x, int y, int width, int height) {
      }
      public void fillRect(int x, int y, int width, int height) {
      }
      public void drawLine(int x1, int y1, int x2, int y2) {
      }
    };
    try {
      // paint must be declared on the canvas's own class to be found.
      Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
      paint.setAccessible(true);
      paint.invoke(canvas, g);
    } catch (InvocationTargetException e) {
      // Unwraps the error so that the exception thrown by paint itself shows.
      throw new AssertionError(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    return text.toString();
  }
}
