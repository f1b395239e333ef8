/*
 * Stand-in for the display and drawer hardware (a 2 x 20 customer display with a cash
 * drawer). It is not the device: it sits on the far end of a socat pty pair, reads the
 * bytes the services write (see PROJECT.md, "Bytes on the wire"), keeps the two rows and
 * prints them after each change, and answers the drawer status request. It never answers
 * the genuine-device check.
 *
 * usage: java stubs/PosDevice.java <pty> [ms after which an opened drawer closes]
 * Press Enter at its console to close the drawer.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class PosDevice {
    static final int ROWS = 2, COLUMNS = 20;

    final String[][] cells = new String[ROWS][COLUMNS];
    final OutputStream out;
    final long closeAfter;
    int row, column, codeTable, brightness = 4, blinkRate;
    boolean display = true, changed, drawerOpen;

    PosDevice(OutputStream out, long closeAfter) {
        this.out = out;
        this.closeAfter = closeAfter;
        clear();
    }

    public static void main(String[] args) throws IOException {
        long closeAfter = args.length > 1 ? Long.parseLong(args[1]) : 0;
        try (InputStream in = new FileInputStream(args[0]);
             OutputStream out = new FileOutputStream(args[0])) {
            PosDevice device = new PosDevice(out, closeAfter);
            Thread console = new Thread(() -> {
                try {
                    while (System.in.read() >= 0)
                        device.closeDrawer("Enter pressed");
                } catch (IOException e) {
                    // no console: the drawer closes by time only
                }
            });
            console.setDaemon(true);
            console.start();
            System.out.println("PosDevice: listening on " + args[0]);
            device.show();
            device.run(in);
        }
    }

    /** Reads commands until the pty closes. */
    void run(InputStream in) throws IOException {
        while (true) {
            int b;
            try {
                b = in.read();
            } catch (IOException e) {
                b = -1; // the pty pair is gone
            }
            if (b < 0) {
                System.out.println("PosDevice: port closed");
                return;
            }
            synchronized (this) {
                command(b, in);
                if (changed && in.available() == 0)
                    show();
            }
        }
    }

    void command(int b, InputStream in) throws IOException {
        if (b == 0x1B) {
            int c = in.read();
            if (c == 0x3D) display = in.read() == 2;
            else if (c == 0x40 && display) clear();
            else if (c == 0x74 && display) codeTable = setting("code table", codeTable, in.read());
            else if (c == 0x52 && display) in.read();
            else if (c == 0x70) openDrawer(in.read(), in.read(), in.read());
        } else if (b == 0x1F && display) {
            int c = in.read();
            if (c == 0x43) {
                int n = in.read();
                if (n > 0) brightness = setting("brightness", brightness, n);
            } else if (c == 0x45) blinkRate = setting("blink rate", blinkRate, in.read());
            else if (c == 0x24) {
                column = Math.max(0, in.read() - 1) % COLUMNS;
                row = Math.max(0, in.read() - 1) % ROWS;
            }
        } else if (b == 0x10) {
            if (in.read() == 0x04 && in.read() == 0x01) {
                out.write(drawerOpen ? 0x12 : 0x16);
                out.flush();
            }
        } else if (b == 0x02) {
            if (in.read() == 0x07 && in.read() == 0x12) {
                for (int i = 0; i < 16; i++)
                    in.read();
                System.out.println("PosDevice: genuine-device check challenge received, not answered");
            }
        } else if (b == 0x0C && display) {
            clear();
        } else if (b >= 0x20 && display) {
            put(b);
        }
    }

    void clear() {
        for (String[] r : cells)
            java.util.Arrays.fill(r, " ");
        row = 0;
        column = 0;
        changed = true;
    }

    void put(int b) {
        String glyph;
        if (b < 0x80) glyph = String.valueOf((char) b);
        else if (codeTable == 0x00) glyph = new String(new byte[] {(byte) b}, Charset.forName("cp437"));
        else if (codeTable == 0x0F) glyph = new String(new byte[] {(byte) b}, Charset.forName("cp866"));
        else glyph = String.format("<%02X>", b);
        cells[row][column] = glyph;
        if (++column >= COLUMNS) {
            column = 0;
            row = (row + 1) % ROWS;
        }
        changed = true;
    }

    /** Prints a setting when it changes. */
    int setting(String name, int old, int value) {
        if (value != old)
            System.out.printf("PosDevice: %s %d%n", name, value);
        return value;
    }

    void show() {
        changed = false;
        StringBuilder sb = new StringBuilder("+" + "-".repeat(COLUMNS) + "+\n");
        for (String[] r : cells)
            sb.append('|').append(String.join("", r)).append("|\n");
        System.out.print(sb.append("+").append("-".repeat(COLUMNS)).append("+\n"));
        System.out.flush();
    }

    void openDrawer(int pin, int on, int off) {
        drawerOpen = true;
        System.out.printf("PosDevice: drawer OPEN (pin %d, pulse on %d ms, off %d ms)%n",
                pin == 0 ? 2 : 5, on * 2, off * 2);
        if (closeAfter > 0) {
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(closeAfter);
                } catch (InterruptedException e) {
                    return;
                }
                closeDrawer("after " + closeAfter + " ms");
            });
            t.setDaemon(true);
            t.start();
        }
    }

    synchronized void closeDrawer(String why) {
        if (!drawerOpen)
            return;
        drawerOpen = false;
        System.out.println("PosDevice: drawer CLOSED (" + why + ")");
    }
}
