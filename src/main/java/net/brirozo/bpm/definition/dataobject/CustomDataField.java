package net.brirozo.bpm.definition.dataobject;

/**
 * A DataField built with two empty strings, whose clone returns null.
 */
public class CustomDataField extends DataField
{

    public CustomDataField()
    {
        super("", "");
    }

    public Object clone()
    {
        return null;
    }

}
