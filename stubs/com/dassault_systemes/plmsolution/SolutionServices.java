// Stand-in for the PLM server's API: the solution that the session is connected to.
package com.dassault_systemes.plmsolution;

import matrix.db.Context;
import matrix.util.MatrixException;

public class SolutionServices
{
    public static SolutionServices getService(Context context)
    {
        return new SolutionServices();
    }

    public SolutionAndFamily getSolutionAndFamilyFromContext(Context context) throws MatrixException
    {
        return new SolutionAndFamily(context.getSolution());
    }

    public static class SolutionAndFamily
    {
        private final String solutionName;

        SolutionAndFamily(String solutionName)
        {
            this.solutionName = solutionName;
        }

        public String getSolutionName()
        {
            return solutionName;
        }
    }
}
