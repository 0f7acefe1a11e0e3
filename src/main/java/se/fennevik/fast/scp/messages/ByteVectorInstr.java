/*
 * Mirrors a byte vector field of a template as a message object and converts in both directions.
 * The constructor copies name, id, optionality, initial bytes and operator from a
 * TemplateField.ByteVector, and toField builds a new one from the current properties. apptype()
 * lists the eight properties with getter and setter pairs, so an instance can start empty and be
 * filled one property at a time.
 */
package se.fennevik.fast.scp.messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import se.fennevik.fast.application.AppField;
import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.TemplateField;
import se.fennevik.fast.template.TemplateFieldOperator;

/**
 * Message Type 16020
 */
public class ByteVectorInstr {

    private String Ns;
    private String Name;
    private String AuxId;
    /**
     * Integer flag: the constructor stores 1 or 0, and toField treats only 1 as optional, so a
     * decoded 2 gives a non-optional field.
     */
    private int Optional;
    private OtherValue Other;
    private Object Operator;
    private LengthValue Length;
    /**
     * The getter and setter pass the array itself, not a copy, so a caller that changes that array
     * also changes this object's value.
     */
    private byte[] InitialValue;

    public ByteVectorInstr() {
    }

    /**
     * Ns is set here rather than copied, and Other and Length are not set. Unlike the ASCII
     * variant, reading the initial value throws no checked exception.
     */
    public ByteVectorInstr(TemplateField.ByteVector field) {
        this.Ns           = "";
        this.Name         = field.getName();
        this.AuxId        = field.getID();
        this.Optional     = field.isOptional() ? 1 : 0;

        TemplateFieldOperator op = field.getOp();
        // Without an operator, both InitialValue and Operator stay null.
        if (op != null) {
            this.InitialValue = op.getInitialValueAsByteVector();
            this.Operator = Helper.toMsgFromTemplateFieldOperator(op);
        }
    }

    /**
     * The bytes are turned back into the operator's initial-value form by formatByteVector and
     * joined with the stored operator through Helper.
     */
    public TemplateField.ByteVector toField() {
        return new TemplateField.ByteVector(
                AuxId,
                Name,
                Optional == 1,
                Helper.toTemplateFieldOperatorFromMsg(Operator, TemplateFieldOperator.formatByteVector(InitialValue))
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

    public LengthValue getLength() {
        return Length;
    }

    public void setLength(LengthValue Length) {
        this.Length = Length;
    }

    public byte[] getInitialValue() {
        return InitialValue;
    }

    public void setInitialValue(byte[] InitialValue) {
        this.InitialValue = InitialValue;
    }

    /**
     * Arrays.toString prints the bytes rather than the array's identity, so {1, -2} appears as [1,
     * -2]. The trailing comma of the last part is then replaced by ']'.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("ByteVectorInstr[");
        str.append("Ns=").append(Ns).append(',');
        str.append("Name=").append(Name).append(',');
        str.append("AuxId=").append(AuxId).append(',');
        str.append("Optional=").append(Optional).append(',');
        str.append("Other=").append(Other).append(',');
        str.append("Operator=").append(Operator).append(',');
        str.append("Length=").append(Length).append(',');
        str.append("InitialValue=").append(Arrays.toString(InitialValue)).append(',');
        str.setCharAt(str.length()-1, ']');
        return str.toString();
    }

    /**
     * Builds a new descriptor on each call, with eight fields. Only AuxId, Other, Operator, Length
     * and InitialValue pass TRUE as the third argument; Ns, Name and Optional pass FALSE.
     */
    public static AppType apptype() {
        Collection<AppField> fields = new ArrayList<>();

        fields.add(new AppField.StringUnicode(
                null,
                "Ns",
                Boolean.FALSE,
                ByteVectorInstr::getNs,
                ByteVectorInstr::setNs
        ));
        fields.add(new AppField.StringUnicode(
                null,
                "Name",
                Boolean.FALSE,
                ByteVectorInstr::getName,
                ByteVectorInstr::setName
        ));
        fields.add(new AppField.StringUnicode(
                null,
                "AuxId",
                Boolean.TRUE,
                ByteVectorInstr::getAuxId,
                ByteVectorInstr::setAuxId
        ));
        fields.add(new AppField.UInt32(
                null,
                "Optional",
                Boolean.FALSE,
                ByteVectorInstr::getOptional,
                ByteVectorInstr::setOptional
        ));
        fields.add(new AppField.Group(
                null,
                "Other",
                Boolean.TRUE,
                ByteVectorInstr::getOther,
                ByteVectorInstr::setOther,
                "Other"
        ));
        // Operator is declared as Object and passes null where the Other and Length groups name
        // their type.
        fields.add(new AppField.Group(
                null,
                "Operator",
                Boolean.TRUE,
                ByteVectorInstr::getOperator,
                ByteVectorInstr::setOperator,
                null
        ));
        fields.add(new AppField.Group(
                null,
                "Length",
                Boolean.TRUE,
                ByteVectorInstr::getLength,
                ByteVectorInstr::setLength,
                "Length"
        ));
        // InitialValue is described as a byte vector field, so the array goes through the getter
        // and setter unchanged.
        fields.add(new AppField.ByteVector(
                null,
                "InitialValue",
                Boolean.TRUE,
                ByteVectorInstr::getInitialValue,
                ByteVectorInstr::setInitialValue
        ));

        return new AppType(
                "16020",
                "ByteVectorInstr",
                ByteVectorInstr.class,
                ByteVectorInstr::new,
                fields
        );
    }
}
