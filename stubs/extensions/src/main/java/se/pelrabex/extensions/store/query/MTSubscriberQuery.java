// Stand-in for the host application's extension API (se.pelrabex.extensions.store.query).
package se.pelrabex.extensions.store.query;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTSubscriber;

/** Query for subscribers: users, external subscribers and subscriber groups. */
public interface MTSubscriberQuery extends MTSortableQuery, MTPatternQuery {

    enum SubscriberType {
        USER("user.png"), EXTERNAL("user_earth.png"), GROUP("users.png");

        private final String iconName;

        SubscriberType(String iconName) {
            this.iconName = iconName;
        }

        /** File name of the type's icon in the shared icon set. */
        public String getIconName() {
            return iconName;
        }
    }

    MTSubscriberQuery selectAll();

    MTSubscriberQuery select(List<Long> ids);

    MTSubscriberQuery withSubscriberTypes(Collection<SubscriberType> types);

    MTSubscriberQuery withSubscriberGroups(Collection<MTSubscriber> groups);
}
