/*
 * A plain bean describing one configuration variable a user fills in, with its identity, display
 * texts, type, required flag and default. It is filled through setters, for example by a JSON
 * mapper, and read back through getters with no checking.
 */
package com.branovia.packaging;

/**
 * A configuration variable of a VAI, read from the package's custom configuration JSON.
 */
public class Variable
{
    private String id;
    private String title;
    private String help;
    private VariableType type;
    /**
     * Boxed Boolean, so an absent flag stays null rather than false, and callers must decide how
     * to treat null.
     */
    private Boolean required;
    /**
     * Kept as text whatever the variable's type, so no conversion or check against the type
     * happens here.
     */
    private String defaultValue;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getHelp()
    {
        return help;
    }

    public void setHelp(String help)
    {
        this.help = help;
    }

    public VariableType getType()
    {
        return type;
    }

    public void setType(VariableType type)
    {
        this.type = type;
    }

    public Boolean getRequired()
    {
        return required;
    }

    public void setRequired(Boolean required)
    {
        this.required = required;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }
}
