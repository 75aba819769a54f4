// Stand-in of the host platform, for running the plug-ins here.
package host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.threads.ThreadPools;

/**
 * The start: loads the data files named as arguments, then runs one command a line from standard
 * input and prints what each causes.
 */
public final class Console {
    private static String app = "cad";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        for (String file : args) {
            try (InputStream in = new FileInputStream(file)) {
                Store.load(in);
            }
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line.split("\\s+"));
            } catch (RuntimeException e) {
                FormView.drainOutput().forEach(System.out::println);
                System.out.println("! " + e);
            }
            ThreadPools.awaitAll();
            FormView.drainOutput().forEach(System.out::println);
        }
    }

    private static void run(String[] words) {
        String command = words[0];
        List<String> rest = Arrays.asList(words).subList(1, words.length);
        switch (command) {
            case "user":
                RequestContext.get().setUserId(Long.parseLong(rest.get(0)));
                return;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(rest.get(0)));
                return;
            case "app":
                app = rest.get(0);
                return;
            case "open":
                FormShowParameter form = new FormShowParameter();
                form.setFormId(rest.get(0));
                open(form, rest.subList(1, rest.size()));
                return;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setBillFormId(rest.get(0));
                open(list, rest.subList(1, rest.size()));
                return;
            case "dump":
                Store.dump(rest.get(0)).forEach(System.out::println);
                return;
            case "forms":
                FormView.openViews().forEach(v -> System.out.println(v.getPageId() + " " + v.getNumber()));
                return;
            default:
                break;
        }
        FormView view = FormView.current();
        if (view == null) {
            throw new IllegalStateException("no open form or list");
        }
        switch (command) {
            case "set":
                view.setValue(rest.get(0), value(rest.get(1)), rest.size() > 2 ? Integer.parseInt(rest.get(2)) : 0);
                break;
            case "addrow":
                System.out.println("row " + view.addRow(rest.get(0)));
                break;
            case "f7":
                List<DynamicObject> rows = view.f7(rest.get(0), rest.size() > 1 ? Integer.parseInt(rest.get(1)) : 0);
                System.out.println(rows == null ? "f7 cancelled" : "f7 offers " + rows.size() + ":");
                if (rows != null) {
                    rows.forEach(r -> System.out.println("  " + r));
                }
                break;
            case "click":
                view.click(rest.get(0));
                break;
            case "item":
                view.item(rest.get(0));
                break;
            case "op":
                view.invokeOperation(rest.get(0));
                break;
            case "return":
                List<Long> ids = new ArrayList<>();
                rest.forEach(id -> ids.add(Long.valueOf(id)));
                view.returnAndClose(ids);
                break;
            case "close":
                view.close();
                break;
            case "show":
                System.out.print(view.show());
                view.getNotifications().forEach(n -> System.out.println("  notified " + n));
                break;
            default:
                listCommand((ListView) view, command, rest);
        }
    }

    private static void listCommand(ListView list, String command, List<String> rest) {
        switch (command) {
            case "select":
                list.select(rest.stream().map(Long::valueOf).toArray());
                break;
            case "node":
                list.node(rest.get(0));
                break;
            case "search":
                Map<String, String> values = new LinkedHashMap<>();
                rest.forEach(v -> values.put(v.split("=", 2)[0], v.contains("=") ? v.split("=", 2)[1] : ""));
                list.search(values);
                break;
            case "link":
                list.link(Long.valueOf(rest.get(0)));
                break;
            case "new":
                list.showBill(null);
                break;
            case "edit":
                list.showBill(Long.valueOf(rest.get(0)));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static void open(FormShowParameter parameter, List<String> args) {
        parameter.setAppId(app);
        for (String arg : args) {
            if (arg.contains("=")) {
                String[] kv = arg.split("=", 2);
                parameter.setCustomParam(kv[0], value(kv[1]));
            } else {
                parameter.setPkId(Long.valueOf(arg));
            }
        }
        FormView.show(parameter);
    }

    /** 5 is a Long, '5' a String, true and false Booleans, null null; anything else a String. */
    static Object value(String text) {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return "null".equals(text) ? null : text;
    }
}
