package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Remplacement (stub) du pont JavaScript du Java Plug-in : la fenêtre de la
 * page. Son membre "document" a pour "cookie" la propriété système
 * document.cookie (vide si absente) et pour "location" un objet ; les
 * fonctions de la page appelées par call sont affichées sur System.out.
 */
public class JSObject {

    private final Map<String, Object> members = new HashMap<String, Object>();

    public static JSObject getWindow(Applet applet) {
        JSObject document = new JSObject();
        document.members.put("cookie", System.getProperty("document.cookie", ""));
        document.members.put("location", new JSObject());
        JSObject window = new JSObject();
        window.members.put("document", document);
        return window;
    }

    public Object getMember(String name) {
        return members.get(name);
    }

    public Object call(String methodName, Object[] args) {
        String liste = args == null ? "" : Arrays.stream(args)
                .map(String::valueOf).collect(Collectors.joining(", "));
        System.out.println("JavaScript : " + methodName + "(" + liste + ")");
        return null;
    }
}
