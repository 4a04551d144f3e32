/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject: the page script of the
 * applet's window. Each call prints the script it would run; the page defines no functions, so
 * every call answers null.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    private final String m_name;

    private JSObject(String name) {
        m_name = name;
    }

    public static JSObject getWindow(Applet applet) throws JSException {
        return new JSObject("window");
    }

    public Object eval(String script) throws JSException {
        System.out.println("page script: eval " + script);
        return null;
    }

    public Object call(String function, Object[] args) throws JSException {
        System.out.println("page script: call " + m_name + "." + function
                + (args == null ? "()" : Arrays.asList(args).toString()));
        return null;
    }
}
