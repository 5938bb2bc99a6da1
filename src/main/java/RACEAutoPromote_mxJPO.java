/*
 * Switches auto-promotion of first and next minor revisions on or off. It does this by loading a
 * team engineering parameter implementation through reflection and setting a named value on it.
 * Each public entry point passes a parameter name and a revision kind to ApplyFeature.
 * ApplyFeature checks the context, gets the implementation from GetTEParamInter and calls
 * SetValue. Failures that the code catches are printed to standard output instead of being passed
 * back to the caller.
 */
import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import matrix.db.Context;

public class RACEAutoPromote_mxJPO
{
	/**
	 * Constructor
	 * @param context the eMatrix <code>Context</code> object
	 * @param args holds no arguments
	 * @throws Exception if operation fails
	 */
	public RACEAutoPromote_mxJPO (Context context, String[] args)
		throws Exception
	{
	}

	public void EnableMajorVersion(Context context, String[] args)
	{
		// The args array is not read; the kind "First" makes GetTEParamInter load the
		// first-minor-revision implementation.
		ApplyFeature(context, "EnableAutoPromoteFirstMinorRevAbility", "First");
	}

	public void DisableMajorVersion(Context context, String[] args)
	{
		ApplyFeature(context, "DisableAutoPromoteFirstMinorRevAbility", "First");
	}

	public void EnableMinorVersion(Context context, String[] args)
	{
		// The kind "Next" selects the next-minor-revision implementation; the parameter name
		// decides whether the feature is switched on or off.
		ApplyFeature(context, "EnableAutoPromoteNextMinorRevAbility", "Next");
	}

	public void DisableMinorVersion(Context context, String[] args)
	{
		ApplyFeature(context, "DisableAutoPromoteNextMinorRevAbility", "Next");
	}

	private void ApplyFeature(Context context, String parameterName, String KindOfRev)
	{
		// Stops early on a null context, since that same context is handed to SetValue.
		if (context == null) {
			System.out.println("ERROR: Context is null.");
			return;
		}

		ITeamEngineeringParameter iInterface = GetTEParamInter(KindOfRev);
		if (iInterface == null) {
			System.out.println("ERROR: Getting interface ITeamEngineeringParameter failed.");
			return;
		}
		try
		{
			// A status of 0 counts as success and any other value as failure; in both cases
			// nothing is returned to the caller.
			int status = iInterface.SetValue(context, parameterName);
		 	if (status==0) System.out.println("   --> successful.");
				else System.out.println("   --> failed.");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Maps the revision kind, compared without regard to case, to a class name and creates it
	 * through its no-argument constructor, so "next" selects the NextMinorRev class. An unknown or
	 * null kind, or a class that cannot be loaded, created or cast, yields null.
	 */
	private ITeamEngineeringParameter GetTEParamInter(String KindOfRev)
        {
                ITeamEngineeringParameter teparamObj = null;
                try
                {
                        String iName = "";
                        if ( KindOfRev.equalsIgnoreCase("First"))
                        {
                                iName = "com.matrixone.vplm.autopromote.impl.TeamEngineeringParameter_AutoPromoteFirstMinorRev";
                        }
                        else if ( KindOfRev.equalsIgnoreCase("Next"))
                        {
                                iName = "com.matrixone.vplm.autopromote.impl.TeamEngineeringParameter_AutoPromoteNextMinorRev";
                        }
                        else
                        {
                                System.out.println("ERROR: Getting interface ITeamEngineeringParameter failed (unknown KindOfRev)");
				return null;
                        }
                        Class iClass = Class.forName(iName);
                        teparamObj = (ITeamEngineeringParameter)iClass.newInstance();
                }
                catch (Exception exp)
                {
                        exp.printStackTrace();
                }
                return teparamObj;
        }
}
