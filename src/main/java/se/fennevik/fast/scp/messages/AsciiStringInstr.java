/*
 * Mirrors an ASCII string field of a template as a message object and converts in both directions.
 * The constructor copies name, id, optionality, initial value and operator from a
 * TemplateField.StringAscii, and toField builds a new one from the current properties. apptype()
 * lists the seven properties with getter and setter pairs, so an instance can start empty and be
 * filled one property at a time.
 */
package se.fennevik.fast.scp.messages;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * Message Type 16018
 */
public class AsciiStringInstr {

    private String Ns;
    private String Name;
    private String AuxId;
    /**
     * Optionality as an integer: the constructor writes 1 or 0, and toField treats only 1 as
     * optional.
     */
    private int Optional;
    private OtherValue Other;
    /**
     * Declared as Object. It holds whatever Helper.toMsgFromTemplateFieldOperator returns and is
     * handed back to Helper.toTemplateFieldOperatorFromMsg in toField.
     */
    private Object Operator;
    private String InitialValue;

    public AsciiStringInstr() {
    }

    /**
     * Ns is set here rather than copied from the field, and Other is not set at all.
     */
    public AsciiStringInstr(TemplateField.StringAscii field) {
        this.Ns           = "";
        this.Name         = field.getName();
        this.AuxId        = field.getID();
        this.Optional     = field.isOptional() ? 1 : 0;

        TemplateFieldOperator op = field.getOp();
        // Without an operator, both InitialValue and Operator stay null.
        if (op != null) {
            // CharacterCodingException is checked and the constructor declares none, so it is
            // wrapped in an unchecked exception. A field whose initial value cannot be read as
            // ASCII therefore cannot be converted.
            try {
                this.InitialValue = op.getInitialValueAsStringAscii();
            } catch (CharacterCodingException e) {
                throw new RuntimeException(e);
            }
            this.Operator = Helper.toMsgFromTemplateFieldOperator(op);
        }
    }

    /**
     * Rebuilds a template field from the current properties: the initial value string is
     * reformatted by formatStringAscii and combined with the stored operator. Example: if a
     * decoder set Optional to 2, the result is a non-optional field.
     */
    public TemplateField.StringAscii toField() {
        return new TemplateField.StringAscii(
                AuxId,
                Name,
                Optional == 1,
                Helper.toTemplateFieldOperatorFromMsg(Operator, TemplateFieldOperator.formatStringAscii(InitialValue))
        );
    }

    public String getNs() {
        return Ns;
    }

    public void setNs(String Ns) {
        this.Ns = Ns;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getAuxId() {
        return AuxId;
    }

    public void setAuxId(String AuxId) {
        this.AuxId = AuxId;
    }

    public int getOptional() {
        return Optional;
    }

    public void setOptional(int Optional) {
        this.Optional = Optional;
    }

    public OtherValue getOther() {
        return Other;
    }

    public void setOther(OtherValue Other) {
        this.Other = Other;
    }

    public Object getOperator() {
        return Operator;
    }

    public void setOperator(Object Operator) {
        this.Operator = Operator;
    }

    public String getInitialValue() {
        return InitialValue;
    }

    public void setInitialValue(String InitialValue) {
        this.InitialValue = InitialValue;
    }

    /**
     * Every part ends in a comma, and the last comma is overwritten with ']'. So
     * "...InitialValue=abc," becomes "...InitialValue=abc]".
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("AsciiStringInstr[");
        str.append("Ns=").append(Ns).append(',');
        str.append("Name=").append(Name).append(',');
        str.append("AuxId=").append(AuxId).append(',');
        str.append("Optional=").append(Optional).append(',');
        str.append("Other=").append(Other).append(',');
        str.append("Operator=").append(Operator).append(',');
        str.append("InitialValue=").append(InitialValue).append(',');
        str.setCharAt(str.length()-1, ']');
        return str.toString();
    }

    /**
     * Builds a new descriptor on each call. Ns, Name and AuxId are described as Unicode strings,
     * while InitialValue is described as ASCII.
     */
    public static AppType apptype() {
        Collection<AppField> fields = new ArrayList<>();

        fields.add(new AppField.StringUnicode(
                null,
                "Ns",
                Boolean.FALSE,
                AsciiStringInstr::getNs,
                AsciiStringInstr::setNs
        ));
        fields.add(new AppField.StringUnicode(
                null,
                "Name",
                Boolean.FALSE,
                AsciiStringInstr::getName,
                AsciiStringInstr::setName
        ));
        fields.add(new AppField.StringUnicode(
                null,
                "AuxId",
                Boolean.TRUE,
                AsciiStringInstr::getAuxId,
                AsciiStringInstr::setAuxId
        ));
        fields.add(new AppField.UInt32(
                null,
                "Optional",
                Boolean.FALSE,
                AsciiStringInstr::getOptional,
                AsciiStringInstr::setOptional
        ));
        // Other and Operator are nested groups. Other names its type "Other", whereas Operator,
        // declared only as Object, passes null in that position.
        fields.add(new AppField.Group(
                null,
                "Other",
                Boolean.TRUE,
                AsciiStringInstr::getOther,
                AsciiStringInstr::setOther,
                "Other"
        ));
        fields.add(new AppField.Group(
                null,
                "Operator",
                Boolean.TRUE,
                AsciiStringInstr::getOperator,
                AsciiStringInstr::setOperator,
                null
        ));
        fields.add(new AppField.StringAscii(
                null,
                "InitialValue",
                Boolean.TRUE,
                AsciiStringInstr::getInitialValue,
                AsciiStringInstr::setInitialValue
        ));

        return new AppType(
                "16018",
                "AsciiStringInstr",
                AsciiStringInstr.class,
                AsciiStringInstr::new,
                fields
        );
    }
}
