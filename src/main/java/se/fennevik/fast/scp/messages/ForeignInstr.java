/*
 * Instruction type with no properties: toString always returns "ForeignInstr[]", and apptype
 * registers it with an empty field list, so an instance holds no data.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;

public class ForeignInstr
{
    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("ForeignInstr[");
        str.append(']');
        return str.toString();
    }

    public static AppType apptype()
    {
        Collection<AppField> fields = new ArrayList<>();
        return new AppType("16031", "ForeignInstr", ForeignInstr.class, ForeignInstr::new, fields);
    }
}
