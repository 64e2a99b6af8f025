// Stand-in for the repository server's category service.
package se.pelrabex.mt.server;

import java.util.List;

public interface CategoryService {

    Long saveCategory(ValueMap category);

    void removeCategories(List<Long> ids);
}
