// Stand-in for the PLM server's API: runs the commands that the programs send, on the in-memory
// database. Each $n of the command is replaced by the n-th argument as one word.
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class MQLCommand
{
    private String result = "";
    private String error = "";

    public boolean executeCommand(Context context, String command, String... args) throws MatrixException
    {
        List<String> words = new ArrayList<>();
        for (String word : command.trim().replaceAll(";$", "").split("\\s+")) {
            words.add(word.matches("\\$\\d+") ? args[Integer.parseInt(word.substring(1)) - 1] : word);
        }
        result = "";
        error = "";
        try {
            result = run(context, words);
            return true;
        } catch (MatrixException e) {
            error = e.getMessage();
            return false;
        }
    }

    public String getResult()
    {
        return result;
    }

    public String getError()
    {
        return error;
    }

    private static String run(Context context, List<String> w) throws MatrixException
    {
        Database db = context.getDatabase();
        String form = w.get(0) + " " + (w.size() > 1 ? w.get(1) : "");
        switch (form) {
        case "get env":
            expect(w, "get env _");
            return context.getEnv().getOrDefault(w.get(2), "");
        case "print bus":                       // print bus ID | TYPE NAME REV select S... dump [SEP]
        case "print policy":                    // print policy|person|expression NAME select S... dump [SEP]
        case "print person":
        case "print expression":
            return print(db, w);
        case "temp query":                      // temp query bus TYPE NAME REV where CLAUSE dump SEP
            expect(w, "temp query bus _ _ _ where _ dump _");
            List<String> lines = new ArrayList<>();
            for (String id : db.query(w.get(3), w.get(4), w.get(5))) {
                Map<String, String> bus = db.get("bus", id);
                if (Clause.evaluate(context, bus, w.get(7))) {
                    lines.add(String.join(w.get(9), bus.get("type"), bus.get("name"), bus.get("revision")));
                }
            }
            return String.join("\n", lines);
        case "eval expression":
            expect(w, "eval expression _ on bus _");
            return String.valueOf(Clause.evaluate(context, bus(db, w.get(5)), w.get(2)));
        // Triggers are never run here, so turning them on or off is accepted and changes nothing,
        // whereas the real server switches trigger execution off or on for the session.
        case "trigger off":
        case "trigger on":
            expect(w, "trigger _");
            return "";
        case "unsign businessobject":
            expect(w, "unsign businessobject _ signature all");
            bus(db, w.get(2)).keySet().removeIf(key -> key.matches("signature\\[.*\\]\\.approved"));
            return "";
        case "approve businessobject": {
            expect(w, "approve businessobject _ signature _");
            Map<String, String> bus = bus(db, w.get(2));
            if (!values(db, bus, "signature.name").contains(w.get(4))) {
                throw new MatrixException("no signature " + w.get(4) + " on state " + bus.get("current"));
            }
            bus.put("signature[" + w.get(4) + "].approved", "TRUE");
            return "";
        }
        case "promote businessobject": {        // to the branch of the approved signature
            expect(w, "promote businessobject _");
            Map<String, String> bus = bus(db, w.get(2));
            List<String> signatures = values(db, bus, "signature.name");
            List<String> branches = values(db, bus, "signature.branch.name");
            for (int i = 0; i < signatures.size() && i < branches.size(); i++) {
                if ("TRUE".equals(bus.get("signature[" + signatures.get(i) + "].approved"))) {
                    bus.put("current", branches.get(i));
                    return "";
                }
            }
            throw new MatrixException("no approved signature on state " + bus.get("current") + " of " + w.get(2));
        }
        // Any command form not matched above fails with "unknown command", although the real
        // server accepts the whole MQL command language.
        default:
            if (w.get(0).equals("notice") && w.size() == 2) {
                System.out.println("Notice: " + w.get(1));
                return "";
            }
            throw new MatrixException("unknown command: " + String.join(" ", w));
        }
    }

    private static String print(Database db, List<String> w) throws MatrixException
    {
        int select = w.indexOf("select");
        int dump = w.lastIndexOf("dump");
        if (select < 3 || dump < select || dump < w.size() - 2) {
            throw new MatrixException("unknown command: " + String.join(" ", w));
        }
        List<String> spec = w.subList(2, select);
        Map<String, String> item = null;
        if (spec.size() == 1) {
            item = db.get(w.get(1), spec.get(0));
        } else if (spec.size() == 3 && w.get(1).equals("bus")) {
            List<String> ids = db.query(spec.get(0), spec.get(1), spec.get(2));
            item = ids.isEmpty() ? null : db.get("bus", ids.get(0));
        }
        if (item == null) {
            throw new MatrixException(w.get(1) + " " + String.join(" ", spec) + " does not exist");
        }
        String sep = dump + 1 < w.size() ? w.get(dump + 1) : ",";
        List<String> values = new ArrayList<>();
        for (String selectable : w.subList(select + 1, dump)) {
            values.add(item.getOrDefault(selectable, "").replace("|", sep));
        }
        return String.join(sep, values);
    }

    /** The business object of this id; fails for an unknown one. */
    static Map<String, String> bus(Database db, String id) throws MatrixException
    {
        Map<String, String> bus = db.get("bus", id);
        if (bus == null) {
            throw new MatrixException("business object " + id + " does not exist");
        }
        return bus;
    }

    /** A multi-valued selectable of the object's current state in its policy. */
    private static List<String> values(Database db, Map<String, String> bus, String selectable)
    {
        Map<String, String> policy = db.get("policy", bus.get("policy"));
        String value = policy == null ? "" : policy.getOrDefault("state[" + bus.get("current") + "]." + selectable, "");
        return value.isEmpty() ? List.of() : Arrays.asList(value.split("\\|"));
    }

    /** Checks the command against its form, in which "_" stands for any one word. */
    private static void expect(List<String> w, String form) throws MatrixException
    {
        String[] shape = form.split(" ");
        boolean ok = w.size() == shape.length;
        for (int i = 0; ok && i < shape.length; i++) {
            ok = shape[i].equals("_") || shape[i].equals(w.get(i));
        }
        if (!ok) {
            throw new MatrixException("unknown command: " + String.join(" ", w));
        }
    }
}
