// Stand-in for the platform's property metadata.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The type that holds the property: the main entity for header fields, the entry for entry fields. */
    DynamicObjectType getParent();
}
