// Stand-in for the PLM server's API: a team engineering parameter that a program switches.
package com.matrixone.vplm.teamengineeringparameter.itf;

import matrix.db.Context;

public interface ITeamEngineeringParameter
{
    /** Applies the named value; 0 on success. */
    int SetValue(Context context, String value) throws Exception;
}
