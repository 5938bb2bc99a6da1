// Stand-in for the PLM server's API: the server setting for name mapping, off here.
package com.matrixone.vplm.m1mapping;

public class MappingManager
{
    public static boolean nameMapping()
    {
        return false;
    }
}
