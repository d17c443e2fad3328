// Stand-in for the host platform (kd.bos): resource texts (the text given is the text shown).
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text itself, formatted with the args (%s, %1$s ...) and with {0}, {1}, ... replaced by them. */
    public static String loadKDString(String text, String key, String module, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String s = text.contains("%") ? String.format(text, args) : text;
        for (int i = 0; i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
