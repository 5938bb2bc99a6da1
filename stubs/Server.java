// Example start that plays the PLM server's part: loads the data file named on the command line
// into the stand-in database, opens a session on it, then runs the commands read from standard
// input, one a line. Besides the stand-in's commands it knows the two that are the server's own:
//   execute program NAME -method METHOD [ARGS...]   (or exec prog ...): runs NAME_mxJPO
//   set env NAME VALUE                               sets a session variable, as a trigger would
// Words are split on blanks; double quotes group words. Lines starting with # are skipped.

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class Server
{
    public static void main(String[] args) throws Exception
    {
        Context context = new Context(load(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            List<String> w = words(line);
            if (w.isEmpty() || w.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (w.size() >= 5 && w.get(0).matches("exec(ute)?") && w.get(1).matches("prog(ram)?") && w.get(3).equals("-method")) {
                try {
                    Object result = execute(context, w.get(2), w.get(4), w.subList(5, w.size()).toArray(new String[0]));
                    if (result != null) {
                        System.out.println(result);
                    }
                } catch (Exception e) {
                    System.out.println("Error: " + e.getMessage());
                }
            } else if (w.size() == 4 && w.get(0).equals("set") && w.get(1).equals("env")) {
                context.getEnv().put(w.get(2), w.get(3));
            } else {
                StringBuilder command = new StringBuilder();
                for (int i = 1; i <= w.size(); i++) {
                    command.append(" $").append(i);
                }
                MQLCommand mql = new MQLCommand();
                System.out.println(mql.executeCommand(context, command.toString(), w.toArray(new String[0]))
                    ? mql.getResult() : "Error: " + mql.getError());
            }
        }
    }

    public static Properties load(String dataFile) throws IOException
    {
        Properties data = new Properties();
        try (FileReader file = new FileReader(dataFile)) {
            data.load(file);
        }
        return data;
    }

    /** Loads the program NAME as the server does: NAME_mxJPO built with (context, no args), then METHOD(context, args). */
    public static Object execute(Context context, String program, String method, String... args) throws Exception
    {
        Class<?> jpo = Class.forName(program + "_mxJPO");
        try {
            Object instance = jpo.getConstructor(Context.class, String[].class).newInstance(context, new String[0]);
            return jpo.getMethod(method, Context.class, String[].class).invoke(instance, context, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static List<String> words(String line)
    {
        List<String> words = new ArrayList<>();
        Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (word.find()) {
            words.add(word.group(1) != null ? word.group(1) : word.group(2));
        }
        return words;
    }
}
