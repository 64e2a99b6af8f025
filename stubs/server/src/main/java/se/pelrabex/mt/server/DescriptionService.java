// Stand-in for the repository server's description (attribute value) service.
package se.pelrabex.mt.server;

import java.util.List;

public interface DescriptionService {

    List<ValueMap> getDescriptions(List<Long> ids);

    /** Attribute types ("DescriptionTypeEntity"). */
    List<ValueMap> getDescriptionTypes(List<Long> ids);

    Long saveDescriptionType(ValueMap type);

    /** Removes the types with their attribute values. */
    void removeDescriptionTypes(List<Long> ids);
}
