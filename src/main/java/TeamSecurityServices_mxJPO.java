import com.dassault_systemes.plmsolution.SolutionServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.vplm.m1mapping.MappingManager;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>TeamSecurityServices</code> class builds basic services to process security of typical objects.
 *
 */
public class TeamSecurityServices_mxJPO
{

    /** Simple log manager. */
    public static final Logger _trace = LoggerFactory.getLogger(TeamSecurityServices_mxJPO.class);

    /**
     * This flag is set per instance from the session that constructs it.
     * It decides whether the trigger methods throw on errors or return quietly.
     */
    public boolean _ODTCtx = false;

    /**
     * Sets the ODT context flag from the OneClick_ODT environment variable.
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            N/A
     * @throws Exception
     *             if the operation fails
     */
    public TeamSecurityServices_mxJPO(Context context, String[] args)
    throws Exception
    {
    	// Any non-empty value of the OneClick_ODT environment variable in this session makes the
    	// instance strict; an empty result leaves _ODTCtx false, so errors in the locking and
    	// auto-promote triggers are then swallowed instead of thrown.
    	String OneClickEnv = MqlUtil.mqlCommand(context, "get env $1", "OneClick_ODT"); 	
    	
    	if (OneClickEnv.equals("")) {
    		_ODTCtx = false;
    	}
    	else {
    		_ODTCtx = true;
    	}
    }
    
    /**
     * Checks if a newer revision in work exits (StrictVersioning)
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - Object ID
     * @throws Exception
     *             if the operation fails
     */
    public String ExistInWorkRevision(Context context, String[] args)
    throws Exception
    {   	
    	// Exactly one argument, the object id, is accepted; a missing or extra argument throws
    	// before any query. Every path that returns gives the string "false"; a refusal is
    	// signalled only by throwing a MatrixException.
    	if (args == null || args.length != 1 )
        {
            if (_trace.isDebugEnabled()) {
                _trace.debug("ExistInWorkRevision - ERROR : [Illegal Argument]");
            }

            throw new MatrixException("ERROR: Illegal Argument");
        }

        try {
            String ObjId      = args[0];

            if (_trace.isDebugEnabled()) {
                _trace.debug("ExistInWorkRevision - ObjID = {}", ObjId);
            }

            String s_SelSep   = "|";
            String s_Type     = "type";
            String s_Name     = "name";
            String s_Rev      = "revision";
            String s_MajorRev = "majorrevision";
            String s_Current  = "current";

            // Retrieve the following BO info : Type, Name, Rev, MajorRev
            //
            MQLCommand   MqlCmd    = new MQLCommand();

            // Five selectables are printed as one line joined by "|", in the order type, name,
            // revision, majorrevision, current, so a result looks like "T|N|R|M|S".
            boolean  MqlBooRes  = MqlCmd.executeCommand(context, "print bus $1 select $2 $3 $4 $5 $6 dump $7", ObjId, s_Type, s_Name, s_Rev, s_MajorRev, s_Current, s_SelSep);

            if (MqlBooRes == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("ExistInWorkRevision - ERROR : [Unable to print BO]");
                    _trace.debug("{}", MqlCmd.getError());
                }

                throw new MatrixException("ERROR: Unable to print BO");
            }

            String PrintRes = MqlCmd.getResult().trim();

            if (_trace.isDebugEnabled()) {
                _trace.debug("ExistInWorkRevision - QryResult = {}", PrintRes);
            }

            // For "T|N|R|M|S" the separator positions are First=1, Second=3, Third=5 and Fourth=7,
            // which gives the substrings "T", "N", "R" and "M" below.
            int First  = PrintRes.indexOf(s_SelSep);
            int Second = PrintRes.indexOf(s_SelSep, First+1);
            int Third  = PrintRes.indexOf(s_SelSep, Second+1);
            int Fourth = PrintRes.indexOf(s_SelSep, Third+1);

            // Fewer than three separators means the dump did not carry the expected fields, so the
            // method throws instead of slicing the string.
            if ((First < 0) || (Second < 0) || (Third < 0)) {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("ExistInWorkRevision - ERROR : [Unexpected returned query result count]");
                }

                throw new MatrixException("ERROR: Unexpected returned query result count");
            }

            String BOType     = PrintRes.substring(0,First);
            String BOName     = PrintRes.substring(First+1,Second);
            String BOVers     = PrintRes.substring(Second+1,Third);
            String BOMajVers  = PrintRes.substring(Third+1, Fourth);

            if (_trace.isDebugEnabled()) {
                _trace.debug("ExistInWorkRevision - Type   = {}", BOType);
                _trace.debug("ExistInWorkRevision - Name   = {}", BOName);
                _trace.debug("ExistInWorkRevision - Rev    = {}", BOVers);
                _trace.debug("ExistInWorkRevision - MajRev = {}", BOMajVers);
            }

