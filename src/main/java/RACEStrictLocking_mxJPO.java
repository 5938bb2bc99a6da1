/*
 * Switches strict locking on or off by creating one team engineering parameter implementation
 * through reflection and setting a named value on it. Enable and Disable differ only in the
 * parameter name they pass to ApplyFeature. ApplyFeature checks the context, gets the
 * implementation from GetTEParamInter and calls SetValue, printing the outcome instead of
 * returning it.
 */
import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import matrix.db.Context;

public class RACEStrictLocking_mxJPO
{
	/**
	 * Constructor
	 * @param context the eMatrix <code>Context</code> object
	 * @param args holds no arguments
	 * @throws Exception if operation fails
	 */
	public RACEStrictLocking_mxJPO (Context context, String[] args)
		throws Exception
	{
	}

	public void Enable(Context context, String[] args)
	{
		ApplyFeature(context, "EnableStrictLockingAbility");
	}

	public void Disable(Context context, String[] args)
	{
		ApplyFeature(context, "DisableStrictLockingAbility");
	}

	private void ApplyFeature(Context context, String parameterName)
	{
		if (context == null) {
			System.out.println("ERROR: Context is null.");
			return;
		}

		ITeamEngineeringParameter iInterface = GetTEParamInter();
		if (iInterface == null) {
			System.out.println("ERROR: Getting interface ITeamEngineeringParameter failed.");
			return;
		}
		try
		{
			// Status 0 means success and other values are printed as failure; exceptions from
			// SetValue are printed as a stack trace.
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
	 * Returns null when the class cannot be loaded, created or cast, so the null check in
	 * ApplyFeature covers each failure caught here.
	 */
	private ITeamEngineeringParameter GetTEParamInter()
        {
                ITeamEngineeringParameter teparamObj = null;
                try
                {
                        String iName = "com.matrixone.vplm.strictlocking.impl.TeamEngineeringParameter_StrictLockingOnDefinition";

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
