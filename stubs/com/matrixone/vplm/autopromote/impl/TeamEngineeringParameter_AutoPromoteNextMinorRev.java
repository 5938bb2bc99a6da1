// Stand-in for the PLM server: auto-promote of the next minor revision.
package com.matrixone.vplm.autopromote.impl;

import com.matrixone.vplm.teamengineeringparameter.TeamEngineeringParameter;

public class TeamEngineeringParameter_AutoPromoteNextMinorRev extends TeamEngineeringParameter
{
    public TeamEngineeringParameter_AutoPromoteNextMinorRev()
    {
        super("AutoPromoteNextMinorRev", "VPLMAutoPromoteNextMinorRev");
    }
}
