/*
 * Base for the tests: it captures what the programs print to System.out into printed for the
 * length of one test. Its helpers open a session on the data file, run a program through
 * Server.execute, read a selectable of a business object and build a TeamSecurityServices_mxJPO
 * directly.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

import matrix.db.Context;

/** Runs the programs as the example start does, on stubs/data.properties, and keeps what they print. */
public abstract class ProgramTest
{
    /**
     * Kept so release can put the real output back.
     */
    private final PrintStream console = System.out;
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture()
    {
        // Autoflush sends each println to printed at once, so assertions see it without a flush.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void release()
    {
        System.setOut(console);
    }

    /** A session on the shipped data, with the given KEY=VALUE settings changed. */
    protected static Context session(String... settings) throws Exception
    {
        Properties data = Server.load("stubs/data.properties");
        for (String setting : settings) {
            // The limit of 2 keeps any later = in the value and keeps an empty value:
            // person.dave.assignment= sets that key to an empty string.
            String[] keyValue = setting.split("=", 2);
            data.setProperty(keyValue[0], keyValue[1]);
        }
        return new Context(data);
    }

    protected static Object run(Context context, String program, String method, String... args) throws Exception
    {
        return Server.execute(context, program, method, args);
    }

    protected static String bus(Context context, String id, String selectable)
    {
        // Gives null when the object lacks the selectable, as reserved does on an unreserved
        // object; an unknown id throws NullPointerException.
        return context.getDatabase().get("bus", id).get(selectable);
    }

    protected static TeamSecurityServices_mxJPO services(Context context) throws Exception
    {
        return new TeamSecurityServices_mxJPO(context, new String[0]);
    }
}
