// Stand-in for the host platform (kd.bos): a logger writing to stderr; "{}" marks take the arguments in turn.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(Object msg) {
        error("{}", msg);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
        for (Object a : args) {
            if (a instanceof Throwable) {
                ((Throwable) a).printStackTrace();
            }
        }
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        int i = 0;
        int at = 0;
        String text = String.valueOf(msg);
        for (int k = text.indexOf("{}"); k >= 0 && i < args.length; k = text.indexOf("{}", at)) {
            sb.append(text, at, k).append(args[i++]);
            at = k + 2;
        }
        sb.append(text.substring(at));
        for (; i < args.length; i++) {
            if (!(args[i] instanceof Throwable)) {
                sb.append(' ').append(args[i]);
            }
        }
        System.err.println(sb);
    }
}
