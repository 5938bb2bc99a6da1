/*
 * Drives each server job end to end: run hands the program and method names to Server.execute,
 * which builds NAME_mxJPO by reflection and calls the method with the session and the string
 * arguments. Each check then reads the effect back in one of three ways: by asking a new
 * TeamSecurityServices_mxJPO through services, by reading a selectable of the in-memory database
 * through bus, or from the text captured in printed. Every test opens its own session, so the
 * changes one test makes start again from the data file in the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import matrix.db.Context;

/** One test a job, as the server runs it. */
public class JobsTest extends ProgramTest
{
    @Test
    public void majorVersionSwitchesFirstMinorAutoPromote() throws Exception
    {
        Context context = session();
        run(context, "RACEAutoPromote", "EnableMajorVersion");
        assertTrue(services(context).IsAutoPromoteActive(context, "First"));
        run(context, "RACEAutoPromote", "DisableMajorVersion");
        assertFalse(services(context).IsAutoPromoteActive(context, "First"));
        // Both runs print the same line, and printed holds only this test's output because a new
        // buffer is captured before each test, so exactly two lines are expected.
        assertEquals("   --> successful.\n   --> successful.\n", printed.toString());
    }

    @Test
    public void minorVersionSwitchesNextMinorAutoPromote() throws Exception
    {
        Context context = session();
        run(context, "RACEAutoPromote", "EnableMinorVersion");
        assertTrue(services(context).IsAutoPromoteActive(context, "Next"));
        // Switching the next minor revision leaves the first one off, so the two settings are
        // independent of each other.
        assertFalse(services(context).IsAutoPromoteActive(context, "First"));
        run(context, "RACEAutoPromote", "DisableMinorVersion");
        assertFalse(services(context).IsAutoPromoteActive(context, "Next"));
    }

    @Test
    public void strictLockingSwitches() throws Exception
    {
        Context context = session();
        run(context, "RACEStrictLocking", "Enable");
        // The strict-locking query answers with an int, 1 when on and 0 when off, rather than a
        // boolean.
        assertEquals(1, services(context).IsStrictLockingActive(context));
        run(context, "RACEStrictLocking", "Disable");
        assertEquals(0, services(context).IsStrictLockingActive(context));
    }

    @Test
    public void existInWorkRevisionPassesAnObjectWithoutOtherRevision() throws Exception
    {
        // The result comes back as the string false, not a Boolean, for an object with no other
        // revision in work.
        assertEquals("false", run(session(), "TeamSecurityServices", "ExistInWorkRevision", "B3"));
    }

    @Test
    public void transferOwnershipChecksTheNewOwnersRole() throws Exception
    {
        Context context = session();
        // Arguments are object, kind of change, new owner, new project, new organization, current
        // project, current organization, policy, ownership and parent; carol gives 0 (allowed) and
        // bob 1 (refused), and only the refusal prints a notice.
        assertEquals(0, run(context, "TeamSecurityServices", "TransferOwnership",
            "B3", "owner", "carol", "Prj1", "Org1", "Prj1", "Org1", "VPLM_SMB_Definition", "OWNER", ""));
        assertEquals(1, run(context, "TeamSecurityServices", "TransferOwnership",
            "B3", "owner", "bob", "Prj1", "Org1", "Prj1", "Org1", "VPLM_SMB_Definition", "OWNER", ""));
        assertEquals("Notice: bob cannot become the owner of Bracket A.1: no security context in project Prj1 "
            + "and organization Org1 gives a role that may author it.\n", printed.toString());
    }

    @Test
    public void autoLockReservesTheCreatedObject() throws Exception
    {
        // Each setting overrides one key of the data file, here turning on strict locking and
        // first-minor auto-promote before the job runs.
        Context context = session("expression.VPLMStrictLocking_Definition.value=true",
            "expression.VPLMAutoPromoteFirstMinorRev.value=true");
        // These variables describe the created object as the create trigger would set them;
        // OBJECTID names B3 as the object to lock.
        context.getEnv().putAll(Map.of("TYPE", "Part", "NAME", "P2", "REVISION", "A.1", "VAULT", "vplm", "OBJECTID", "B3"));
        assertNull(run(context, "TeamSecurityServices", "AutoLockStrictLocking", "create", "VPLM_SMB_Definition"));
        assertEquals("TRUE", bus(context, "B3", "reserved"));
        // The reservation is made in the name of the session's user.
        assertEquals("alice", bus(context, "B3", "reservedby"));
    }

    @Test
    public void autoPromoteFollowsTheSignatureToThePropertysTarget() throws Exception
    {
        Context context = session();
        run(context, "TeamSecurityServices", "AutoPromoteRevision", "create", "B3", "VPLM_SMB_Definition", "IN_WORK", "First");
        // FROZEN is the branch of the second of the state's two signatures
        assertEquals("FROZEN", bus(context, "B3", "current"));
        assertEquals("TRUE", bus(context, "B3", "signature[ToFrozen].approved"));
        // The job may act as another user, but the session must be handed back as alice
        // afterwards.
        assertEquals("alice", context.getUser());
    }

    @Test
    public void loginContextApproveCheckAllowsTheApproverOfTheProject() throws Exception
    {
        Context context = session();
        // Same object and state, but only the ToFrozen signature gives 0; the session's role may
        // not approve ToReleased, which gives 1.
        assertEquals(0, run(context, "TeamSecurityServices", "LoginContextApproveCheck", "ToFrozen", "B3", "IN_WORK"));
        assertEquals(1, run(context, "TeamSecurityServices", "LoginContextApproveCheck", "ToReleased", "B3", "IN_WORK"));
    }
}
