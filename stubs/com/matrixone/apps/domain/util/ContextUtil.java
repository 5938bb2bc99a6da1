// Stand-in for the PLM server's API: runs the session as another user, then puts it back.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil
{
    public static void pushContext(Context context, String user, String password, String vault) throws MatrixException
    {
        context.pushUser(user);
    }

    public static void popContext(Context context) throws MatrixException
    {
        context.popUser();
    }
}