            // Type and name feed the revision query below and the major revision is required as
            // well, so an empty value in any of the four fields throws.
            if (
                BOType.equals("") ||
                BOName.equals("") ||
                BOVers.equals("") ||
                BOMajVers.equals("")
            ) {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("ExistInWorkRevision - ERROR : [Unexpected returned query result]");
                }
                throw new MatrixException("ERROR: Unexpected returned query result");
            }

            // Check if there is a minor revision

            boolean ExistMinor = ExistMinorRevision(context, ObjId);

            // ExistMinorRevision(context, id) compares the object's revision with its first minor;
            // when they differ the object is a later minor of its major revision and the in-work
            // search is skipped, returning "false".
            if (ExistMinor == true) {
                return "false";
            }

            // Check for revision in work
            //
            String Query = "";
            String QueryRes = "";
            
            MQLCommand   MqlCmd2  = new MQLCommand();

            // The where clause keeps objects of the same type and name, any revision ("*"), whose
            // state is IN_WORK and whose id differs from this one, so the object itself never
            // counts.
            Query = "current == IN_WORK && id != " + ObjId;

            MqlBooRes  = MqlCmd2.executeCommand(context, "temp query bus $1 $2 $3 where $4 dump $5", BOType, BOName, "*", Query, s_SelSep);

            if (MqlBooRes == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("ExistInWorkRevision - ERROR : [Unable to get major revision]");
                    _trace.debug("{}", MqlCmd2.getError());
                }
                throw new MatrixException("ERROR: Unable to get major revision");
            }

            QueryRes = MqlCmd2.getResult().trim();
            // A non-empty dump means some other revision is currently IN_WORK, which denies access
            // under strict versioning by throwing; an empty dump lets the method fall through to
            // "false".
            if (QueryRes.length() != 0)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("ExistInWorkRevision - ERROR : [No access due to StrictVersioning]");
                }
                throw new MatrixException("ERROR: No access due to StrictVersioning");

            }


            return "false";

            } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("ExistInWorkRevision - ERROR : [{}]", e.getMessage());
            }

            // Logged and rethrown so the trigger caller still sees the refusal; only
            // MatrixException passes through this handler.
            throw e;
        }
    }
    
    /**
     * Checks if new owner has rights to change the ownership.
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - ObjectId
     *            1 - KindOfOwner
     *            2 - NewOwner
     *            3 - NewAltOwner2 (New Project)
     *            4 - NewAltOwner1 (New Org)
     *            5 - AltOwner2 (Current Project)
     *            6 - AltOwner1 (Current Org)
     *            7 - Policy
     *            8 - OWNERSHIP or OWNER
     *            9 - Parent of a secondary ownership (empty if main ownership)
     * @return int
     *            return 0 if no securiry context violation otherwise returns 1
     * @throws Exception
     *             if the operation fails
     */
    public int TransferOwnership(Context context, String[] args)
    throws Exception
    {
        // The ten arguments are read by position with no length check, so a caller must pass all
        // ten, with Parent as an empty string for a main ownership.
        try {

            String ObjId      = args[0];
            String KindOwner  = args[1];
            String NewOwner   = args[2];
            String NewAltOwn2 = args[3];
            String NewAltOwn1 = args[4];
            String AltOwn2    = args[5];
            String AltOwn1    = args[6];
            String Policy     = args[7];
            String Ownership  = args[8];
            String Parent     = args[9];


            if (_trace.isDebugEnabled()) {
                _trace.debug("TransferOwnership - ObjID        = {}", ObjId);
                _trace.debug("TransferOwnership - KindOfOwner  = {}", KindOwner);
                _trace.debug("TransferOwnership - NewOwner     = {}", NewOwner);
                _trace.debug("TransferOwnership - NewAltowner2 = |{}|", NewAltOwn2);
                _trace.debug("TransferOwnership - NewAltowner1 = |{}|", NewAltOwn1);
                _trace.debug("TransferOwnership - Altowner2    = |{}|", AltOwn2);
                _trace.debug("TransferOwnership - Altowner1    = |{}|", AltOwn1);
                _trace.debug("TransferOwnership - Policy       = {}", Policy);
                _trace.debug("TransferOwnership - Ownership    = {}", Ownership);
                _trace.debug("TransferOwnership - NewParent    = {}", Parent);
                _trace.debug("TransferOwnership - Active Role  = {}", context.getRole());
                _trace.debug("TransferOwnership - User         = {}", context.getUser());
            }

            // If the "User Agent" is the current user, security context enforcement is skipped
            //
            if ( (context.getUser()).equalsIgnoreCase("User Agent") ) {

                if (_trace.isDebugEnabled()) {
                    _trace.debug("TransferOwnership - User Agent is the current user");
                }

                return 0;
            }

            // Checks for policy managed by Team administration
            // If policy not administrated by Team Admin : no security enforcement
            //
            if (
                    ("VPLM_SMB_Management".equals(Policy)           == false) &&
                    ("VPLM_SMB_Evaluation".equals(Policy)           == false) &&
                    ("VPLM_SMB_Definition".equals(Policy)           == false) &&
                    ("VPLM_SMB_Definition_Document".equals(Policy)  == false) &&
                    ("VPLM_SMB_Resource".equals(Policy)             == false) &&
                    ("VPLM_SMB_PostIt_Management".equals(Policy)    == false) &&
                    ("VPLM_SMB_Action".equals(Policy)               == false) &&
                    ("VPLM_SMB_DesignWS".equals(Policy)             == false) &&
                    ("VPLM_SMB_DesignPrj".equals(Policy)            == false) &&
                    ("VPLM_SMB_Task_Management".equals(Policy)      == false)
                ) {
                // Policy is not concerned by security context enforcement
                return 0;
            }

            // Only the ten VPLM_SMB policies listed above get here. Ownership mode is tested
            // before KindOwner, so an OWNERSHIP request ends in this block with 0 or 1 and never
            // reaches the organization, project or person checks below.
            if ("OWNERSHIP".equalsIgnoreCase(Ownership)) {

                if (Parent.equals("")) {

                    // An "OWNERSHIP" without parent (Org/Prj ownership) cannot be added

                    if (_trace.isDebugEnabled()) {
                        _trace.debug("TransferOwnership - ERROR : " +
                                "[Adding Org/Prj ownership is fordidden]"
                                );
                        throw new MatrixException("ERROR: No changeowner access " +
                                "(Adding Org/Prj ownership is fordidden)"
                        );
                    }

                    // SendNotice looks the message up by key, fills {0} with the object's display
                    // name and revision, and swallows its own errors, so the 1 below is returned
                    // even when no notice is shown.
                    SendNotice(
                            context,
                            ObjId,
                            "OOTBParameterization.TransferOwnership.Notice.NewParentOwnership"
                            );

                    return 1;
                }
                else {
                    // Add the "OWNERSHIP"
                    // -------------------------------- RETURNS | 0 (Security context = OK) |
                    return 0;
                }
            }
            // Check for "changeowner" access rights
            //
            // * If no organization ownership change : no security enforcement
            // * Else allowed only for users associated to VPLMAdmin role or Project Administrator or Project Leader
            //
            if ("organization".equalsIgnoreCase(KindOwner))
            {
                // Only an actual organization change is checked: when the new and current
                // organizations are equal, 0 is returned whatever the active role.
                if (NewAltOwn1.equals(AltOwn1) == false) {

                    // A substring test on the active role text, so any role string that contains
                    // VPLMAdmin, VPLMProjectAdministrator or VPLMProjectLeader anywhere passes;
                    // when none of the three appears, the change is refused.
                    if ((context.getRole()).indexOf("VPLMAdmin") == -1 &&
                            (context.getRole()).indexOf("VPLMProjectAdministrator") == -1 &&
                            (context.getRole()).indexOf("VPLMProjectLeader") == -1 ){
                        if (_trace.isDebugEnabled()) {
                            _trace.debug("TransferOwnership - ERROR : " +
                                    "[It is not allowed to change the organization ownership]"
                                    );
                            throw new MatrixException("ERROR: No changeowner access (organization change)");
                        }

                        SendNotice(context, ObjId, "OOTBParameterization.TransferOwnership.Notice.NewOrganization");

                        return 1;
                    }
                }

                // -------------------------------- RETURNS | 0 (Security Context = OK) |
                return 0;
            }
            else if ("project".equalsIgnoreCase(KindOwner))
            {
                // Project ownership change is allowed only for users associated to VPLMAdmin role
                if (NewAltOwn2.equals(AltOwn2) == false) {

                    // Narrower than the organization case: only a role text containing VPLMAdmin
                    // may move the object to another project, and equal old and new projects skip
                    // the check.
                    if ((context.getRole()).indexOf("VPLMAdmin") == -1 ){
                        if (_trace.isDebugEnabled()) {
                            _trace.debug("TransferOwnership - ERROR : " +
                                    "[It is not allowed to change the project ownership]"
                                    );
                            throw new MatrixException("ERROR: No changeowner access (project change)");
                        }

                        SendNotice(
                                context,
                                ObjId,
                                "OOTBParameterization.TransferOwnership.Notice.NewProject"
                                );

                        return 1;
                    }
                }

                // -------------------------------- RETURNS | 0 (Security context = OK) |
                return 0;
            }
            else
            {   
                // Retrieve Target User security context(s)
                //

                MQLCommand   MqlCmd   = new MQLCommand();

                // Any other KindOwner value is handled as a change of person owner: the new
                // owner's assignments are printed as one "|"-joined line, and each entry is parsed
                // below as role, organization and project separated by dots.
                String Query = "print person $1 select $2 dump $3";

                if (!MqlCmd.executeCommand(context, Query, NewOwner, "assignment", "|"))
                {
                    if (_trace.isDebugEnabled()) {
                        _trace.debug("TransferOwnership - ERROR : [{}]",MqlCmd.getError());
                    }

                    throw new MatrixException(
                            "ERROR: No changeowner access (print person error)");
                }

                String QueryRes = MqlCmd.getResult().trim();

                if (_trace.isDebugEnabled()) {
                    _trace.debug("TransferOwnership - PrintRes = {}" , QueryRes);
                }

                // An empty assignment list is refused by throwing, without a notice and whatever
                // the debug level.
                if (QueryRes.equals(""))
                {
                    if (_trace.isDebugEnabled()) {
                        _trace.debug("TransferOwnership - ERROR : " +
                                "[No security context assigned to the new owner {}]" , NewOwner
                                );
                    }

                    throw new MatrixException("ERROR: No changeowner access (no security access " +
                            "assigned to the target user)");

                }

                // Decode query result
                // 1/ Parse role.org.prj

                boolean ProperCtxFound = false;

                // AssignStart is the start of the current "|"-separated assignment and AssignEnd is
                // the separator that ends it, or -1 for the last entry. For "a.O1.P1|b.O2.P2" the
                // loop reads "a.O1.P1", then "b.O2.P2", then stops once AssignStart becomes -1.
                int AssignStart    = 0;
                int AssignEnd      = QueryRes.indexOf("|", AssignStart);


                while (AssignStart != -1)
                {
                    String Assignment = "";

                    if (AssignEnd != -1)
                    {
                        Assignment = QueryRes.substring(AssignStart, AssignEnd);
                    }
                    else
                    {
                        Assignment = QueryRes.substring(AssignStart);
                    }

                    if (_trace.isDebugEnabled()) {
                        _trace.debug("TransferOwnership - SubPrintRes = {}",Assignment);
                    }

                    // Entries without a dot are skipped. For "R.O1.P1", FirstDot=1 and
                    // SecondDot=4, so CO is "O1" and CP is "P1"; everything after the second dot,
                    // further dots included, becomes the project.
                    int FirstDot  = Assignment.indexOf(".");
                    if (FirstDot != -1)
                    {
                        int SecondDot = Assignment.indexOf(".",FirstDot+1);
                        String CO   = Assignment.substring(FirstDot+1,SecondDot);
                        String CP   = Assignment.substring(SecondDot+1);

                        if (_trace.isDebugEnabled()) {
                            _trace.debug("TransferOwnership - CtxOrg      = {}", CO);
                            _trace.debug("TransferOwnership - CtxPrj      = {}", CP);
                        }

                        // The assignment is matched against the object's current project and
                        // organization (AltOwn2, AltOwn1), not against the new ones passed in
                        // arguments 3 and 4.
                        if ((CP.equals(AltOwn2) == true) && (CO.equals(AltOwn1) == true))
                        {
                            // proper context found, check the role
                            // the roles allowed to author the data depend on the policy

                            String oRole  = Assignment.substring(5, Assignment.indexOf("."));

                            if (_trace.isDebugEnabled()) {
                                _trace.debug("TransferOwnership - oRole = {}",oRole);
                            }

                            // Accepted roles per policy: Management, PostIt and Task take Viewer,
                            // Experimenter, Creator, ProjectLeader or ProjectAdministrator;
                            // Evaluation drops Viewer; Definition and Definition_Document need
                            // Creator, ProjectLeader or ProjectAdministrator; Resource, DesignWS
                            // and DesignPrj need ProjectLeader or ProjectAdministrator; Action
                            // takes only Creator or ProjectLeader. For example VPLMViewer under
                            // VPLM_SMB_Evaluation does not match and the loop goes on to the next
                            // assignment. A policy added to the gate above without a branch here
                            // would find no acceptable role.
                            if (
                                    ((("VPLM_SMB_Management".equals(Policy)           == true) ||
                                            ("VPLM_SMB_PostIt_Management".equals(Policy)    == true) ||
                                            ("VPLM_SMB_Task_Management".equals(Policy)      == true)
                                            ) &&
                                            (
                                                ("VPLMViewer".equals(oRole)                == true) ||
                                                ("VPLMExperimenter".equals(oRole)          == true) ||
                                                ("VPLMCreator".equals(oRole)               == true) ||
                                                ("VPLMProjectLeader".equals(oRole)         == true) ||
                                                ("VPLMProjectAdministrator".equals(oRole)  == true)
                                                )
                                    ) ||
                                    (
                                            ("VPLM_SMB_Evaluation".equals(Policy)       == true)  &&
                                            (
                                                    ("VPLMExperimenter".equals(oRole)          == true) ||
                                                    ("VPLMCreator".equals(oRole)               == true) ||
                                                    ("VPLMProjectLeader".equals(oRole)         == true) ||
                                                    ("VPLMProjectAdministrator".equals(oRole)  == true)
                                                    )
                                    ) ||
                                    (
                                            (("VPLM_SMB_Definition".equals(Policy)          == true) ||
                                                    ("VPLM_SMB_Definition_Document".equals(Policy)  == true)) &&
                                                    (
                                                            ("VPLMCreator".equals(oRole)               == true) ||
                                                            ("VPLMProjectLeader".equals(oRole)         == true) ||
                                                            ("VPLMProjectAdministrator".equals(oRole)  == true)
                                                    )
                                    ) ||
                                    (
                                            (("VPLM_SMB_Resource".equals(Policy)       == true) ||
                                                    ("VPLM_SMB_DesignWS".equals(Policy)    == true) ||
                                                    ("VPLM_SMB_DesignPrj".equals(Policy)   == true)) &&
                                                    (
                                                            ("VPLMProjectLeader".equals(oRole)         == true) ||
                                                            ("VPLMProjectAdministrator".equals(oRole)  == true)
                                                    )
                                    ) ||
                                    (
                                            ("VPLM_SMB_Action".equals(Policy)  == true) &&
                                            (
                                                    ("VPLMCreator".equals(oRole)         == true) ||
                                                    ("VPLMProjectLeader".equals(oRole)   == true)
                                            )
                                    )
                                    )

                            {
                                // The first assignment that satisfies both the context and the
                                // role ends the search; later entries are not examined.
                                ProperCtxFound = true;
                                break;
                            }
                        }
                    }

                    // Moves past the separator to the next entry; for "a|b", AssignStart goes from
                    // 0 to 2 and AssignEnd becomes -1, which marks "b" as the last entry.
                    if (AssignEnd != -1) {
                        AssignStart = AssignEnd + 1;
                        AssignEnd = QueryRes.indexOf("|", AssignStart);
                    } else {
                        // Copying -1 into AssignStart ends the loop after the last assignment has
                        // been checked.
                        AssignStart = AssignEnd;
                    }
                }

                // ----- RETURNS | 0 (Security Context = OK) ----- or ----- 1 (Constraint Violation) -----
                if (ProperCtxFound == true) {
                    return 0;
                }

                if (_trace.isDebugEnabled()) {
                    _trace.debug("TransferOwnership - ERROR: [{} has no proper security " +
                            "context in project {} and in organization {} to author the data",
                            NewOwner, NewAltOwn2, NewAltOwn1
                            );
                    throw new MatrixException("ERROR: No changeowner access (target user has " +
                            "no proper security context to author the data)");
                }

                // SendNotice replaces {i} with args[i-1], so {1}, {2} and {3} in the message
                // become the new owner, the new project and the new organization.
                String[] NoticeArgs = new String[3];

                // Parameter definitions
                NoticeArgs[0] = NewOwner;
                NoticeArgs[1] = NewAltOwn2;
                NoticeArgs[2] = NewAltOwn1;

                SendNotice(context, ObjId, "OOTBParameterization.TransferOwnership.Notice.NewOwner", NoticeArgs);

                return 1;
            }

        }
        catch (MatrixException e)
        {

            if (_trace.isDebugEnabled()) {
                _trace.debug("TransferOwnership - ERROR");
            }

            // Only MatrixException is printed to standard output and rethrown here; other
            // exceptions, such as an index error from a short args array, leave the method without
            // passing through this handler.
            e.printStackTrace(System.out);
            throw e;
        }
    }

    /**
     * Strict locking function : if strict locking is activated, automatically lock the object
     * when the auto promote of its first or next minor revision is active.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - Event
     *            1 - Policy
     * @throws Exception
     *             if the operation fails
     */
    public void AutoLockStrictLocking(Context context, String[] args)
    throws Exception
    {
        // At least two arguments are required and extras are ignored; with fewer, the instance
        // throws only in ODT context and otherwise returns without locking.
        if (args == null || args.length < 2)
        {
            if (_trace.isDebugEnabled()) {
                _trace.debug("AutoLockStrictLocking - ERROR: [Illegal Argument]");
            }
            if (_ODTCtx) {
            	throw new MatrixException("ERROR: Illegal Argument"); 
            }
            else {
            	return;
            }
        }

        try {

            String Event = args[0];
            String BOPolicy = args[1];

            if (_trace.isDebugEnabled()) {
                _trace.debug("AutoLockStrictLocking - Event = {}", Event);
                _trace.debug("AutoLockStrictLocking - Policy = {}", BOPolicy);
                _trace.debug("AutoLockStrictLocking - User = {}", context.getUser());
            }

            // If the "User Agent" is the current user, exit now
            //
            if ( (context.getUser()).equalsIgnoreCase("User Agent") ) {
                return;
            }

            // Check for policy (this function is only usefull for Team Application)
            //
            if (
                    "VPLM_SMB_Definition".equals(BOPolicy) == false &&
                    "VPLM_SMB_Definition_Document".equals(BOPolicy) == false) {
                return;
            }

            // Check is the strict locking is required
            //
            int StrictLock    = IsStrictLockingActive(context);

            // Reached only for the two Definition policies and a user other than User Agent.
            // IsStrictLockingActive returns 1, 0 or -1: only 1 goes on to the lock decision, 0
            // returns quietly, and -1 is handled as an error further down.
            if (StrictLock == 1)
            {
                // Strict locking is on
                //
                String BOType  = "";
                String BOName  = "";
                String BORev   = "";
                String BOVlt   = "";
                String BOId    = "";

                // For create the object already exists, so its identity comes from TYPE, NAME,
                // REVISION, VAULT and OBJECTID in the trigger environment; BOId stays empty for
                // the other events, which locate the object by type, name, revision and vault.
                if (Event.equalsIgnoreCase("create")) {
                    BOType   = MqlUtil.mqlCommand(context, "get env $1;", "TYPE");
                    BOName   = MqlUtil.mqlCommand(context, "get env $1;", "NAME");
                    BORev    = MqlUtil.mqlCommand(context, "get env $1;", "REVISION");
                    BOVlt    = MqlUtil.mqlCommand(context, "get env $1;", "VAULT");
                    BOId     = MqlUtil.mqlCommand(context, "get env $1;", "OBJECTID");
                }
                else if (
                        Event.equalsIgnoreCase("majorrevision") ||
                        Event.equalsIgnoreCase("revision")
                )
                {
                    // A revision event locks the new revision, so NEWREV replaces the original
                    // revision while type, name and vault stay those of the source.
                    BOType   = MqlUtil.mqlCommand(context, "get env $1;", "TYPE");
                    BOName   = MqlUtil.mqlCommand(context, "get env $1;", "NAME");
                    BORev    = MqlUtil.mqlCommand(context, "get env $1;", "NEWREV");
                    BOVlt    = MqlUtil.mqlCommand(context, "get env $1;", "VAULT");
                }
                else if ( Event.equalsIgnoreCase("copy") ) {

                    // A copy event locks the copy: its name, revision and vault come from NEWNAME,
                    // NEWREV and NEWVAULT, and only the type is shared with the source.
                    BOType   = MqlUtil.mqlCommand(context, "get env $1;", "TYPE");
                    BOName   = MqlUtil.mqlCommand(context, "get env $1;", "NEWNAME");
                    BORev    = MqlUtil.mqlCommand(context, "get env $1;", "NEWREV");
                    BOVlt    = MqlUtil.mqlCommand(context, "get env $1;", "NEWVAULT");
                }
                else {

                    if (_trace.isDebugEnabled()) {
                        _trace.debug("AutoLockStrictLocking - ERROR: Unhandled trigger event");
                    }

                    if (_ODTCtx == true) {
                        throw new MatrixException("ERROR: Unhandled trigger event");   
                    }
                    else {
                        return;
                    }
                }

                if (_trace.isDebugEnabled()) {
                    _trace.debug("AutoLockStrictLocking - Type = {}", BOType);
                    _trace.debug("AutoLockStrictLocking - Name = {}", BOName);
                    _trace.debug("AutoLockStrictLocking - Rev  = {}", BORev);
                    _trace.debug("AutoLockStrictLocking - Vlt  = {}", BOVlt);
                    _trace.debug("AutoLockStrictLocking - Id   = {}", BOId);
                }

                // BOId is left out of this test because only create fills it; any other empty
                // field makes the lock impossible and ends the trigger, throwing only in ODT
                // context.
                if (
                        BOType.equals("") ||
                        BOName.equals("") ||
                        BORev.equals("") ||
                        BOVlt.equals("")) {
                    if (_trace.isDebugEnabled()) {
                        _trace.debug("AutoLockStrictLocking - ERROR: [Incomplete BO definition]");
                    }
                    if (_ODTCtx == true) {
                    	throw new MatrixException("ERROR: Incomplete BO definition"); 
                    }
                    else {
                        return;
                    }
                }

                String MajorRev = "";

                // Create uses the id-based GetMajorRev; the other events use type, name and
                // revision because they hold no id.
                if (Event.equalsIgnoreCase("create")) {

                    // Get the BO major revision

                    MajorRev = GetMajorRev(context, BOId);

                } else {

                    // Get the BO major revision

                    MajorRev = GetMajorRev(context, BOType, BOName, BORev);
                }


                if (MajorRev.equals("")) {
                    if (_trace.isDebugEnabled()) {
                        _trace.debug("AutoLockStrictLocking - ERROR : [Empty major revision]");
                    }
                    if (_ODTCtx == true) {
                    	throw new MatrixException("ERROR: Empty major revision"); 
                    }
                    else {
                        return;
                    }
                }

                // Check if there is already a minor revision

                boolean ExistMinor = false;

                // The id-based form compares revision with firstminor, while the other form
                // queries for a sibling object under the same major revision with a different
                // revision. Either way true means the major revision already holds another minor
                // revision.
                if (Event.equalsIgnoreCase("create")) {
                    ExistMinor = ExistMinorRevision(context, BOId);
                } else {
                    ExistMinor = ExistMinorRevision(context, BOType, BOName, BORev, MajorRev);
                }


                // Check the auto promote constraints
                //
                boolean ActAuProm_First = false;
                boolean ActAuProm_Next  = false;

                // Both auto-promote settings are read each time, whichever of them the decision
                // below needs.
                ActAuProm_First = IsAutoPromoteActive(context,"First");
                ActAuProm_Next  = IsAutoPromoteActive(context,"Next");


                // Locks a later minor when Next auto-promote is on, or a first minor when First
                // auto-promote is on; any other combination returns without a lock. For example
                // ExistMinor false with First false and Next true leaves the object unlocked.
                if (
                        ((ExistMinor == true)  && (ActAuProm_Next == true)) ||
                        ((ExistMinor == false) && (ActAuProm_First == true))
                ) {

                    // Lock the BO

                    BusinessObject LockObject = null;

                    if (Event.equalsIgnoreCase("create")) {
                        // The create event carries the object id; the other events build the
                        // object from type, name, revision and vault.
                        LockObject = new BusinessObject(BOId);
                    }
                    else {
                        LockObject = new BusinessObject(BOType, BOName, BORev, BOVlt);
                    }

                    if (LockObject != null) {
                        // The object is opened, reserved with an empty comment, updated and closed
                        // in that order under the current user.
                        LockObject.open(context);
                        LockObject.reserve(context, "");
                        LockObject.update(context);
                        LockObject.close(context);
                    }

                    return;
                }
                else {
                    return;
                }
            }
            else if (StrictLock == -1) {

                // An error occured in IsStrictLockingActive

                if (_trace.isDebugEnabled()) {
                    _trace.debug("AutoLockStrictLocking - ERROR: [while retrieving StrictLocking expression value]");
                }
                if (_ODTCtx == true) {
                    throw new MatrixException("ERROR : while retrieving StrictLocking expression value");
                }
                else {
                    return;
                }
            }
            else {

                // Strict locking is not active, exit normally

                return;
            }
        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("AutoLockStrictLocking - ERROR: [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }
            // Outside ODT context any MatrixException from the lookups or the reserve is
            // swallowed, so the method returns normally without a lock.
            if (_ODTCtx == true) {
                throw e;
            }
            else {
                return;
            }
        }
    }

    /*
     * For a given object, auto promote the corresponding
     * minor revision using the signature provided.
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param Id
     *            the object ID
     * @param Signature
     *            the signature to use to promote the object
     */
    public void AutoPromoteMinorRev(Context context, String Id, String Signature)
    throws Exception
    {
        // Called by AutoPromoteRevision with the signature found by GetSignature; the three MQL
        // steps run in the order unsign, approve, promote, and the first failing step throws the
        // same generic promote error, with the detail only in the debug log.
        try {

            // Disable OOTB security context mechanism while MQL promote

            ContextUtil.pushContext(context, "User Agent", "", context.getVault().getName());

            // The push to User Agent above and turning triggers off here are both undone in the
            // finally block; while they hold, the User Agent tests in this class treat the session
            // as exempt.
            MqlUtil.mqlCommand(context, "trigger $1", "off");

            if (_trace.isDebugEnabled()) {
                _trace.debug("AutoPromoteMinorRev - trigger off...");
                _trace.debug("AutoPromoteMinorRev - pushCtx done: {}", context.getUser());
            }

            // Remove any existing signature
            //
            MQLCommand   UnsignAllSignMql   = new MQLCommand();

            // Clearing all signatures first leaves the passed signature as the only approval
            // present when promote runs.
            boolean  ExecOk = UnsignAllSignMql.executeCommand(context, "unsign businessobject $1 signature $2", Id, "all");

            if (ExecOk == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("AutoPromoteMinorRev - ERROR : [Unable to unsign all signatures]");
                    _trace.debug("{}", UnsignAllSignMql.getError());
                }

                throw new MatrixException("ERROR: No automatic promote access");
            }

            // Approve the signature found
            //
            MQLCommand   ApprSignMql     = new MQLCommand();

            // Approval is made under User Agent, so it does not depend on the caller's own approve
            // access.
            ExecOk = ApprSignMql.executeCommand(context, "approve businessobject $1 signature $2", Id, Signature) ;

            if (ExecOk == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("AutoPromoteMinorRev - ERROR : [Unable to approve signature {}]" , Signature);
                    _trace.debug("{}", ApprSignMql.getError());
                }

                throw new MatrixException("ERROR: No automatic promote access");
            }

            // Promote the object
            //
            MQLCommand   PromMinorMql     = new MQLCommand();

            ExecOk = PromMinorMql.executeCommand(context, "promote businessobject $1", Id);

            if (ExecOk == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("AutoPromoteMinorRev - ERROR : [Unable to promote BO]");
                    _trace.debug("{}", PromMinorMql.getError());
                }

                throw new MatrixException("ERROR: No automatic promote access");
            }
        } catch (MatrixException e) {
            if (_trace.isDebugEnabled()) {
                _trace.debug("AutoPromoteMinorRev - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }
            throw e;
        } finally
        {
            // Runs on success and on failure: triggers are turned back on while still acting as
            // User Agent, then popContext restores the caller's user, which the debug line shows.
            MqlUtil.mqlCommand(context, "trigger $1", "on");

            ContextUtil.popContext(context);

            if (_trace.isDebugEnabled()) {
                _trace.debug("AutoPromoteMinorRev - trigger on...");
                _trace.debug("AutoPromoteMinorRev - popCtx done: {}", context.getUser());
            }
        }

    }

    /**
     * Checks if an automatic promote should be skipped
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @return True if the promote should be skipped, False otherwise
     * @throws Exception
     *             if the operation fails
     */
    public boolean SkipAutoPromote (Context context)
    throws Exception
    {
        try {

            // If the "User Agent" is the current user, the promote should be skipped
            //
            if ( (context.getUser()).equalsIgnoreCase("User Agent") )
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("SkipAutoPromote - User Agent is the current user");
                }

                return true;
            }

            // The solution name comes from the session's solution-and-family lookup; only "Team"
            // in any case returns false and lets the promotion continue, and every other solution
            // skips it.
            String solution = SolutionServices.getService(context).getSolutionAndFamilyFromContext(context).getSolutionName();

            if (solution.equalsIgnoreCase("Team"))
            {
                return false;
            }

            if (_trace.isDebugEnabled()) {
                _trace.debug("SkipAutoPromote - user connected to Solution {}", solution);
                _trace.debug("SkipAutoPromote - no promotion");
            }

            return true;

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("SkipAutoPromote - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
                throw e;
            }

            return true;
        }
    }

    /**
     * Checks automatic promotion strict locking activation
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @return 1 if the Strict Locking is activated
     *         0 if the Strict Locking is not activated
     *         -1 if an error occured
     * @throws Exception
     *             if the operation fails
     */
    public int IsStrictLockingActive (Context context)
    throws Exception
    {
        try {

            // Retrieves Strict Locking expression
            //
            MQLCommand   SLMql   = new MQLCommand();

            // The trimmed output of the VPLMStrictLocking_Definition expression is matched
            // case-insensitively against "true" and "false"; anything else, an empty output
            // included, yields -1.
            SLMql.executeCommand(context, "print expression $1 select $2 dump", "VPLMStrictLocking_Definition", "value");

            String Ret = SLMql.getResult().trim();

            if (Ret.equalsIgnoreCase("true")) {
                return 1;
            }

            if (Ret.equalsIgnoreCase("false")) {
                return 0;
            }

            if (_trace.isDebugEnabled()) {
                _trace.debug("IsStrictLockingActive - ERROR : while retrieving StrictLocking expression value");
            }

            return -1;

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("IsStrictLockingActive - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }

            throw e;
        }
    }

    /**
     * Checks automatic promotion constraints
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param MinorRevKind
     *            the kind of minor revision ("First" | "Next")
     * @return True if the Auto-promote is activated
     *         False if the Auto-promote is not activated
     * @throws Exception
     *             if the operation fails
     */
    public boolean IsAutoPromoteActive(Context context, String MinorRevKind)
    throws Exception
    {
        try {

            MQLCommand   ApMql   = new MQLCommand();

            String Ret = "";
            String ApExpr = "";

            // MinorRevKind picks the expression: "First" reads VPLMAutoPromoteFirstMinorRev and
            // "Next" reads VPLMAutoPromoteNextMinorRev, both matched case-insensitively; any other
            // value returns false without a query.
            if (MinorRevKind.equalsIgnoreCase("First")) {
                ApExpr = "VPLMAutoPromoteFirstMinorRev";
            }
            else if (MinorRevKind.equalsIgnoreCase("Next")) {
                ApExpr = "VPLMAutoPromoteNextMinorRev";
            }
            else {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("IsAutoPromoteActive --> ERROR : wrong argument value");
                }
                return false;
            }

            // Retrieves Auto Promote expression
            //

            ApMql.executeCommand(context, "print expression $1 select $2 dump", ApExpr, "value");

            Ret = ApMql.getResult().trim();

            if (Ret.equalsIgnoreCase("true")) {
                return true;
            }

            if (Ret.equalsIgnoreCase("false")) {
                return false;
            }

            if (_trace.isDebugEnabled()) {
                _trace.debug("IsAutoPromoteActive - ERROR : while retrieving " +
                        "VPLMAutoPromoteFirstMinorRev expression value");
            }

            // Unlike IsStrictLockingActive, an unreadable value is not reported separately: it
            // counts as auto-promote off.
            return false;

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("IsAutoPromoteActive - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }

            throw e;
        }
    }

    /**
     * Gets the major revision value
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param BOType
     *            the business object type
     * @param BOName
     *            the business object name
     * @param BORev
     *            the business object revision
     * @return String : the major revision value
     * @throws Exception
     *             if the operation fails
     */
    public String GetMajorRev(Context context, String BOType, String BOName, String BORev)
    throws Exception
    {
        try {

            String MajorRevision = "";

            MQLCommand   PrintMql   = new MQLCommand();
            // Looks the object up by type, name and revision and returns the trimmed majorrevision
            // value; the "|" separator has no effect with a single select. The result may be
            // empty, which AutoLockStrictLocking checks.
            boolean  MqlBooRes  = PrintMql.executeCommand(context, "print bus $1 $2 $3 select  $4 dump $5", BOType, BOName, BORev, "majorrevision" , "|");

            if (MqlBooRes == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("GetMajorRev - ERROR : [Unable to get major revision]");
                    _trace.debug("{}", PrintMql.getError());
                }
                throw new MatrixException("ERROR: Unable to get major revision");
            }

            MajorRevision = PrintMql.getResult().trim();

            return MajorRevision;

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("GetMajorRev - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }

            throw e;
        }
    }

    /**
     * Gets the major revision value
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param BOId
     *            the business object id
     * @return String : the major revision value
     * @throws Exception
     *             if the operation fails
     */
    public String GetMajorRev(Context context, String BOId)
    throws Exception
    {
        try {

            String MajorRevision = "";

            MQLCommand   PrintMql   = new MQLCommand();

            // Same lookup by object id, used for create events where the id comes from the trigger
            // environment.
            boolean  MqlBooRes  = PrintMql.executeCommand(context, "print bus $1 select $2 dump $3", BOId, "majorrevision" , "|");

            if (MqlBooRes == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("GetMajorRev - ERROR : [Unable to get major revision]");
                    _trace.debug("{}", PrintMql.getError());
                }

                throw new MatrixException("ERROR: Unable to get major revision");
            }

            MajorRevision = PrintMql.getResult().trim();

            return MajorRevision;

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("GetMajorRev - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }

            throw e;

        }
    }

    /**
     * Check if a minor revision exists
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param BOType
     *            the business object type
     * @param BOName
     *            the business object name
     * @param BORev
     *            the business object revision
     * @param MajorRev
     *            the business object major revision
     * @return True if a minor revision exists
     *         False if there is not minor revision
     * @throws Exception
     *             if the operation fails
     */
    public boolean ExistMinorRevision(Context context, String BOType, String BOName, String BORev, String MajorRev)
    throws Exception
    {
        try {

            MQLCommand ExistMinorRevComm = new MQLCommand();

            // Finds other objects of the same type and name that share MajorRev but have another
            // revision. For MajorRev "M" and BORev "R2", an existing "R1" under "M" matches, so a
            // minor revision exists; both values are wrapped in double quotes inside the clause.
            String Query = "majorrevision == \"" + MajorRev + "\" && revision != \"" + BORev + "\"";

            boolean  ExistMinorRevRes  = ExistMinorRevComm.executeCommand(context, "temp query bus $1 $2 $3 where $4 dump $5", BOType, BOName, "*", Query, "|");

            if (ExistMinorRevRes == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("ExistMinorRevision - ERROR : [Unable to check if minor revisions exist]");
                    _trace.debug("{}", ExistMinorRevComm.getError());
                }

                throw new MatrixException("ERROR: Unable to check if minor revisions exist");
            }

            String QueryRes = ExistMinorRevComm.getResult().trim();

            // Any dumped row counts; the rows themselves are not read.
            if (QueryRes.length() == 0) {
                return false;
            }
            else {
                return true;
            }

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("ExistMinorRevision - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }

            throw e;

        }
    }

    /**
     * Check if a minor revision exists
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param Id
     *            the business object id
     * @return True if a minor revision exists
     *         False if there is not minor revision
     * @throws Exception
     *             if the operation fails
     */
    public boolean ExistMinorRevision(Context context, String Id)
    throws Exception
    {
        try {

            MQLCommand ExistMinorRevComm = new MQLCommand();

            // Prints the object's revision and its firstminor selectable joined by "|", for
            // example "R2|R1".
            boolean ExistMinorRevRes  = ExistMinorRevComm.executeCommand(context, "print bus $1 select $2 $3 dump $4", Id, "revision", "firstminor", "|");

            if (ExistMinorRevRes == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("ExistMinorRevision - ERROR : [Unable to check if minor revisions exist]");
                    _trace.debug("{}", ExistMinorRevComm.getError());
                }

                throw new MatrixException("ERROR: Unable to check if minor revisions exist");


            }

            String QueryRes = ExistMinorRevComm.getResult().trim();

            if (_trace.isDebugEnabled()) {
                _trace.debug("ExistMinorRevision - QryResult = {}", QueryRes);
            }

            // A missing separator means the two values could not be read, which throws instead of
            // guessing.
            int First  = QueryRes.indexOf("|");
            int Last   = QueryRes.length();


            if (First < 0) {

                if (_trace.isDebugEnabled()) {
                    _trace.debug("ExistMinorRevision - INFO : [BO revision/firstminor not found]");
                }

                throw new MatrixException("ERROR: BO revision/firstminor not found");
            }

            String Revision  = QueryRes.substring(0,First);
            String FirstMin  = QueryRes.substring(First+1, Last);

            if (_trace.isDebugEnabled()) {
                _trace.debug("ExistMinorRevision - Revision  = {}", Revision);
                _trace.debug("ExistMinorRevision - FirstMinor = {}", FirstMin);
            }

            // True when the object is not the first minor of its major revision: "R1|R1" gives
            // false, "R2|R1" gives true.
            return ( !Revision.equals(FirstMin) );

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("ExistMinorRevision - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }

            throw e;

        }
    }
    
    /**
     * Checks if current user can approve this signature
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - signature Name
     *            1 - ObjectId
     *            2 - Current State
     * @return 0 (approve possible) or 1 (no access)
     * @throws Exception
     *             if the operation fails
     */
    public int LoginContextApproveCheck(Context context, String[] args)
    throws Exception {

        // Arguments are read by position; a short array raises an exception that the catch below
        // turns into 1.
        try {
            String Signature = args[0];
            String ObjId     = args[1];
            String StateName = args[2];

            if (_trace.isDebugEnabled()) {
                _trace.debug("LoginContextApproveCheck - Signature {}= ", Signature);
                _trace.debug("LoginContextApproveCheck - ObjID = {}",ObjId);
                _trace.debug("LoginContextApproveCheck - StateName = {}",StateName);
                _trace.debug("LoginContextApproveCheck - Current User = {}",context.getUser());
                _trace.debug("LoginContextApproveCheck - Current Role = {}",context.getRole());
            }

            MQLCommand mql = new MQLCommand();

            // Three conditions must all hold: the role allowed to approve Signature in state
            // StateName must match context.role.role.ancestor, the object's project must equal the
            // active context project, and its organization must equal the context organization
            // unless the VPLMStrictOrgOwnership expression evaluates false. StateName and
            // Signature are written into the expression text.
            String expression = "(policy.state["+StateName+"].signature["+Signature +"].approve == context.role.role.ancestor)"+
            " && "+
            "(project == context.role.project)"+
            " && "+
            "((organization == context.role.org) || (!expression[VPLMStrictOrgOwnership]))";

            String evalCmd = "eval expression $1 on bus $2";

            if (!mql.executeCommand(context, evalCmd, expression, ObjId)) {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("LoginContextApproveCheck - "
                            + "ERROR : [Unable to eval expression : {}",evalCmd);
                    _trace.debug("{}",mql.getError());
                }

                throw new Exception("ERROR: Unable to eval expression : "+evalCmd);
            }

            String evalResult = mql.getResult().trim();
            if (_trace.isDebugEnabled()) {
                _trace.debug("LoginContextApproveCheck - EvalBol = {}",evalResult);
            }

            // Only a case-insensitive "true" allows the approval (0); "false" or any other output
            // denies it (1).
            if(evalResult.equalsIgnoreCase("true")) {
                return 0;
            }else {
                return 1;
            }

        } catch (Exception e) {
            // Any exception, a failed eval included, is printed and turned into 1, so an error
            // denies the approval instead of failing the caller.
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Notice generation.
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param Id
     *            the business object id
     * @param MsgId
     *            the notice message id
     */
    public void SendNotice(Context context, String Id, String MsgId) {

        // Delegates with null arguments, so only {0} in the message is replaced.
        SendNotice(context, Id, MsgId, null);

    }

    /**
     * Notice generation.
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param Id
     *            the business object id
     * @param MsgId
     *            the notice message id
     * @param args
     *            the values replacing the {1}, {2}, ... placeholders of the message
     */
    public void SendNotice(Context context, String Id, String MsgId, String[] args) {

        try {

            // The message text is looked up by MsgId in the emxVPLMAdministrationStringResource
            // bundle, in the session's locale.
            String Notice = EnoviaResourceBundle.getProperty(context,"emxVPLMAdministrationStringResource",context.getSession().getLocale(), MsgId);

            // Placeholders are numbered from 1: args[0] replaces {1}, args[1] replaces {2}, and so
            // on; {0} is kept for the object description filled in below. A null or empty array
            // leaves {1} and up untouched.
            if(args!=null && args.length>0){
                for(int i=1; i<(args.length+1);i++){
                    Notice = Notice.replace("{"+i+"}", args[i-1]);
                }
            }

            MQLCommand   PrintMql   = new MQLCommand();

            String s_SelSep = "|";

            // Five values are printed: the type's kindOf, name, revision, the V_Name attribute and
            // Title. When MappingManager.nameMapping() is true the attribute name is written out
            // literally, otherwise it is resolved from the schema symbolic name
            // attribute_PLMEntity.V_Name.
            boolean MqlBooRes = PrintMql.executeCommand(context,
            "print bus $1 select $2 $3 $4 $5 $6 dump $7",
            Id,
            "type.kindOf",
            "name",
            "revision",
            (MappingManager.nameMapping() ?
                    "attribute[VPLMatt/PLMEntity/V_Name]"
                    : ("attribute[" + PropertyUtil.getSchemaProperty(context, "attribute_PLMEntity.V_Name") + "]")),
                    "attribute[Title]",
                    s_SelSep);

            if (MqlBooRes == false) {

                if (_trace.isDebugEnabled()) {
                    _trace.debug("SendNotice - Runtime ERROR - GetObjDesc");
                    _trace.debug("{}",PrintMql.getError());
                }

                return;
            }

            String QueryRes = PrintMql.getResult().trim();

            // Without any separator the description cannot be split, so no notice is sent.
            int Sep = QueryRes.indexOf(s_SelSep);

            if (Sep == -1) {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("SendNotice - Internal ERROR");
                }
                return;
            }

            // For "K|N|R|V|T" the separators sit at 1, 3, 5 and 7, which gives KindOf "K", ObjName
            // "N", ObjVers "R", VName "V" and Title "T".
            int Sep2 = QueryRes.indexOf(s_SelSep, Sep+1);
            int Sep3 = QueryRes.indexOf(s_SelSep, Sep2+1);
            int Sep4 = QueryRes.indexOf(s_SelSep, Sep3+1);

            String KindOf    = QueryRes.substring(0,Sep);
            String ObjName   = QueryRes.substring(Sep+1,Sep2);
            String ObjVers   = QueryRes.substring(Sep2+1,Sep3);
            String VName     = QueryRes.substring(Sep3+1,Sep4);
            String Title     = QueryRes.substring(Sep4+1);

            // Objects whose kindOf text contains PLMEntity are shown by V_Name and revision;
            // others by Title and revision, or by name and revision when Title is empty. For name
            // "N", revision "R" and an empty Title, "{0}" becomes "N R".
            if (KindOf.indexOf("PLMEntity") != -1) {

                // Team objects

                Notice=Notice.replace("{0}", VName+" "+ObjVers);
            }
            else {

                // Other objects

                if (Title.equals("")) {
                    Notice=Notice.replace("{0}", ObjName+" "+ObjVers);
                }
                else {
                    Notice=Notice.replace("{0}", Title+" "+ObjVers);
                }
            }

            // Send Notice
            //
            MqlUtil.mqlCommand(context, "notice $1", Notice);

        } catch (Exception e) {

                if (_trace.isDebugEnabled()) {
                    _trace.debug("SendNotice - Internal ERROR");
                    e.printStackTrace();
                }

            // Any Exception ends the notice silently, with a stack trace only in debug mode, so a
            // failed notice never changes the result of the check that asked for it.
            return;
        }
    }
    
    /**
     * Automatic promotion function : if autopromote is activated, automatically promote the object
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - Event
     *            1 - ObjId
     *            2 - Policy
     *            3 - Current
     *            4 - KindOfRev
     * @throws Exception
     *             if the operation fails
     */
    public void AutoPromoteRevision(Context context, String[] args)
    throws Exception
    {

        try {

            // Exactly five arguments are needed; a wrong count throws in ODT context and otherwise
            // returns without promoting.
            if (args == null || args.length != 5)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("AutoPromoteRevision - Invalid number of arguments.");
                }
                if (_ODTCtx) {
                	throw new MatrixException("ERROR: AutoPromoteRevision - Invalid number of arguments");
                }
                else {
                	return;
                }
            }

            String Event      = args[0];
            String ObjId      = args[1];
            String Policy     = args[2];
            String Current    = args[3];
            String KindOfRev  = args[4];      // "First" or "Next"

            if (_trace.isDebugEnabled()) {
                _trace.debug("AutoPromoteRevision - Event     = {}", Event);
                _trace.debug("AutoPromoteRevision - Id        = {}", ObjId);
                _trace.debug("AutoPromoteRevision - Policy    = {}", Policy);
                _trace.debug("AutoPromoteRevision - Current   = {}", Current);
                _trace.debug("AutoPromoteRevision - KindOfRev = {}", KindOfRev);
            }

            // Checks if automatic promotion is applicable
            //
            if (SkipAutoPromote(context) == true) {
                // Sessions running as User Agent or outside the Team solution stop here without
                // promoting.
                return;
            }


            // Checks if this a TrueCopy
            //
            if (isNotTrueCopyEvent(context, Event)) {
                // A copy raised by an IPML NewVersion command is not promoted; other copies and
                // all non-copy events continue.
                return;
            }

            String Transition  = "";  // Transition read from the signature

            // For a create event the caller's Current argument is used as the state; the other
            // events let the four-argument GetSignature print the object's present state first.
            // KindOfRev selects the First or Next auto-promote property.
            if (Event.equalsIgnoreCase("create")) {
                Transition  = GetSignature(context, ObjId, Policy, Current, KindOfRev);
            }
            else {
                Transition  = GetSignature(context, ObjId, Policy, KindOfRev);

            }

            // An empty transition means the policy names no auto-promote target for this state or
            // no signature leads to it, so the object stays where it is.
            if (Transition.equals("")) {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("AutoPromoteRevision - The content is not promoted");
                }
                return;
            }

            if (_trace.isDebugEnabled()) {
                _trace.debug("AutoPromoteRevision - Transition = {}",Transition);
            }

            // Unsigns, approves the found signature and promotes as User Agent with triggers off;
            // a MatrixException from there is rethrown below whatever _ODTCtx holds.
            AutoPromoteMinorRev(context, ObjId, Transition);
        }
        catch (MatrixException e) {
            if (_trace.isDebugEnabled()) {
                _trace.debug("AutoPromoteRevision - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }
            throw e;
        }
    }

    /**
     * Checks if a copy event is raised by an IPML "NewVersion" command rather than a true copy.
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param event
     *            the trigger event
     * @return True if the copy event comes from an IPML revisioning, False otherwise
     * @throws Exception
     *             if the operation fails
     */
    public boolean isNotTrueCopyEvent(Context context, String event)
    throws Exception
    {

        try {
            // Non-copy events return false, so AutoPromoteRevision goes on for them.
            if (event.equalsIgnoreCase("copy") == false) {
                return false;
            }

            // The IPMLCommandName global RPE value names the command that raised the copy; only a
            // case-insensitive "NewVersion" makes this a revisioning copy.
            String nextAction = PropertyUtil.getGlobalRPEValue(context, "IPMLCommandName");
            if (_trace.isDebugEnabled()) {
                _trace.debug("isNotTrueCopyEvent - IPMLCommandName = {}", nextAction);
            }

            if (nextAction.equalsIgnoreCase("NewVersion") == false ) {
                return false;
            }

            if (_trace.isDebugEnabled()) {
                _trace.debug("isNotTrueCopyEvent - Copy event in context of IPML revisioning.");
            }

            return true;

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("isNotTrueCopyEvent - ERROR : [{}]", e.getMessage());
            }

            // On a MatrixException the ODT context rethrows; otherwise true is returned, and
            // AutoPromoteRevision then skips the promotion.
            if (_ODTCtx) {
            	       e.printStackTrace(System.out);                
            	       throw e;
            }
            else {
            	return true;
            }

        }
    }

    /**
     * Gets the promotion signature
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param Id
     *            the object id
     * @param Policy
     *            the object policy
     * @param KindOfRev
     *            the kind of revision ("First" or "Next")
     * @return String : the signature name or "" if no signature found
     * @throws Exception
     *             if the operation fails
     */
    public String GetSignature(Context context, String Id, String Policy, String KindOfRev)
    throws Exception
    {
        try {

            MQLCommand   PrintMql   = new MQLCommand();

            String Current   = "" ;   // BO current state

            // Events other than create pass no state, so the object's current state is printed
            // here and handed to the five-argument overload.
            boolean  MqlBooRes  = PrintMql.executeCommand(context, "print bus $1 select $2 dump", Id, "current");

            if (MqlBooRes == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("GetSignature - ERROR : [Unable to print BO current state]");
                    _trace.debug("{}", PrintMql.getError());
                }
                throw new MatrixException("ERROR: Unable to print BO current state");
            }

            Current = PrintMql.getResult().trim();

            if (_trace.isDebugEnabled()) {
                _trace.debug("GetSignature - Current = {}" ,Current);
            }

            String Signature = GetSignature(context, Id, Policy, Current, KindOfRev);

            return Signature;

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("GetSignature - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }
            throw e;
        }
    }

    /**
     * Gets the promotion signature
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param Id
     *            the object id
     * @param Policy
     *            the object policy
     * @param KindOfRev
     *            the kind of revision ("First" or "Next")
     * @param CurState
     *            the current state
     * @return String : the signature name or "" if no signature found
     * @throws Exception
     *             if the operation fails
     */
    public String GetSignature(Context context, String Id, String Policy, String CurState, String KindOfRev)
    throws Exception
    {
        try {

            String Signature = "";

            String s_SelSep  = "|";
            String BranchSignRes = "";


            // Get target state designated for auto-promote based on current state and requested state properties
            //
            MQLCommand   PolMql   = new MQLCommand();

            // The target state is read from a property on the current state of the policy, named
            // from KindOfRev: for CurState "S1" and KindOfRev "First" the select is
            // state[S1].property[autopromote_FirstMinorRev].value.
            boolean  QryRes  = PolMql.executeCommand(context, "print policy $1 select $2 dump", Policy, "state["+CurState+"].property[autopromote_"+KindOfRev+"MinorRev].value");

            if (QryRes == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("GetSignature - ERROR : [Unable to get state property]");
                    _trace.debug("{}", PolMql.getError());
                    throw new MatrixException("ERROR: Unable to get state property");
                }

                return Signature;
            }

            String TargetState = PolMql.getResult().trim();

            if (_trace.isDebugEnabled()) {
                _trace.debug("GetSignature - QryResult2 = {}" ,TargetState);
            }

            // An empty value means this state has no auto-promote target of that kind, and an
            // empty signature is returned.
            if (TargetState.equals("") == true) {

                if (_trace.isDebugEnabled()) {
                    _trace.debug("GetSignature - INFO : [No target state found]");
                }
                return Signature;
            }

            // Find the signature associate to the transition
            //
            MQLCommand   SignMql   = new MQLCommand();

            // Two selects on the same state are dumped together: the branch names of its
            // signatures first, then the signature names, all joined by "|". With two signatures
            // leading to B1 and B2 the result reads "B1|B2|S1|S2".
            QryRes  = SignMql.executeCommand(
            context, "print policy $1 select $2 $3 dump $4",
            Policy,
            "state["+CurState+"].signature.branch.name",
            "state["+CurState+"].signature.name",
            s_SelSep);

            if (QryRes == false)
            {
                if (_trace.isDebugEnabled()) {
                    _trace.debug("GetSignature - ERROR : [Unable to get policy signature" +
                            " from state {}", CurState);
                    _trace.debug("{}",SignMql.getError());
                    throw new MatrixException("ERROR: Unable to get policy signature from state " +
                            CurState + "]");
                }

                return Signature;
            }

            BranchSignRes = SignMql.getResult().trim();

            if (_trace.isDebugEnabled()) {
                _trace.debug("GetSignature - QryResult3 = {}" , BranchSignRes);
            }

            // A single signature still yields one separator ("B1|S1"), so a result without "|"
            // holds no branch-and-name pair and no signature is returned.
            if (BranchSignRes.indexOf(s_SelSep,0) < 0) {
                return Signature;
            }

            // Compute the signature to take into account, using returned query result count
            //
            int First    = 0;
            int iPipes   = -1;
            int NbrBranch  = 0;
            int TotPipe  = 0;

            // Counts the separators: for "B1|B2|S1|S2" the loop stops with TotPipe = 3.
            iPipes = BranchSignRes.indexOf(s_SelSep,0);

            while (iPipes != -1)
            {
                TotPipe++;
                iPipes = BranchSignRes.indexOf(s_SelSep,iPipes+1);
            }

            // With n signatures the dump has 2n fields and 2n-1 separators, so (TotPipe+1)/2
            // recovers n; "B1|B2|S1|S2" gives (3+1)/2 = 2 branches.
            NbrBranch = (TotPipe+1)/2;

            if (_trace.isDebugEnabled()) {
                _trace.debug("GetSignature - nbrBranch = {}", NbrBranch);
                _trace.debug("GetSignature - TotPipe = {}", TotPipe);
            }

            // The result holds the branch names first, then the signature names
            String[] Branch  = new String[NbrBranch ];
            // Sign[i] is the signature whose branch is Branch[i], paired by position in the two
            // lists.
            String[] Sign    = new String[NbrBranch ];

            First = 0;


            iPipes = BranchSignRes.indexOf(s_SelSep,First);

            int k  = 0;

            // Field k=0 is read before the loop; each pass then reads the field after the current
            // separator. For "B1|B2|S1|S2", k=1 fills Branch[1]="B2", k=2 fills Sign[0]="S1", and
            // k=3 fills Sign[1]="S2" from the rest of the string once no separator remains, which
            // also ends the loop.
            Branch[k] = BranchSignRes.substring(First, iPipes);


            while (iPipes != -1)
            {
                k++;

                int first_symb = iPipes+1;
                iPipes = BranchSignRes.indexOf(s_SelSep,first_symb);

                // Indexes below NbrBranch are branch names; from NbrBranch on, k-NbrBranch maps
                // the field into Sign.
                if (k < NbrBranch )
                {
                    Branch[k] = BranchSignRes.substring(first_symb, iPipes);

                }
                else
                {
                    // The last field has no separator after it, so it is taken to the end of the
                    // string.
                    if (iPipes >= 0) {
                        Sign[k-NbrBranch ] = BranchSignRes.substring(first_symb, iPipes);
                    }
                    else {
                        Sign[k-NbrBranch] = BranchSignRes.substring(first_symb);
                    }
                }
            }

            // Search for the "TargetState" specific signature
            //
            boolean Found = false;

            // The first branch equal to TargetState, compared exactly and case-sensitively,
            // selects the signature; with no match the method returns "", and AutoPromoteRevision
            // then does not promote.
            for(int i=0;i < Branch.length && Found == false ;i++)
            {
                if (Branch[i].equals(TargetState) == true)
                {
                    Found = true;
                    Signature  = Sign[i];
                    break;
                }
            }

            if (_trace.isDebugEnabled()) {
                _trace.debug("GetSignature - Signature = {}", Signature);
            }

            return Signature;

        } catch (MatrixException e) {

            if (_trace.isDebugEnabled()) {
                _trace.debug("GetSignature - ERROR : [{}]", e.getMessage());
                e.printStackTrace(System.out);
            }

            throw e;
        }
    }

}
