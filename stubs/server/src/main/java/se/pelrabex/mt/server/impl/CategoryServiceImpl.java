// Stand-in for the repository server's category service.
package se.pelrabex.mt.server.impl;

import java.util.List;

import se.pelrabex.mt.server.CategoryService;
import se.pelrabex.mt.server.ValueMap;

class CategoryServiceImpl extends Base implements CategoryService {

    CategoryServiceImpl(Session session) {
        super(session);
    }

    @Override
    public Long saveCategory(ValueMap vm) {
        return save(Table.CATEGORY, vm);
    }

    @Override
    public void removeCategories(List<Long> ids) {
        Table.CATEGORY.remove(db, ids);
    }
}
