// Stand-in for the PLM server's API: schema names and the session's runtime (RPE) variables.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PropertyUtil
{
    /** "attribute_X" gives X. */
    public static String getSchemaProperty(Context context, String symbolicName)
    {
        return symbolicName.substring(symbolicName.indexOf('_') + 1);
    }

    public static String getGlobalRPEValue(Context context, String name) throws MatrixException
    {
        return context.getEnv().getOrDefault(name, "");
    }
}
