// Stand-in for the PLM server: strict locking of the objects under the Definition policies.
package com.matrixone.vplm.strictlocking.impl;

import com.matrixone.vplm.teamengineeringparameter.TeamEngineeringParameter;

public class TeamEngineeringParameter_StrictLockingOnDefinition extends TeamEngineeringParameter
{
    public TeamEngineeringParameter_StrictLockingOnDefinition()
    {
        super("StrictLocking", "VPLMStrictLocking_Definition");
    }
}
