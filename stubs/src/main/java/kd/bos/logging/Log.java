// Stand-in for the host platform: a logger over java.util.logging; "{}" takes the next argument,
// and a Throwable given last is logged with its stack trace.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void error(String message, Object... args) {
        int count = args.length;
        Throwable thrown = count > 0 && args[count - 1] instanceof Throwable ? (Throwable) args[--count] : null;
        StringBuilder text = new StringBuilder(message);
        for (int i = 0, at = text.indexOf("{}"); i < count && at >= 0; i++, at = text.indexOf("{}", at)) {
            String arg = String.valueOf(args[i]);
            text.replace(at, at + 2, arg);
            at += arg.length();
        }
        logger.log(Level.SEVERE, text.toString(), thrown);
    }
}
