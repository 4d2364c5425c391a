package de.lanrito.huelle;

/** The rules a file name from the page must meet before an export is written under it. */
final class ExportRules {
    private ExportRules() {}

    /** A plain file name: not empty, no path parts and no control characters. */
    static boolean validName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) return false;
        for (char c : name.toCharArray()) if (c == '/' || c == '\\' || c < 0x20 || c == 0x7f) return false;
        return true;
    }
}
