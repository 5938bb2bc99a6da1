// Stand-in for the PLM server: a team engineering parameter kept as an expression of the database.
// Enable<Ability>Ability sets the expression to true, Disable<Ability>Ability to false.
package com.matrixone.vplm.teamengineeringparameter;

import com.matrixone.vplm.teamengineeringparameter.itf.ITeamEngineeringParameter;

import matrix.db.Context;

public abstract class TeamEngineeringParameter implements ITeamEngineeringParameter
{
    private final String ability;
    private final String expression;

    protected TeamEngineeringParameter(String ability, String expression)
    {
        this.ability = ability;
        this.expression = expression;
    }

    @Override
    public int SetValue(Context context, String value)
    {
        String on = value.equals("Enable" + ability + "Ability") ? "true"
            : value.equals("Disable" + ability + "Ability") ? "false" : null;
        if (on == null) {
            return 1;
        }
        context.getDatabase().put("expression", expression, "value", on);
        return 0;
    }
}
