// Stand-in for the PLM server: auto-promote of the first minor revision.
package com.matrixone.vplm.autopromote.impl;

import com.matrixone.vplm.teamengineeringparameter.TeamEngineeringParameter;

public class TeamEngineeringParameter_AutoPromoteFirstMinorRev extends TeamEngineeringParameter
{
    public TeamEngineeringParameter_AutoPromoteFirstMinorRev()
    {
        super("AutoPromoteFirstMinorRev", "VPLMAutoPromoteFirstMinorRev");
    }
}
