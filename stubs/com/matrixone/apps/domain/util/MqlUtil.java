// Stand-in for the PLM server's API: runs one command and gives its result.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MqlUtil
{
    public static String mqlCommand(Context context, String command, String... args) throws MatrixException
    {
        MQLCommand mql = new MQLCommand();
        if (!mql.executeCommand(context, command, args)) {
            throw new MatrixException(mql.getError());
        }
        return mql.getResult().trim();
    }
}
