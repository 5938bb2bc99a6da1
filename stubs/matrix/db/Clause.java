// Stand-in for the PLM server: evaluates a where clause or an eval expression on one business
// object. Knows ==, !=, &&, ||, !, parentheses and quoted strings. A name is a selectable of the
// object, policy.<selectable of its policy>, expression[NAME], or a part of the session's security
// context (context.role.role.ancestor, context.role.org, context.role.project); any other word
// stands for itself.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

class Clause
{
    private static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|==|!=|&&|\\|\\||[()!]|[^\\s()!=&|\"]+)");

    private final Context context;
    private final Map<String, String> bus;
    private final List<String> tokens = new ArrayList<>();
    private int next = 0;

    private Clause(Context context, Map<String, String> bus)
    {
        this.context = context;
        this.bus = bus;
    }

    static boolean evaluate(Context context, Map<String, String> bus, String text) throws MatrixException
    {
        Clause clause = new Clause(context, bus);
        Matcher token = TOKEN.matcher(text);
        while (token.lookingAt()) {
            clause.tokens.add(token.group(1));
            token.region(token.end(), text.length());
        }
        if (!text.substring(token.regionStart()).isBlank()) {
            throw new MatrixException("cannot read the expression at: " + text.substring(token.regionStart()));
        }
        boolean value = truth(clause.or());
        if (clause.next < clause.tokens.size()) {
            throw new MatrixException("unexpected " + clause.tokens.get(clause.next) + " in expression: " + text);
        }
        return value;
    }

    private String or() throws MatrixException
    {
        String value = and();
        while (take("||")) {
            value = String.valueOf(truth(and()) | truth(value));
        }
        return value;
    }

    private String and() throws MatrixException
    {
        String value = not();
        while (take("&&")) {
            value = String.valueOf(truth(not()) & truth(value));
        }
        return value;
    }

    private String not() throws MatrixException
    {
        return take("!") ? String.valueOf(!truth(not())) : compare();
    }

    private String compare() throws MatrixException
    {
        String value = operand();
        if (take("==")) {
            return String.valueOf(value.equals(operand()));
        }
        if (take("!=")) {
            return String.valueOf(!value.equals(operand()));
        }
        return value;
    }

    private String operand() throws MatrixException
    {
        if (next == tokens.size()) {
            throw new MatrixException("incomplete expression");
        }
        String word = tokens.get(next++);
        if (word.equals("(")) {
            String value = or();
            if (!take(")")) {
                throw new MatrixException("missing ) in expression");
            }
            return value;
        }
        if (word.startsWith("\"")) {
            return word.substring(1, word.length() - 1);
        }
        if (word.matches("==|!=|&&|\\|\\||[!)]")) {
            throw new MatrixException("unexpected " + word + " in expression");
        }
        return value(word);
    }

    private String value(String name) throws MatrixException
    {
        Database db = context.getDatabase();
        if (bus.containsKey(name)) {
            return bus.get(name);
        }
        if (name.startsWith("policy.")) {
            Map<String, String> policy = db.get("policy", bus.get("policy"));
            return policy == null ? "" : policy.getOrDefault(name.substring("policy.".length()), "");
        }
        if (name.startsWith("expression[") && name.endsWith("]")) {
            String expression = name.substring("expression[".length(), name.length() - 1);
            Map<String, String> item = db.get("expression", expression);
            if (item == null) {
                throw new MatrixException("expression " + expression + " does not exist");
            }
            return item.getOrDefault("value", "");
        }
        // ctx::Role.Organization.Project
        String[] part = context.getRole().replaceFirst("^ctx::", "").split("\\.", 3);
        int index = List.of("context.role.role.ancestor", "context.role.org", "context.role.project").indexOf(name);
        if (index >= 0) {
            return index < part.length ? part[index] : "";
        }
        return name;
    }

    private boolean take(String token)
    {
        if (next < tokens.size() && tokens.get(next).equals(token)) {
            next++;
            return true;
        }
        return false;
    }

    private static boolean truth(String value)
    {
        return value.equalsIgnoreCase("true");
    }
}
