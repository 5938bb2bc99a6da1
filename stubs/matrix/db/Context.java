// Stand-in for the PLM server's API: a session on the in-memory database. Its user, security
// context (role), vault and solution come from the data file's context.* keys.
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class Context
{
    private final Database database;
    private final Map<String, String> env = new HashMap<>();
    private final Deque<String> pushedUsers = new ArrayDeque<>();
    private final String role;
    private final Vault vault;
    private final String solution;
    private String user;

    public Context(Properties data)
    {
        database = new Database(data);
        user = data.getProperty("context.user", "");
        role = data.getProperty("context.role", "");
        vault = new Vault(data.getProperty("context.vault", ""));
        solution = data.getProperty("context.solution", "");
    }

    public String getUser()
    {
        return user;
    }

    /** The security context, ctx::Role.Organization.Project */
    public String getRole()
    {
        return role;
    }

    public Vault getVault()
    {
        return vault;
    }

    public Session getSession()
    {
        return new Session();
    }

    public String getSolution()
    {
        return solution;
    }

    public Database getDatabase()
    {
        return database;
    }

    /** The session's environment variables (get env, set env, RPE values). */
    public Map<String, String> getEnv()
    {
        return env;
    }

    public void pushUser(String newUser)
    {
        pushedUsers.push(user);
        user = newUser;
    }

    public void popUser()
    {
        user = pushedUsers.pop();
    }

    public static class Vault
    {
        private final String name;

        Vault(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    public static class Session
    {
        public Locale getLocale()
        {
            return Locale.getDefault();
        }
    }
}
