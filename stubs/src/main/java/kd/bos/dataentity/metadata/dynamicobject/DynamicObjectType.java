// Stand-in for the platform's entity type: a named set of properties; an open type takes any field.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final String caption;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of this type (not of its entries), or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
