/*
 * Checks the decisions inside the TeamSecurityServices jobs one branch at a time, each case on a
 * new session whose data-file keys are changed through session settings or environment variables.
 * TransferOwnership and LoginContextApproveCheck are judged by their 0 or 1 result and the notice
 * printed. AutoLockStrictLocking is judged by whether the expected object ends up reserved,
 * AutoPromoteRevision by the object's current state afterwards, and ExistInWorkRevision by its
 * result or the MatrixException it throws. Error cases use assertThrows and compare the exception
 * message where the text matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import matrix.db.Context;
import matrix.util.MatrixException;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends ProgramTest
{
    /**
     * Always acts on B3 with Prj1 and Org1 as its current project and organization; only the kind
     * of change, the new owner, project and organization, the policy, the ownership and the parent
     * vary.
     */
    private static Object transfer(Context context, String kind, String owner, String newProject, String newOrg,
        String policy, String ownership, String parent) throws Exception
    {
        return run(context, "TeamSecurityServices", "TransferOwnership",
            "B3", kind, owner, newProject, newOrg, "Prj1", "Org1", policy, ownership, parent);
    }

    @Test
    public void transferOwnershipRules() throws Exception
    {
        String definition = "VPLM_SMB_Definition";
        // Each of these three passes without a check: the User Agent user, a policy other than
        // VPLM_SMB_Definition, or a parent object given.
        assertEquals(0, transfer(session("context.user=User Agent"), "owner", "bob", "Prj1", "Org1", definition, "OWNER", ""));
        assertEquals(0, transfer(session(), "owner", "bob", "Prj1", "Org1", "Other_Policy", "OWNER", ""));
        assertEquals(0, transfer(session(), "owner", "bob", "Prj1", "Org1", definition, "OWNERSHIP", "B1"));
        // None of the passing cases prints a notice.
        assertEquals("", printed.toString());

        // The same OWNERSHIP request without a parent is refused, and the notice names the object.
        assertEquals(1, transfer(session(), "owner", "carol", "Prj1", "Org1", definition, "OWNERSHIP", ""));
        assertTrue(printed.toString().startsWith("Notice: An organization or project ownership cannot be added to Bracket A.1"));

        // Moving to another organization is refused under the default role but allowed for a
        // VPLMProjectLeader. Moving to another project is refused even for the project leader and
        // allowed only for VPLMAdmin.
        assertEquals(1, transfer(session(), "organization", "carol", "Prj1", "Org2", definition, "OWNER", ""));
        assertEquals(0, transfer(session("context.role=ctx::VPLMProjectLeader.Org1.Prj1"),
            "organization", "carol", "Prj1", "Org2", definition, "OWNER", ""));
        assertEquals(1, transfer(session("context.role=ctx::VPLMProjectLeader.Org1.Prj1"),
            "project", "carol", "Prj2", "Org1", definition, "OWNER", ""));
        assertEquals(0, transfer(session("context.role=ctx::VPLMAdmin.Org1.Prj1"),
            "project", "carol", "Prj2", "Org1", definition, "OWNER", ""));

        // bob is only a viewer in the object's organization and project
        assertEquals(0, transfer(session(), "owner", "bob", "Prj1", "Org1", "VPLM_SMB_Management", "OWNER", ""));
        // A person with no assignment at all makes the job throw instead of returning 1.
        assertThrows(MatrixException.class,
            () -> transfer(session("person.dave.assignment="), "owner", "dave", "Prj1", "Org1", definition, "OWNER", ""));
    }

    /**
     * Sets the three engineering-parameter expressions and then adds the trigger's environment
     * variables to the session.
     */
    private static Context locking(String first, String next, String strict, Map<String, String> env) throws Exception
    {
        Context context = session("expression.VPLMAutoPromoteFirstMinorRev.value=" + first,
            "expression.VPLMAutoPromoteNextMinorRev.value=" + next,
            "expression.VPLMStrictLocking_Definition.value=" + strict);
        context.getEnv().putAll(env);
        return context;
    }

    @Test
    public void autoLockStrictLockingDecision() throws Exception
    {
        // OBJECTID points straight at B3 for a create; the revised case gives no id, so the job
        // must find the new revision from TYPE, NAME, NEWREV and VAULT, and the table expects that
        // to be B2.
        Map<String, String> created = Map.of("TYPE", "Part", "NAME", "P2", "REVISION", "A.1", "VAULT", "vplm", "OBJECTID", "B3");
        // P1 A.2 is revised from A.1: a minor revision of A exists
        Map<String, String> revised = Map.of("TYPE", "Part", "NAME", "P1", "NEWREV", "A.2", "VAULT", "vplm");
        // Row one traced: first-minor promote on, strict on, a create event, so B3 is reserved.
        // Row two turns only next-minor on, and the create then locks nothing. Rows three and four
        // show that a revision event follows the next-minor setting instead. The last row shows
        // strict locking off overriding both promote settings.
        Object[][] table = {
            // first, next, strict, event, env, locked object, locked?
            {"true", "false", "true", "create", created, "B3", "TRUE"},
            {"false", "true", "true", "create", created, "B3", null},
            {"false", "true", "true", "revision", revised, "B2", "TRUE"},
            {"true", "false", "true", "revision", revised, "B2", null},
            {"true", "true", "false", "create", created, "B3", null},
        };
        for (Object[] row : table) {
            @SuppressWarnings("unchecked")
            Context context = locking((String) row[0], (String) row[1], (String) row[2], (Map<String, String>) row[4]);
            run(context, "TeamSecurityServices", "AutoLockStrictLocking", (String) row[3], "VPLM_SMB_Definition");
            // The row itself is the failure message, so a broken case is named; null expects no
            // reserved selectable at all.
            assertEquals(Arrays.toString(row), row[6], bus(context, (String) row[5], "reserved"));
        }
    }

    @Test
    public void autoLockStrictLockingErrors() throws Exception
    {
        // An empty environment, so OneClick_ODT is not set yet.
        Context context = locking("true", "true", "true", Map.of());
        // Without OneClick_ODT, an unknown event and a missing policy argument both return null
        // quietly.
        assertNull(run(context, "TeamSecurityServices", "AutoLockStrictLocking", "delete", "VPLM_SMB_Definition"));
        assertNull(run(context, "TeamSecurityServices", "AutoLockStrictLocking", "create"));
        // With OneClick_ODT set to true, the same two calls throw instead, each with its own
        // message.
        context.getEnv().put("OneClick_ODT", "true");
        assertEquals("ERROR: Unhandled trigger event", assertThrows(MatrixException.class,
            () -> run(context, "TeamSecurityServices", "AutoLockStrictLocking", "delete", "VPLM_SMB_Definition")).getMessage());
        assertEquals("ERROR: Illegal Argument", assertThrows(MatrixException.class,
            () -> run(context, "TeamSecurityServices", "AutoLockStrictLocking", "create")).getMessage());
    }

    @Test
    public void autoPromoteRevisionRules() throws Exception
    {
        // another event reads the state from the object; Next's target is the first signature's branch
        Context next = session();
        // With an empty state argument and a modify event, the state comes from B2 itself, and
        // Next promotes along the first signature's branch to RELEASED.
        run(next, "TeamSecurityServices", "AutoPromoteRevision", "modify", "B2", "VPLM_SMB_Definition", "", "Next");
        assertEquals("RELEASED", bus(next, "B2", "current"));

        Context noProperty = session();
        // B1 is already RELEASED, and the job leaves it unchanged.
        run(noProperty, "TeamSecurityServices", "AutoPromoteRevision", "modify", "B1", "VPLM_SMB_Definition", "RELEASED", "First");
        assertEquals("RELEASED", bus(noProperty, "B1", "current"));

        // A session on another solution is not promoted, so B3 stays IN_WORK.
        Context otherSolution = session("context.solution=Other");
        run(otherSolution, "TeamSecurityServices", "AutoPromoteRevision", "create", "B3", "VPLM_SMB_Definition", "IN_WORK", "First");
        assertEquals("IN_WORK", bus(otherSolution, "B3", "current"));

        Context newVersion = session();
        // A copy made by the NewVersion command is not promoted either.
        newVersion.getEnv().put("IPMLCommandName", "NewVersion");
        run(newVersion, "TeamSecurityServices", "AutoPromoteRevision", "copy", "B3", "VPLM_SMB_Definition", "IN_WORK", "First");
        assertEquals("IN_WORK", bus(newVersion, "B3", "current"));
    }

    @Test
    public void existInWorkRevisionRules() throws Exception
    {
        // B1 is refused with the StrictVersioning error rather than answered.
        assertEquals("ERROR: No access due to StrictVersioning", assertThrows(MatrixException.class,
            () -> run(session(), "TeamSecurityServices", "ExistInWorkRevision", "B1")).getMessage());
        // B2 is a later minor revision: no query, even with B1 back in work
        assertEquals("false", run(session("bus.B1.current=IN_WORK"), "TeamSecurityServices", "ExistInWorkRevision", "B2"));
        // Two object ids are refused with an exception.
        assertThrows(MatrixException.class, () -> run(session(), "TeamSecurityServices", "ExistInWorkRevision", "B1", "B2"));
    }

    @Test
    public void loginContextApproveCheckRules() throws Exception
    {
        // Approving ToFrozen on B3 in IN_WORK, as in the passing job case, but under other
        // security contexts.
        String[] args = {"ToFrozen", "B3", "IN_WORK"};
        // A role in another project is refused.
        assertEquals(1, run(session("context.role=ctx::VPLMCreator.Org1.Prj2"), "TeamSecurityServices", "LoginContextApproveCheck", args));
        // A role in another organization is refused while strict organization ownership is on, and
        // allowed once that expression is false.
        assertEquals(1, run(session("context.role=ctx::VPLMCreator.Org2.Prj1"), "TeamSecurityServices", "LoginContextApproveCheck", args));
        assertEquals(0, run(session("context.role=ctx::VPLMCreator.Org2.Prj1", "expression.VPLMStrictOrgOwnership.value=false"),
            "TeamSecurityServices", "LoginContextApproveCheck", args));
        // Leaving out the state argument gives 1 rather than an exception.
        assertEquals(1, run(session(), "TeamSecurityServices", "LoginContextApproveCheck", "ToFrozen", "B3"));
    }
}
