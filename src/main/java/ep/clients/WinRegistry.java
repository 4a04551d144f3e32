/*
 * Runs Windows' reg command to query, add and delete registry values and keys. Each public method
 * builds the full key path with keyName and passes its arguments to reg, which starts the process,
 * reads its merged output and checks its exit code. Queries pass failIfError false, so an absent
 * key or value gives null. Writes and deletes pass true, so a nonzero exit raises
 * IllegalArgumentException carrying reg's own output. The read methods then pick the wanted lines
 * out of reg's printed listing.
 */
package ep.clients;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the Windows registry through Windows' own reg command.
 * hkey: HKEY_LOCAL_MACHINE or HKEY_CURRENT_USER; wow64: 0 for the default view,
 * KEY_WOW64_64KEY or KEY_WOW64_32KEY. A failure is an IllegalArgumentException.
 */
public class WinRegistry {

    /**
     * These root and view codes are only compared for equality in keyName and reg; their numbers
     * never reach the command line.
     */
    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;
    public static final int KEY_WOW64_64KEY = 0x0100;
    public static final int KEY_WOW64_32KEY = 0x0200;

    private static final String REG_SZ = "REG_SZ";

    /**
     * Returns the trimmed text after REG_SZ on the line whose part before REG_SZ, trimmed, equals
     * valueName. For example, "    Version    REG_SZ    7.4.0" gives "7.4.0" for valueName
     * "Version"; a value of another type gives null.
     */
    public static String readString(int hkey, String key, String valueName, int wow64) {
        String[] answer = reg(false, wow64, "query", keyName(hkey, key), "/v", valueName);
        if (answer == null)
            return null;
        for (String line : answer) {
            int pos = line.indexOf(REG_SZ);
            if (pos > 0 && line.substring(0, pos).trim().equals(valueName))
                return line.substring(pos + REG_SZ.length()).trim();
        }
        return null;
    }

    /** @return the names of the sub keys, null where the key is absent */
    public static List<String> readStringSubKeys(int hkey, String key, int wow64) {
        String fullKey = keyName(hkey, key);
        String[] answer = reg(false, wow64, "query", fullKey);
        if (answer == null)
            return null;
        List<String> subKeys = new ArrayList<String>();
        for (String line : answer) {
            // Only lines that start with the full path plus a backslash are sub keys, so the key's
            // own header line and its value lines are skipped. For example,
            // "HKEY_CURRENT_USER\A\B" gives "B" for the key "A".
            if (line.startsWith(fullKey + "\\"))
                subKeys.add(line.substring(fullKey.length() + 1).trim());
        }
        return subKeys;
    }

    public static void writeStringValue(int hkey, String key, String valueName, String value, int wow64) {
        // The /f switch makes reg overwrite an existing value without asking.
        reg(true, wow64, "add", keyName(hkey, key), "/v", valueName, "/t", REG_SZ, "/d", value, "/f");
    }

    public static void deleteValue(int hkey, String key, String value, int wow64) {
        reg(true, wow64, "delete", keyName(hkey, key), "/v", value, "/f");
    }

    /**
     * Passing 0 means keys are always created and deleted in the default view.
     */
    public static void createKey(int hkey, String key) {
        reg(true, 0, "add", keyName(hkey, key), "/f");
    }

    public static void deleteKey(int hkey, String key) {
        reg(true, 0, "delete", keyName(hkey, key), "/f");
    }

    private static String keyName(int hkey, String key) {
        if (hkey == HKEY_LOCAL_MACHINE)
            return "HKEY_LOCAL_MACHINE\\" + key;
        if (hkey == HKEY_CURRENT_USER)
            return "HKEY_CURRENT_USER\\" + key;
        throw new IllegalArgumentException("hkey=" + hkey);
    }

    /**
     * Runs reg with the given arguments in the given view.
     * @return the lines it printed, null when it failed and failIfError is false
     */
    private static String[] reg(boolean failIfError, int wow64, String... args) {
        List<String> command = new ArrayList<String>();
        command.add("reg");
        command.addAll(Arrays.asList(args));
        // A wow64 other than these two flags adds no switch, so reg uses its default view.
        if (wow64 == KEY_WOW64_64KEY)
            command.add("/reg:64");
        else if (wow64 == KEY_WOW64_32KEY)
            command.add("/reg:32");
        try {
            // Merging stderr into stdout lets one read drain both streams and puts reg's error
            // text into the exception message.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // With its input closed, any read reg makes hits end of file instead of waiting.
            process.getOutputStream().close();
            // The output is read to the end before waitFor, because waiting first could stall once
            // the output pipe fills.
            ByteArrayOutputStream out = Helper.readAll(process.getInputStream());
            if (process.waitFor() == 0)
                return out.toString().split("\r?\n");
            if (failIfError)
                throw new IllegalArgumentException("reg " + args[0] + " " + args[1] + ": " + out.toString().trim());
            return null;
        } catch (IllegalArgumentException e) {
            // Rethrown as is, so the failure built above is not wrapped a second time by the catch
            // below.
            throw e;
        } catch (Exception e) {
            // Start, read and wait failures, including interruption, all become
            // IllegalArgumentException; args[0] and args[1] are the reg command and the key path.
            throw new IllegalArgumentException("reg " + args[0] + " " + args[1] + ": " + e);
        }
    }
}
